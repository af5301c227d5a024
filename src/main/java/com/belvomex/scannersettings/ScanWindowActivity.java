/*
 * Shows the decoded data that arrives for the current scanner. onCreate registers a single
 * receiver for data-arrival and scanner-removal broadcasts: data is passed to DoScannedData, and
 * removal closes the screen. A spinner picks text or hex output for later scans. The three shown
 * strings are saved in a string array under "testData" and restored in onCreate. The view count is
 * raised in onCreate and lowered in onDestroy, which also unregisters the receiver; an analytics
 * session runs from onStart to onStop.
 */
package com.belvomex.scannersettings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.belvomex.scanapi.SktScanDeviceType;

import java.util.HashMap;
import java.util.Map;

/**
 * Handles the decoded data when it arrives
 */
public class ScanWindowActivity extends AppCompatActivity {

    /**
     * Holds this activity so the SoftScan click listener can pass it in the overlay map under
     * "SoftScanContext".
     */
    private Context _context;

    /************************************************
     * onCreate
     * @param savedInstanceState
     * @see Activity#onCreate(Bundle)
     */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        _context = this;
        setContentView(R.layout.scanwindow);
        setTitle(R.string.scannersettings_scan_window);

        //Register receiver so this Activity can be notified for new items
        IntentFilter DataArrivalfilter = new IntentFilter( ScannerSettingsApplication.NOTIFY_DATA_ARRIVAL );
        registerReceiver(newItemsReceiver, DataArrivalfilter);

        //Register receiver so this Activity can be notified of scanner removal
        IntentFilter ScannerRemovalfilter = new IntentFilter( ScannerSettingsApplication.NOTIFY_SCANNER_REMOVAL );
        // The same receiver object is registered under a second filter; the single
        // unregisterReceiver call in onDestroy removes both registrations.
        registerReceiver(newItemsReceiver, ScannerRemovalfilter);

        //Display Scanned Details
        _symbology = (TextView) findViewById(R.id.symbology);
        _datalength = (TextView) findViewById(R.id.datalength);

