package com.belvomex.scannersettings;

import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.util.Vector;

/**
 * Lists the scanners held by ScannerSettingsApplication and opens ConnectedScannerActivity for a
 * picked scanner while a device is connected. It closes itself when Bluetooth starts turning off
 * or the application asks it to.
 */
public class ScannerSettingsActivity extends AppCompatActivity {

	// intent request codes
	private static final int REQUEST_ENABLE_BT = 1;

	final int MAX_LOADSTRING = 100;
	final int MAX_FIRMWARESTRING = 50;
	final int MAX_KEYELEMENT = 256;
	final int MAX_ERRMSG = 255;
	final int MAX_VERSION = 30;
	final int MAX_PERCENT = 5;
	final int MAX_FRIENDLYNAME = 255;
	final int MAX_RETRIES = 5;

	// list view
	private ListView mListView;
	private ArrayAdapter<DeviceInfo> _adapter;
	private BluetoothAdapter _bluetoothAdapter = null;
	/**
	 * True once the receiver was registered. It stays false when onCreate
	 * finishes early for lack of a Bluetooth adapter, so onDestroy does not unregister a receiver
	 * that was never registered, which would throw IllegalArgumentException.
	 */
	private boolean _receiverRegistered = false;
	/**
	 * This is a snapshot taken in onCreate. Afterwards only the STATE_ON broadcast changes it, and
	 * only to true.
	 */
	private boolean _bluetoothIsOn;

	@Override
	public void onCreate( Bundle savedInstanceState ) {

		super.onCreate( savedInstanceState );

		Debug.MSG( Debug.kLevelTrace, "onCreate called" );

		// Set the behavior
		setContentView( R.layout.scannersettings_main );

		// Set the title
		setTitle( R.string.scannersettings_app_name );

		// Initialize the list view
		mListView = (ListView) findViewById( R.id.device_list );

		// Get a local handle to the default bluetooth adapter
		_bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// If the adapter is null, then bluetooth is not supported
		if ( _bluetoothAdapter == null ) {
			Toast.makeText(this, getText(R.string.scannersettings_bluetooth_not_available), Toast.LENGTH_LONG).show();
			// finish does not end onCreate. All further setup sits in the else branch, so nothing
			// is registered on this path.
			finish();
		} else {

			// check if improveapp is turned off
			SharedPreferences preferences = getSharedPreferences( "ScannerSettingsPreferences", Context.MODE_PRIVATE );
			// A missing key reads as 0, which leaves Flurry logging alone; only a stored 1 turns
			// it off.
			int improveapp = preferences.getInt( "ImproveApp", 0 );
			if ( improveapp == 1 ) {
				FlurryAgent.setLogEnabled( false );
			}

			// Get the scanners list
			final Vector<DeviceInfo> scannersList = ScannerSettingsApplication.getInstance().getDevicesList();

			// set the adapter to array adapter
			_adapter = new ArrayAdapter<DeviceInfo>( this, android.R.layout.simple_list_item_1, scannersList );
			// The list is not handed to the adapter again; the receiver only calls
			// notifyDataSetChanged when scanners come or go.
			mListView.setAdapter( _adapter );

			// attach the item click listener
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {

					ScannerSettingsApplication thisApp = ScannerSettingsApplication.getInstance();
					Vector<DeviceInfo> scannersList = thisApp.getDevicesList();
					// The list is fetched again at click time and indexed by the clicked position,
					// so it has to line up with what the adapter shows.
					DeviceInfo device   = scannersList.get( position );

					if ( !thisApp.isDeviceConnected() ) {
						// The cast holds because simple_list_item_1 rows are TextViews. With no
						// connected device, a click only echoes the row text.
						Toast.makeText( getApplicationContext(),
								((TextView) view).getText(), Toast.LENGTH_SHORT)
								.show();
					} else {

						// set the current selected scanner info
						thisApp.setCurrentSelectedDevice(device);

						// create an intent to load the ConnectedScannerActivity
						Intent intent = new Intent( ScannerSettingsActivity.this,
								ConnectedScannerActivity.class );

						// add the scanner name and type as extras
						intent.putExtra( ScannerSettingsApplication.EXTRA_DEVICENAME, device.getName() );
						intent.putExtra( ScannerSettingsApplication.EXTRA_DEVICETYPE, device.getType() );

						// start the activity
						startActivity( intent );
					}
				}
			});

			// register broadcast receiver for ScannerApi initialization complete
			IntentFilter ScannerApiInitComplete = new IntentFilter( ScannerSettingsApplication.NOTIFY_SCANAPI_INIT_COMPLETE );
			// All six filters below are added to the same receiver, so one unregisterReceiver call
			// in onDestroy removes every one of them.
			registerReceiver( _newItemsReceiver, ScannerApiInitComplete);

			// register broadcast receiver for new scanners
			IntentFilter ArrivalFilter = new IntentFilter( ScannerSettingsApplication.NOTIFY_SCANNER_ARRIVAL );
			registerReceiver( _newItemsReceiver, ArrivalFilter );

