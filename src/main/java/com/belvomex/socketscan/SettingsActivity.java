/*
 * Settings screen that talks to a scanner service only through broadcasts: it asks for the current
 * settings, fills its check box and spinners from the replies, and sends the user's changes back
 * as SET broadcasts. `onCreate` registers `_receiver` and `mDeviceReceiver` and sends the first
 * GET requests. `_receiver` applies each reply, and a reply for all key names fans out into one
 * request per key. `_onSpinnerSelection` turns later spinner choices into SET intents. State
 * shared across these paths is `_progress`, where requests call `addProgress` and their replies
 * call `removeProgress`, plus `_spinnersInitialized`, `_reportedSpinners` and
 * `_previousCurrentProfileIndex`, which keep programmatic or first-layout selections from being
 * sent back as user changes.
 */
package com.belvomex.socketscan;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.belvomex.scanapi.SktScanErrors;
import com.belvomex.socketscan.softkeyboard.SocketSoftKeyboard;

import java.util.ArrayList;

/**
 * The activity is itself the listener for the VIN check box, so `onCheckedChanged` below runs on
 * every state change of `_enableVIN`.
 */
public class SettingsActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener 
{
	/**
	 * Dialog id passed to `showDialog` by `_receiver` and matched in `onCreateDialog`.
	 */
	private static final int WARNING_MESSAGE_ID = 1;
	private CheckBox _enableVIN;
	private Spinner _crDecodedData;
	private Spinner _lfDecodedData;
	private Spinner _tabDecodedData;
	private Spinner _crSoftKeyboard;
	private Spinner _improveThisApp;
	private Spinner _dataEditingProfiles;
	private Spinner _doubleTapShowKeyboard;
	/**
	 * Position of the current profile in `_dataEditingProfiles`, or -1 while it is not yet known;
	 * while -1, selections on that spinner never send `SET_CURRENTPROFILE`.
	 */
	private int _previousCurrentProfileIndex = -1;
	/**
	 * Stays false until the list of all key names has arrived; until then, selections on the four
	 * key spinners are not sent to the service.
	 */
	private boolean _spinnersInitialized;
	/**
	 * Spinners that have already delivered their first `onItemSelected` call; a spinner not yet in
	 * this list has its first report dropped.
	 */
	private ArrayList<AdapterView<?>> _reportedSpinners = new ArrayList<AdapterView<?>>();
	private Button _btnDataEditing;
	private ProgressDialogAutoClear _progress;
	/**
	 * Text for the warning dialog; `_receiver` sets it before `showDialog`, because
	 * `onCreateDialog` reads it when building the dialog.
	 */
	private String _displayMessage;