        //Choose view type
        _view = (Spinner) findViewById(R.id.view);
        // The spinner positions follow the order of the scannersettings_views array, and
        // DoScannedData treats position 0 as text and any other position as hex.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.scannersettings_views));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        _view.setAdapter(adapter);
        _view.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Only the position is recorded; the data already on screen is not redrawn, so the
                // new format shows from the next scan onward.
                _selectviewid = pos;
            }

            public void onNothingSelected(AdapterView<?> parent) {
                Toast.makeText(ScanWindowActivity.this, "View: " + "unselected", Toast.LENGTH_SHORT).show();
            }
        });

        Button scanButton = (Button) findViewById(R.id.btnscan);
        ScannerSettingsApplication thisapp = ScannerSettingsApplication.getInstance();
        DeviceInfo device = thisapp.getCurrentDevice();
        //Show SoftScan button only for SoftScan devices
        if (device != null && device.getType() == SktScanDeviceType.kSktScanDeviceTypeSoftScan) {
        	// The listener reads the current device again at click time instead of keeping the one
        	// checked above, then sets the overlay map before it starts the soft scanner.
        	scanButton.setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View v) {
        			DeviceInfo device = ScannerSettingsApplication.getInstance().getCurrentDevice();
                	Map<String,Object> overlayContext = new HashMap<String, Object>();
                	overlayContext.put("SoftScanContext", _context);
                	ScannerSettingsApplication.getInstance().setSoftScanOverlay(device, overlayContext);
					ScannerSettingsApplication.getInstance().startSoftScanner();
        		}
        	});
        } else {
        	scanButton.setVisibility(View.GONE);
        }
        _data = (TextView) findViewById(R.id.data);
        // The indices follow the save order in onSaveInstanceState: 0 is the data text, 1 is the
        // length text, 2 is the symbology name. The name can be null, so its label is set only
        // when the name is present.
        if (savedInstanceState != null && savedInstanceState.containsKey("testData")) {
            // Restore value of members from saved state
        	String[] strings = savedInstanceState.getStringArray("testData");
            _data.setText(strings[0]);
            _datalength.setText(strings[1]);
            _symbologyname = strings[2];
            if (_symbologyname != null) {
                _symbology.setText(getString(R.string.scannersettings_symbologyLabel) + _symbologyname);
            }
        }

        //Increase viewcount
       	thisapp.increaseViewCount();
	}

	/************************************************
	 * onDestroy
	 * @see android.app.Activity#onDestroy()
	 */
	protected void onDestroy() {

		super.onDestroy();

		//Unregister receiver so this Activity is no longer notified
		unregisterReceiver(newItemsReceiver);	

		//Decrease viewcount;
		ScannerSettingsApplication.getInstance().decreaseViewCount();

	}

    /**
     * The array order here must match the indices read back in onCreate.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save the displayed scan data
    	String[] strings = {_data.getText().toString(), _datalength.getText().toString(), _symbologyname};
        savedInstanceState.putStringArray("testData", strings);
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }

    /************************************************
     * DoScannedData
     * @param Data
     * Displays decoded data
     */
    public void DoScannedData( char[] Data ) 
    {
    	// _selectviewid starts at 0, so text format is used until the user chooses another view.
    	if (_selectviewid == 0) {
    		//Text format
    		_data.setText(new String(Data));
    		_datalength.setText(getString(R.string.scannersettings_datalengthLabel) + Data.length);
    		_symbology.setText(getString(R.string.scannersettings_symbologyLabel) + _symbologyname);
    	} else {
    		//HEX format
        	StringBuffer output = new StringBuffer("0000-00");
        	if (Data.length < 16) {
        		output.append("0" + Integer.toHexString(Data.length));
        	} else {
        		output.append(Integer.toHexString(Data.length));
        	}
	        output.append("\n");
	        for (int i = 0; i < Data.length; ++i) {
	        	// Each char is written as hex, padded to at least two digits and followed by a
	        	// space. For example, 'A' gives "41 " and a newline gives "0a ". Chars above 0xFF
	        	// print more than two digits.
	        	if (Data[i] < 16) {
	        		output.append("0" + Integer.toHexString(Data[i]) + " ");
	        	} else {
	        		output.append(Integer.toHexString(Data[i]) + " ");
	        	}
	        }
	        output.append("\n");
	        // After the hex line, the raw text is added on its own line.
	        output.append(new String(Data));
    		_data.setText(output.toString());
    		_datalength.setText(getString(R.string.scannersettings_datalengthLabel) + Data.length);
    		_symbology.setText(getString(R.string.scannersettings_symbologyLabel) + _symbologyname);
    	}
        //Refresh.
        _data.refreshDrawableState();
    }
    
    /************************************************
     * newItemsReceiver
     * Receives decoded data arrival and scanner removal events
     */
	private final BroadcastReceiver newItemsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive( Context context, Intent intent ) {
			
			// Actions are matched without regard to case. The symbology name is stored before
			// DoScannedData so the label shows this scan's symbology.
			if ( intent.getAction().equalsIgnoreCase( ScannerSettingsApplication.NOTIFY_DATA_ARRIVAL )) {
				// notification for new decoded data
				_symbologyname = intent.getStringExtra(ScannerSettingsApplication.EXTRA_SYMBOLOGY_NAME);
				char[] data = intent.getCharArrayExtra(ScannerSettingsApplication.EXTRA_DECODEDDATA);
				DoScannedData(data);
			} else if ( intent.getAction().equalsIgnoreCase( ScannerSettingsApplication.NOTIFY_SCANNER_REMOVAL )) {
				// shutdown this activity as scanner is now disconnected
				finish();
			}
		}
	};
    
    /**
     * Index of the chosen output format, written by the spinner listener and read in
     * DoScannedData.
     */
    private int _selectviewid;
    private Spinner _view;
    private TextView _symbology;
    private TextView _datalength;
    private TextView _data;
    /**
     * Set from each data-arrival broadcast and kept across recreation through the saved state.
     */
    private String _symbologyname;
    
	protected void onStart() {
		super.onStart();

		// The session opened here, unless the user opted out, is closed in onStop.
		if (getSharedPreferences("ScannerSettingsPreferences", Context.MODE_PRIVATE).getInt("ImproveApp", 0) != 1) {
			FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");	
		}
	}

	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);	
	}    
}