			// register broadcast receiver for lost scanners
			IntentFilter RemovalFilter = new IntentFilter( ScannerSettingsApplication.NOTIFY_SCANNER_REMOVAL );
			registerReceiver( _newItemsReceiver, RemovalFilter );
 
			// register for broadcast receiver to get error messages from app
			IntentFilter ErrorMessageFilter = new IntentFilter( ScannerSettingsApplication.NOTIFY_ERROR_MESSAGE );
			registerReceiver( _newItemsReceiver, ErrorMessageFilter );
			
			// register for broadcast receiver to close activity from app
			IntentFilter CloseActivityFilter = new IntentFilter( ScannerSettingsApplication.NOTIFY_CLOSE_ACTIVITY );
			registerReceiver( _newItemsReceiver, CloseActivityFilter );

			//Register receiver for BT changes
			IntentFilter BtFilter = new IntentFilter( BluetoothAdapter.ACTION_STATE_CHANGED );
			registerReceiver( _newItemsReceiver, BtFilter );
            
			// Remember that the broadcast receivers were registered
			_receiverRegistered = true;

            // If BT is not on, request that it be enabled.
            _bluetoothIsOn = _bluetoothAdapter.isEnabled();
            if (!_bluetoothIsOn) {

            	Intent enableIntent = new Intent( BluetoothAdapter.ACTION_REQUEST_ENABLE );
            	// The answer is handled in onActivityResult, which decides from _bluetoothIsOn
            	// and the result code.
            	startActivityForResult( enableIntent, REQUEST_ENABLE_BT );
            }
		}
	}

	/************************************************
	 * onPause
	 * 
	 * @see android.app.Activity#onPause()
	 */
	protected void onPause() {

		super.onPause();

		Debug.MSG( Debug.kLevelTrace, "onPause called" );

		// decrease the view count, paired with the increase in onResume
		ScannerSettingsApplication.getInstance().decreaseViewCount();
	}

	/************************************************
	 * onResume
	 * 
	 * @see android.app.Activity#onResume()
	 */
	protected void onResume() {

		super.onResume();

		Debug.MSG( Debug.kLevelTrace, "onResume called" );

		// increase the view count
		ScannerSettingsApplication.getInstance().increaseViewCount();
	}

	/************************************************
	 * onStart
	 * 
	 * @see android.app.Activity#onStart()
	 */
	protected void onStart() {

		super.onStart();

		Debug.MSG( Debug.kLevelTrace, "onStart called" );

		if ( getSharedPreferences( "ScannerSettingsPreferences", Context.MODE_PRIVATE ).getInt( "ImproveApp", 0 ) != 1 ) {
			FlurryAgent.onStartSession( this, "YOUR_FLURRY_API_KEY" );
		}
	}

	/************************************************
	 * onStop
	 * 
	 * @see android.app.Activity#onStop()
	 */
	protected void onStop() {

		super.onStop();

		Debug.MSG( Debug.kLevelTrace, "onStop called" );

		FlurryAgent.onEndSession( this );
	}

	/************************************************
	 * onDestroy
	 * 
	 * @see android.app.Activity#onDestroy()
	 */ 
	protected void onDestroy() {

		super.onDestroy();

		Debug.MSG( Debug.kLevelTrace, "onDestroy called" );

		// This is true only when onCreate got as far as registering the receiver; see
		// _receiverRegistered.
		if ( _receiverRegistered ) {

			// Unregister the the receiver so this activity is not
			// notified when a scanner arrives or a scanner is lost
			unregisterReceiver( _newItemsReceiver );
		}
	}

	/************************************************
	 * onActivityResult 
	 * 
	 * Respond to activity results.
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data 
	 */
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {

		super.onActivityResult(requestCode, resultCode, data);
		switch ( requestCode ) {
			case REQUEST_ENABLE_BT: {

				// If the user declined and the STATE_ON broadcast has not set _bluetoothIsOn,
				// the activity closes.
				if (!_bluetoothIsOn && resultCode != RESULT_OK) {

					// Bluetooth is not on so finish
					Toast.makeText( this, getText(R.string.scannersettings_bluetooth_not_enabled_leaving ),
							Toast.LENGTH_LONG ).show();
					finish();
				}
				break;
			}
		}
	}

	/****************************************************************************
	 * 
	 * ON CREATE OPTIONS MENU
	 *
	 * Create an options menu built from the xml file
	 * 
	 * @param menu
	 * @return boolean
	 */
	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {

		super.onCreateOptionsMenu(menu);

		// Inflate the menu from the xml file
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.scannersettings_menu, menu);

		// make all the menu control invisible
		for (int i = 0; i < menu.size(); ++i) {
			// Every item starts hidden; onPrepareOptionsMenu sets the real visibility each time
			// the menu is about to be shown.
			menu.getItem(i).setVisible( false );
		}
		return true;

	}

	/****************************************************************************
	 * 
	 * ON PREPARE OPTIONS MENU
	 * 
	 * @param menu
	 * @return boolean
	 */
	public boolean onPrepareOptionsMenu( Menu menu ) {

		super.onPrepareOptionsMenu(menu);

		ScannerSettingsApplication thisApp = ScannerSettingsApplication.getInstance();

		// When a device is connected, every item but EZ Pair is shown. Otherwise only EZ Pair and
		// About are shown.
		if ( thisApp.isDeviceConnected() ) {

			// for each menu item set it visible except EZ Pair
			for (int i = 0; i < menu.size(); ++i) {

				// make the EZ Pair menu be invisible
				if (menu.getItem(i).getItemId() != R.id.ez_pair) {
					menu.getItem(i).setVisible( true );
				} else {
					menu.getItem(i).setVisible( false );
				}
			}

		} else {// if not connected devices found

			//make all the menu controls invisible except EZ Pair and About
			for (int i = 0; i < menu.size(); ++i) {

				if (menu.getItem(i).getItemId() != R.id.ez_pair && menu.getItem(i).getItemId() != R.id.about) {
					menu.getItem(i).setVisible( false );
				} else {
					// show the EZ Pair and About menus
					menu.getItem(i).setVisible( true );
				}
			}
		}

		return true;
	}

	/****************************************************************************
	 * 
	 * ON OPTIONS ITEM SELECTED
	 *
	 * @param item
	 *            MenuItem
	 * @return boolean
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {

		if ( item.getItemId() == R.id.about ) {

			// Show the about dialog
			Intent aboutIntent = new Intent( this, AboutActivity.class );
			startActivity( aboutIntent );
		} else if ( item.getItemId() == R.id.ez_pair ){

			Debug.MSG( Debug.kLevelTrace, "about to launch Socket EZ Pair" );
			Intent intentLaunchEzPair = new Intent();
			// EZ Pair is started in its own task. If it is not there, startActivity throws
			// ActivityNotFoundException, which is caught below.
			intentLaunchEzPair.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
			intentLaunchEzPair.setComponent( new ComponentName(this, "com.belvomex.socketezpair.ScannerTypeActivity") );
			intentLaunchEzPair.setAction( Intent.ACTION_VIEW );
			try {
				// launch the EZ Pair activity using the intent
				startActivity( intentLaunchEzPair );
			} catch (ActivityNotFoundException e) {
				// Failed to find EZ Pair give the user information
				Toast.makeText( this, getText(R.string.scannersettings_ez_pair_not_found), Toast.LENGTH_LONG ).show();
			}
			
		} else {
			 // Items not handled here go to the superclass; handled ones fall through to return
			 // true.
			 return super.onOptionsItemSelected( item );
		}
		return true;
	}

	/************************************************
	 * _newItemsReceiver 
	 * 
	 * Receives scanner list, error, close and bluetooth state events
	 */ 
	private final BroadcastReceiver _newItemsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive( Context context, Intent intent ) {

			// Scanner arrival, ScanAPI init complete and scanner removal all just redraw the list
			// from the adapter's data.
			if ( intent.getAction().equalsIgnoreCase( ScannerSettingsApplication.NOTIFY_SCANNER_ARRIVAL ) ) {

				// notification for scanner arrival
				_adapter.notifyDataSetChanged();
			} else if ( intent.getAction().equalsIgnoreCase( ScannerSettingsApplication.NOTIFY_SCANAPI_INIT_COMPLETE ) ) {
					
				// notification for ScanAPI initialization complete
				_adapter.notifyDataSetChanged();
			} else if ( intent.getAction().equalsIgnoreCase( ScannerSettingsApplication.NOTIFY_SCANNER_REMOVAL ) ) {

				// notification for scanner removal
				_adapter.notifyDataSetChanged(); 				
			} else if ( intent.getAction().equalsIgnoreCase( ScannerSettingsApplication.NOTIFY_ERROR_MESSAGE ) ) {

				// notification for error message
				String errMsg = intent.getStringExtra( ScannerSettingsApplication.EXTRA_ERROR_MESSAGE );
				Toast.makeText( context, errMsg, Toast.LENGTH_LONG).show();;

			} else if ( intent.getAction().equalsIgnoreCase( ScannerSettingsApplication.NOTIFY_CLOSE_ACTIVITY ) ) {

				Debug.MSG( Debug.kLevelTrace, "ScannerSettingsApplication is asking this view to close" );
				finish();
			} else if ( intent.getAction().equalsIgnoreCase( BluetoothAdapter.ACTION_STATE_CHANGED)) {

				// A missing extra reads as STATE_OFF, which is ignored, as is STATE_TURNING_ON.
				// Only STATE_TURNING_OFF closes the activity; STATE_OFF itself does not.
				int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
				if ( bluetoothState == BluetoothAdapter.STATE_ON ) {
					_bluetoothIsOn = true;
				} else if ( bluetoothState == BluetoothAdapter.STATE_TURNING_OFF ) {
					Debug.MSG( Debug.kLevelTrace, "Bluetoot is turning off then finish this Activity" );
					finish();
				}
			} 
		}
	};
}
