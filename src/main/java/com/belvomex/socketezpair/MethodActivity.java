/*
 * Entry screen that offers two ways to pair: a Bluetooth method that opens SocketEZPairActivity
 * with two boolean extras, and a barcode method that opens ScannerTypeActivity. When
 * BluetoothAddress yields no local address, it starts the detour screen and finishes. The options
 * menu shows an About dialog built by About.createDialog. Each visible period of the screen is
 * wrapped in an analytics session.
 */
package com.belvomex.socketezpair;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.flurry.android.FlurryAgent;
import com.belvomex.android.utils.BluetoothAddress;
import com.belvomex.socketezpair.detour.DetourActivity;

public class MethodActivity extends Activity {

    private final static String IMPROVE_APP_ID = "YOUR_EZPAIR_FLURRY_API_KEY";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.pairing_methods);
		setTitle( R.string.ezpair_app_name );
        BluetoothAddress bluetoothAddress = new BluetoothAddress(getApplicationContext());

        // A null local address sends the user to DetourActivity and closes this screen.
        if(null == bluetoothAddress.get()) {
            Intent detour = DetourActivity.getIntent(this);
            startActivity(detour);
            finish();
        }

		Button buttonBluetooth = (Button)findViewById(R.id.ButtonBluetooth);
		// A button missing from the layout is skipped, leaving that method without a listener.
		if( buttonBluetooth != null )
	   	{
			buttonBluetooth.setOnClickListener( _onMethodBluetooth );
	   	}
		Button buttonBarcode = (Button)findViewById(R.id.ButtonBarcode);
		if( buttonBarcode != null )
	   	{
	   		buttonBarcode.setOnClickListener( _onMethodBarcode );
	   	}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// Clearing first keeps repeated calls from adding the menu items twice.
		menu.clear();
		inflater.inflate(R.menu.ezpairmenu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if( item.getItemId() == R.id.itemMenuAbout )
		{
			// The dialog id is a resource id; onCreateDialog below builds the dialog for it.
			showDialog( R.id.aboutDlg );
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Any other id gets whatever the base implementation returns.
		Dialog dialog = super.onCreateDialog( id );
		if( id == R.id.aboutDlg )
		{
			dialog = About.createDialog( this );
		}
		return dialog;
	}

    private View.OnClickListener _onMethodBluetooth = new View.OnClickListener()
    {
        public void onClick(View v)
    	{
            FlurryAgent.logEvent("EZPairBluetooth");
			// launch ezpair bluetooth
        	Intent intent = new Intent( getApplicationContext(), SocketEZPairActivity.class );
            // Both extras are sent as true for this method.
            intent.putExtra("BluetoothMethod", true);
            intent.putExtra("BarcodeType1D", true);
            startActivityForResult(intent, 0);
            // This screen finishes after the launch, so Back from the next screen does not return
            // here.
            finish();
    	}
    };

    private View.OnClickListener _onMethodBarcode = new View.OnClickListener()
    {
        public void onClick(View v)
    	{
		// launch barcode type
        	Intent intent = new Intent( getApplicationContext(), ScannerTypeActivity.class );
        	startActivityForResult(intent, 0);
        	// Finishes in the same way after opening the barcode path.
        	finish();
    	}
    };

    @Override
    protected void onStart()
    {
        super.onStart();

        // The session opened here is closed in onStop.
        FlurryAgent.onStartSession(this, IMPROVE_APP_ID);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        FlurryAgent.onEndSession(this);
    }

}