	/**
	 * Follows scanner arrival and removal. Arrival reloads the profile list under a progress
	 * dialog, and removal closes that dialog and disables the data-editing button.
	 */
	private BroadcastReceiver mDeviceReceiver = new BroadcastReceiver() 
	{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(SocketScanAndroid.NOTIFY_DEVICE_ARRIVAL)) {
            	Log.e("SettingsLog", "Device Arrival Notification");
				// Asks for the profile list; `GET_PROFILES_COMPLETE` in `_receiver` answers it and
				// calls the matching `removeProgress`.
				Intent i = new Intent(SocketScanAndroid.GET_PROFILES);
				sendBroadcast(i);
				_progress.addProgress();
				// If the progress ends without success, `_onReadProgressComplete` shows a toast
				// and closes the screen.
				_progress.display(getString(R.string.please_wait), getString(R.string.reading_the_configuration_), _onReadProgressComplete);
            } else if (action.equals(SocketScanAndroid.NOTIFY_SCANNER_REMOVAL)) {
            	// now, disable the button:
				_progress.close();
				// Only the `GET_CURRENTPROFILE_COMPLETE` reply enables the button again.
				_btnDataEditing.setEnabled(false);
            }
        }
    };

	/**
	 * Wires all widgets, registers both receivers, then sends the initial GET requests, so the
	 * replies always find their receiver registered.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        _spinnersInitialized = false;
    	// Profile index starts unknown, so the profile spinner cannot send `SET_CURRENTPROFILE`
    	// before the current profile reply arrives.
    	_previousCurrentProfileIndex = -1;
    	_progress = new ProgressDialogAutoClear(this);
	    setContentView(R.layout.settings);
	    _enableVIN = (CheckBox)findViewById(R.id.check1);
		// The listener is attached before `setChecked(false)`. If the box were checked at this
		// point, that call would already broadcast `SET_VIN_STATUS` false.
		_enableVIN.setOnCheckedChangeListener(this);

		// initize the VIN status to false until we received the status.
		_enableVIN.setChecked(false);
		// The box stays disabled until `NOTIFY_VIN_STATUS` supplies the real value.
		_enableVIN.setEnabled(false);
		
		_crDecodedData = (Spinner)findViewById(R.id.cr_choices);
		_crDecodedData.setOnItemSelectedListener(_onSpinnerSelection);
		
		_lfDecodedData = (Spinner)findViewById(R.id.lf_choices);
		_lfDecodedData.setOnItemSelectedListener(_onSpinnerSelection);
		
		_tabDecodedData = (Spinner)findViewById(R.id.tab_choices);
		_tabDecodedData.setOnItemSelectedListener(_onSpinnerSelection);
		
		_crSoftKeyboard = (Spinner)findViewById(R.id.cr_keyboard_choices);
		_crSoftKeyboard.setOnItemSelectedListener(_onSpinnerSelection);

		_improveThisApp = (Spinner)findViewById(R.id.help_improve_choices);
		_improveThisApp.setOnItemSelectedListener(_onSpinnerSelection);
		
		_dataEditingProfiles = (Spinner)findViewById(R.id.dataediting_choices);
		_dataEditingProfiles.setOnItemSelectedListener(_onSpinnerSelection);

		// `findViewById` returns null when the layout lacks this view; every later use checks for
		// null.
		_doubleTapShowKeyboard = (Spinner)findViewById(R.id.double_tap_show_keyboarb);
		// this Spinner may be missing from the layout,
		// so we need to check it exists before setting the listener:
		if ( _doubleTapShowKeyboard != null )
			_doubleTapShowKeyboard.setOnItemSelectedListener(_onSpinnerSelection);

    	TextView moreInfo = (TextView)findViewById(R.id.moreInfo);
    	// Makes links in the text clickable.
    	moreInfo.setMovementMethod(LinkMovementMethod.getInstance());
    	
		_btnDataEditing = (Button)findViewById(R.id.btn_dataediting);
		_btnDataEditing.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		        // Launch the ProfilesActivity with the selected profile
		        Intent serverIntent = new Intent(SettingsActivity.this, ProfilesActivity.class);
		        // The spinner item is the profile name, or the none label at position 0. The
		        // button is enabled only after the current profile reply, by which time the
		        // spinner holds the profile adapter.
		        serverIntent.putExtra(SocketScanAndroid.EXTRA_CURRENTPROFILE, _dataEditingProfiles.getSelectedItem().toString());
		        startActivity(serverIntent);
			}
		});

		// One receiver is registered once per action. The single `unregisterReceiver(_receiver)`
		// in `onDestroy` removes all eight registrations.
		IntentFilter filter = new IntentFilter(SocketScanAndroid.ACTION_DISPLAY_MESSAGE);
		registerReceiver(_receiver, filter);
		
		IntentFilter filter1 = new IntentFilter(SocketScanAndroid.NOTIFY_VIN_STATUS);
		registerReceiver(_receiver, filter1);
		
		IntentFilter filter2 = new IntentFilter(SocketScanAndroid.NOTIFY_IMPROVE_APP_STATUS);
		registerReceiver(_receiver, filter2);
		
		IntentFilter filter3 = new IntentFilter(SocketScanAndroid.NOTIFY_DOUBLE_TAP_SHOW_KEYBOARD);
		registerReceiver(_receiver, filter3);
		
		IntentFilter filter4 = new IntentFilter(SocketScanAndroid.NOTIFY_KEY_CONFIG);
		registerReceiver(_receiver, filter4);
		
		IntentFilter filter5 = new IntentFilter(SocketScanAndroid.GET_PROFILES_COMPLETE);
		registerReceiver(_receiver, filter5);
		
		IntentFilter filter6 = new IntentFilter(SocketScanAndroid.GET_CURRENTPROFILE_COMPLETE);
		registerReceiver(_receiver, filter6);
		
		IntentFilter filter7 = new IntentFilter(SocketScanAndroid.SET_CURRENTPROFILE_COMPLETE);
		registerReceiver(_receiver, filter7);

        // get the VIN setting status:
		Intent intentsent = new Intent(SocketScanAndroid.GET_VIN_STATUS);
		// Paired with the `addProgress` below; the `NOTIFY_VIN_STATUS` reply removes it.
		sendBroadcast(intentsent);
		_progress.addProgress();
		
		// get the improve this application status
		Intent intentsent1 = new Intent(SocketScanAndroid.GET_IMPROVE_APP_STATUS);
		// No progress is added here, and the reply only moves `_improveThisApp`.
		sendBroadcast(intentsent1);

		// get the double tap to display keyboard status
		Intent intentsent2 = new Intent(SocketScanAndroid.GET_DOUBLE_TAP_SHOW_KEYBOARD_STATUS);
		sendBroadcast(intentsent2);

		// get the key config
		Intent intentsent3 = new Intent(SocketScanAndroid.GET_KEY_CONFIG);
		// Asks for the comma-separated list of all key names. The reply triggers one
		// `GET_KEY_CONFIG` request per name.
		intentsent3.putExtra(SocketScanAndroid.EXTRA_KEY_CONFIG_NAME, SocketScanAndroid.EXTRA_KEY_CONFIG_NAME_ALL_KEY_NAMES);
		sendBroadcast(intentsent3);
		_progress.addProgress();

		// register with device arrival and removal:
		registerReceiver(mDeviceReceiver, new IntentFilter(SocketScanAndroid.NOTIFY_DEVICE_ARRIVAL));
		// Registered in `onCreate` and unregistered in `onDestroy`, so it also stays active while
		// the screen is paused.
		registerReceiver(mDeviceReceiver, new IntentFilter(SocketScanAndroid.NOTIFY_SCANNER_REMOVAL));

	}

	@Override
    protected void onResume() {
        super.onResume();
    	// The button is disabled on every resume, and the profile state must be re-read before
    	// editing is allowed again.
    	_btnDataEditing.setEnabled(false);
		Intent i = new Intent(SocketScanAndroid.GET_DEVICE_ARRIVAL_NOTIFICATION);
		// Requests an arrival notification. When `NOTIFY_DEVICE_ARRIVAL` comes back,
		// `mDeviceReceiver` reloads the profiles, and the current profile reply enables the
		// button.
		sendBroadcast(i);
    }
	
	protected void onDestroy (){
		super.onDestroy();
		// Closes any progress dialog before the receivers that would update it are removed.
		_progress.close();
		unregisterReceiver(mDeviceReceiver);
		unregisterReceiver(_receiver);
	}

    /**
     * Fires for user taps and also for `setChecked` from `NOTIFY_VIN_STATUS` when the value
     * changes, so a received status is broadcast back unchanged.
     */
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    	Intent intentsent = new Intent(SocketScanAndroid.SET_VIN_STATUS);
    	intentsent.putExtra(SocketScanAndroid.EXTRA_VIN_STATUS, isChecked);
		sendBroadcast(intentsent);
	}

	protected Dialog onCreateDialog (int id){
		// Ids other than `WARNING_MESSAGE_ID` return whatever the base class gives.
		Dialog dialog = super.onCreateDialog(id);
		if ( id == WARNING_MESSAGE_ID)
		{
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setMessage(_displayMessage)
	        .setTitle(R.string.error)
	        .setCancelable(false)
	        .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int which) {
        			// OK asks the service to clear its error, then closes this screen; the dialog
        			// cannot be cancelled, so this is its only exit.
        			Intent clearError = new Intent(SocketScanAndroid.ACTION_CLEAR_ERROR);
        			sendBroadcast(clearError);
	        		finish();
            }});
	        dialog = builder.create();
		}
		return dialog;
	}

	/**
	 * Applies every reply from the service to the widgets and keeps `_progress` balanced with the
	 * requests that were counted.
	 */
	private BroadcastReceiver _receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	 String action = intent.getAction();
        	 if ( action.equalsIgnoreCase(SocketScanAndroid.ACTION_DISPLAY_MESSAGE) == true )
        	 {
   				// Must be set before `showDialog`, since `onCreateDialog` builds the message from
   				// this field.
   				_displayMessage = intent.getStringExtra(SocketScanAndroid.EXTRA_MESSAGE);
    			showDialog(WARNING_MESSAGE_ID);
        		
        	 } else if(intent.getAction().equalsIgnoreCase(SocketScanAndroid.NOTIFY_VIN_STATUS) == true)
        	 {
        		boolean status = intent.getBooleanExtra(SocketScanAndroid.EXTRA_VIN_STATUS, false);
        		_enableVIN.setChecked(status);
        		_enableVIN.setEnabled(true);
				// Balances the `addProgress` made when `GET_VIN_STATUS` was sent in `onCreate`.
				_progress.removeProgress();

        	 } else if(intent.getAction().equalsIgnoreCase(SocketScanAndroid.NOTIFY_IMPROVE_APP_STATUS) == true)
        	 {
     			 // The status value is used directly as a spinner position; `_onSpinnerSelection`
     			 // sends positions back the same way.
     			 int status = intent.getIntExtra(SocketScanAndroid.EXTRA_IMPROVE_APP_STATUS, 0);
        		 _improveThisApp.setSelection(status);
        		 
        	 } else if(intent.getAction().equalsIgnoreCase(SocketScanAndroid.NOTIFY_DOUBLE_TAP_SHOW_KEYBOARD) == true)
        	 {
     			 int status = intent.getIntExtra(SocketScanAndroid.EXTRA_DOUBLE_TAP_SHOW_KEYBOARD_STATUS, 0);
     			 if ( _doubleTapShowKeyboard != null )
     				 _doubleTapShowKeyboard.setSelection(status);
        		 
        	 } else if(intent.getAction().equalsIgnoreCase(SocketScanAndroid.NOTIFY_KEY_CONFIG) == true)
        	 {
     			 String keyConfigName = intent.getStringExtra(SocketScanAndroid.EXTRA_KEY_CONFIG_NAME);
     			 if ( keyConfigName.equalsIgnoreCase(SocketScanAndroid.EXTRA_KEY_CONFIG_NAME_ALL_KEY_NAMES) == true )
     			 {
					// Balances the `addProgress` for the `ALL_KEY_NAMES` request.
					_progress.removeProgress();
     				 // retrieve the list of keyNames:
     				 String keyConfigValue = intent.getStringExtra(SocketScanAndroid.EXTRA_KEY_CONFIG_VALUE);
     				 // For example, "a,b" gives two names, so two `GET_KEY_CONFIG` requests and
     				 // two `addProgress` calls, each balanced in a per-key branch below.
     				 String[] keyNames = keyConfigValue.split(",");
     				 // iterate through the list of keynames and query each key:
     				 for( String name : keyNames)
     				 {
     					 // ask for keyName
     					Intent intentNewRequest = new Intent(SocketScanAndroid.GET_KEY_CONFIG);
     					intentNewRequest.putExtra(SocketScanAndroid.EXTRA_KEY_CONFIG_NAME, name);
						sendBroadcast(intentNewRequest);
						_progress.addProgress();
     				 }

     				 // Set after the per-key requests go out, so key spinners start sending their
     				 // changes from here on.
     				 _spinnersInitialized = true;
     			 } else if ( keyConfigName.equalsIgnoreCase(SocketScanAndroid.EXTRA_KEY_CONFIG_NAME_ENTER_DECODEDDATA) ) {
						// Each per-key reply maps its key code to a label with
						// `retrieveSelectionString` and selects the matching spinner item; an
						// unknown code selects the none label.
						_progress.removeProgress();
      					 int keyConfigValue = intent.getIntExtra(SocketScanAndroid.EXTRA_KEY_CONFIG_VALUE, 0);
      					 String selection = retrieveSelectionString(keyConfigValue); 
      					 selectItem(_crDecodedData, selection);
      				 } else if ( keyConfigName.equalsIgnoreCase(SocketScanAndroid.EXTRA_KEY_CONFIG_NAME_LINEFEED_DECODEDDATA) ) {
						_progress.removeProgress();
     					 int keyConfigValue = intent.getIntExtra(SocketScanAndroid.EXTRA_KEY_CONFIG_VALUE, 0);
     					 String selection = retrieveSelectionString(keyConfigValue); 
     					 selectItem(_lfDecodedData, selection);
        			 } else if ( keyConfigName.equalsIgnoreCase(SocketScanAndroid.EXTRA_KEY_CONFIG_NAME_TAB_DECODEDDATA) ) {
						_progress.removeProgress();
     					 int keyConfigValue = intent.getIntExtra(SocketScanAndroid.EXTRA_KEY_CONFIG_VALUE, 0);
     					 String selection = retrieveSelectionString(keyConfigValue); 
     					 selectItem(_tabDecodedData, selection);
        			 } else if ( keyConfigName.equalsIgnoreCase(SocketScanAndroid.EXTRA_KEY_CONFIG_NAME_ENTER_SOFTKEYBOARD) ) {
						_progress.removeProgress();
     					 int keyConfigValue = intent.getIntExtra(SocketScanAndroid.EXTRA_KEY_CONFIG_VALUE, 0);
     					 String selection = retrieveSelectionString(keyConfigValue); 
     					 selectItem(_crSoftKeyboard, selection);
        			 }
        		 
        	 } else if(intent.getAction().equalsIgnoreCase(SocketScanAndroid.GET_PROFILES_COMPLETE))
        	 {
        		// The adapter is about to be replaced, so the index is unknown again until
        		// `GET_CURRENTPROFILE_COMPLETE` sets it.
        		_previousCurrentProfileIndex = -1;
        		ArrayList<String> allItems = new ArrayList<String>();
        		// The none entry is always at position 0; `_onSpinnerSelection` turns position 0
        		// into an empty profile name.
        		allItems.add(context.getString(R.string.none));
        		long result = intent.getLongExtra(SocketScanAndroid.EXTRA_RESULT, 0);
        		// On failure, or with a null or empty profile string, the spinner lists only the
        		// none entry.
        		if ( SktScanErrors.SKTSUCCESS(result) == true )
        		{
        			String profiles = intent.getStringExtra(SocketScanAndroid.EXTRA_PROFILES);
        			if ( profiles != null && profiles.length() > 0 )
        			{
        				
	        			// Profiles arrive separated by semicolons; "A;B" gives the items none, A
	        			// and B.
	        			String[] profileItems = profiles.split(";");
	        			for ( int i = 0; i < profileItems.length; i++ )
	        			{
	        				allItems.add(profileItems[i]);
	        			}
        			}
        		}
        		
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), android.R.layout.simple_spinner_item, allItems);
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				_dataEditingProfiles.setAdapter(adapter);
				
				// The current profile is asked for only after a successful read. Its `addProgress`
				// comes before this reply's `removeProgress`, so pending work is registered again
				// before the read's own progress is released.
				if ( SktScanErrors.SKTSUCCESS(result) == true )
        		{
					Intent intentsent = new Intent(SocketScanAndroid.GET_CURRENTPROFILE);
					sendBroadcast(intentsent);
					_progress.addProgress();
        		}
        		
				_progress.removeProgress();

        	 } else if(intent.getAction().equalsIgnoreCase(SocketScanAndroid.GET_CURRENTPROFILE_COMPLETE))
        	 {
        		 // `selectItem` returns -1 when no item matches, which leaves profile changes from
        		 // the spinner unsent.
        		 _progress.removeProgress();
        		 String currentProfile = intent.getStringExtra(SocketScanAndroid.EXTRA_CURRENTPROFILE);
        		 if ( currentProfile != null && currentProfile.length() > 0 )
        			 _previousCurrentProfileIndex = selectItem(_dataEditingProfiles, currentProfile);
        		 else
        			 _previousCurrentProfileIndex = selectItem(_dataEditingProfiles, context.getString(R.string.none));

        		 // Editing is allowed only once the profile list and the current profile are both
        		 // known.
        		 _btnDataEditing.setEnabled(true);

        	 } else if(intent.getAction().equalsIgnoreCase(SocketScanAndroid.SET_CURRENTPROFILE_COMPLETE))
        	 {
        		 // Balances the `addProgress` made in `_onSpinnerSelection` when the profile
        		 // change was sent.
        		 _progress.removeProgress();
        	 }
        }
        
		// Maps a key value from the service to the label shown in the key spinners. Both Android
		// key codes and the soft-keyboard character values are accepted; any other value gives the
		// none label. `ReadKeyCodeValue` performs the reverse mapping.
		private String retrieveSelectionString(int keyConfigValue) {
			String selection;
			String none = getApplicationContext().getString(R.string.none_choice);
				 switch(keyConfigValue)
				 {
				 case KeyEvent.KEYCODE_TAB:
					 selection = getApplicationContext().getString(R.string.tab_choice);
					 break;
				 case KeyEvent.KEYCODE_ENTER:
					 selection = getApplicationContext().getString(R.string.enter_choice);
					 break;
				 case SocketSoftKeyboard.KEYVALUE_TAB: // '\t'
					 selection = getApplicationContext().getString(R.string.tab_character_choice);
					 break;
				 case SocketSoftKeyboard.KEYVALUE_LINEFEED: // '\n'
					 selection = getApplicationContext().getString(R.string.linefeed_character_choice);
					 break;
				 case SocketSoftKeyboard.KEYVALUE_ENTER: // '\r'
					 selection = getApplicationContext().getString(R.string.enter_character_choice);
					 break;
				 default:
					 selection = none;
				 }
			return selection;
		}

		// Selects the first item whose text equals `selection`, ignoring case, without animation,
		// and returns its position. It returns -1 and leaves the selection unchanged when nothing
		// matches or the spinner is empty.
		private int selectItem(Spinner spinner, String selection) {
			int index = -1;
			int max = spinner.getCount();
			int i = 0;
			for ( i = 0; i < max ; i++ )
			{
				String item = spinner.getItemAtPosition(i).toString();
				if ( item.equalsIgnoreCase(selection) == true )
				{
					spinner.setSelection(i, false);
					index = i;
					break;
				}
			}
				
			return index;
		}
    };
	
	/**
	 * Turns spinner changes into SET broadcasts. Key spinners send a key code derived from the
	 * item label, the improve and double-tap spinners send the raw position, and the profile
	 * spinner sends a profile name.
	 */
	private AdapterView.OnItemSelectedListener _onSpinnerSelection = new AdapterView.OnItemSelectedListener() 
	{

		public void onItemSelected(AdapterView<?> parent, View arg1, int pos, long arg3) {
			// the first report of a spinner is its position at its first layout, not a choice of the user
			if ( _reportedSpinners.contains(parent) == false ) {
				_reportedSpinners.add(parent);
				return;
			}
			// Key and profile spinners are ignored until the key names have arrived. The improve
			// and double-tap spinners always pass.
			if ( _spinnersInitialized == false 
					&& ( parent != _improveThisApp ) 
					&& ( parent != _doubleTapShowKeyboard ) )
				return;
			
			// For the improve and double-tap spinners, the position itself is the value. For the
			// other spinners, including profiles, the item label is read into `selection`.
			int newValue = pos;
			String selection = "";
			if ( ( parent != _improveThisApp ) 
					&& ( parent != _doubleTapShowKeyboard ) )
			{	// this is not the improve this app spinner,
				// so the name of the selection has to be
				// converted back into a key code value.
				selection = parent.getItemAtPosition(pos).toString();
				newValue = ReadKeyCodeValue(selection);
			}
			
			Intent intent = null;
			if ( parent == _crDecodedData) {
				 intent = new Intent(SocketScanAndroid.SET_KEY_CONFIG);
				 intent.putExtra(SocketScanAndroid.EXTRA_KEY_CONFIG_NAME, SocketScanAndroid.EXTRA_KEY_CONFIG_NAME_ENTER_DECODEDDATA);
     			 intent.putExtra(SocketScanAndroid.EXTRA_KEY_CONFIG_VALUE, newValue);
			} else if ( parent == _lfDecodedData) {
				 intent = new Intent(SocketScanAndroid.SET_KEY_CONFIG);
				 intent.putExtra(SocketScanAndroid.EXTRA_KEY_CONFIG_NAME, SocketScanAndroid.EXTRA_KEY_CONFIG_NAME_LINEFEED_DECODEDDATA);
     			 intent.putExtra(SocketScanAndroid.EXTRA_KEY_CONFIG_VALUE, newValue);
			} else if ( parent == _tabDecodedData) {
				 intent = new Intent(SocketScanAndroid.SET_KEY_CONFIG);
				 intent.putExtra(SocketScanAndroid.EXTRA_KEY_CONFIG_NAME, SocketScanAndroid.EXTRA_KEY_CONFIG_NAME_TAB_DECODEDDATA);
     			 intent.putExtra(SocketScanAndroid.EXTRA_KEY_CONFIG_VALUE, newValue);
			} else if ( parent == _crSoftKeyboard) {
				 intent = new Intent(SocketScanAndroid.SET_KEY_CONFIG);
				 intent.putExtra(SocketScanAndroid.EXTRA_KEY_CONFIG_NAME, SocketScanAndroid.EXTRA_KEY_CONFIG_NAME_ENTER_SOFTKEYBOARD);
     			 intent.putExtra(SocketScanAndroid.EXTRA_KEY_CONFIG_VALUE, newValue);
			} else if ( parent == _improveThisApp) {
				 intent = new Intent(SocketScanAndroid.SET_IMPROVE_APP_STATUS);
     			 intent.putExtra(SocketScanAndroid.EXTRA_IMPROVE_APP_STATUS, newValue);
			} else if ( parent == _doubleTapShowKeyboard) {
				 intent = new Intent(SocketScanAndroid.SET_DOUBLE_TAP_SHOW_KEYBOARD_STATUS);
     			 intent.putExtra(SocketScanAndroid.EXTRA_DOUBLE_TAP_SHOW_KEYBOARD_STATUS, newValue);
			} else if ( parent == _dataEditingProfiles ) {
				// Sends only a real change after the current profile is known. For example, with a
				// previous index of 0, choosing position 2 ("B") sends "B" and stores 2, while
				// reselecting 2 sends nothing.
				if ( _previousCurrentProfileIndex != -1 && _previousCurrentProfileIndex != pos)
				{	// this is a default current profile change:
					_previousCurrentProfileIndex = pos;
					String profile = pos != 0 ? selection : "";	// if the selected item is the first one, it is assume the none choice which sets the profile to "":
				 	intent = new Intent(SocketScanAndroid.SET_CURRENTPROFILE);
	     			intent.putExtra(SocketScanAndroid.EXTRA_CURRENTPROFILE, profile);
					// `SET_CURRENTPROFILE_COMPLETE` removes this progress. On failure,
					// `_onWritingProgressComplete` shows a toast.
					_progress.addProgress();
					_progress.display(getString(R.string.please_wait), getString(R.string.writing_the_configuration_), _onWritingProgressComplete);
				}
			}
			if ( intent != null )
				sendBroadcast(intent);
		}

		public void onNothingSelected(AdapterView<?> arg0) {
		}

		// Inverse of `retrieveSelectionString`, comparing labels ignoring case. Any unmatched
		// label, such as the none choice, yields 0.
		private int ReadKeyCodeValue(String selection) 
		{
			int value = 0;
			Context context = getApplicationContext();
			if ( selection.equalsIgnoreCase(context.getString(R.string.enter_character_choice)))
				value = SocketSoftKeyboard.KEYVALUE_ENTER;
			else if ( selection.equalsIgnoreCase(context.getString(R.string.linefeed_character_choice)))
				value = SocketSoftKeyboard.KEYVALUE_LINEFEED;
			else if ( selection.equalsIgnoreCase(context.getString(R.string.tab_character_choice)))
				value = SocketSoftKeyboard.KEYVALUE_TAB;
			else if ( selection.equalsIgnoreCase(context.getString(R.string.enter_choice)))
				value = KeyEvent.KEYCODE_ENTER;
			else if ( selection.equalsIgnoreCase(context.getString(R.string.tab_choice)))
				value = KeyEvent.KEYCODE_TAB;
			return value;
		}
		
	};
	
	private ProgressDialogAutoClear.Callback _onReadProgressComplete = new ProgressDialogAutoClear.Callback() {
		public void onCloseProgress(boolean success) {
			// A failed read leaves the screen without profile data, so it closes after the toast.
			if ( success == false ) {
				Toast toast = Toast.makeText(SettingsActivity.this, R.string.failed_to_read_the_data_editing_profiles_please_restart_the_application_and_try_again_, Toast.LENGTH_LONG);
				toast.show();
				finish();
			}
		}
		
	};
	
	protected ProgressDialogAutoClear.Callback _onWritingProgressComplete = new ProgressDialogAutoClear.Callback() {
		public void onCloseProgress(boolean success) {
			// A failed write only shows a toast; the screen stays open.
			if ( success == false ) {
				Toast toast = Toast.makeText(SettingsActivity.this, R.string.failed_to_write_the_data_editing_profiles_please_restart_the_application_and_try_again_, Toast.LENGTH_LONG);
				toast.show();
			}
		}
	};
}
