/*
 * Runs the About screen: the app version, the ScanAPI version, a choice about analytics, and a
 * soft-scan checkbox. onCreate registers one receiver for four application broadcasts before it
 * asks ScannerSettingsApplication for the ScanAPI version and the soft-scan status. The replies
 * come back asynchronously through _scanApiReceiver, which fills in the widgets. Ticking the
 * soft-scan box, or a status reply, calls setSoftScanStatus. The analytics choice is kept as a
 * spinner position in the "ImproveApp" preference, which onCreate, onStart and onStop all read or
 * write.
 */
package com.belvomex.scannersettings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.belvomex.scanapi.SktScanErrors;

import java.util.List;

public class AboutActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {

	/**
	 * The spinner position is saved as the "ImproveApp" preference. Position 0 turns Flurry
	 * logging on. Position 1 turns logging off and stops onStart from opening a session.
	 */
	private Spinner _improveApp;

	/**
	 * Asks the package manager for activities that match the SCAN intent action under
	 * MATCH_DEFAULT_ONLY. The method is true when at least one matches, and the status handlers
	 * use the answer to choose which value to send.
	 */
	protected boolean isScannerAppPresent() {
		boolean installed = false;
		final Intent intent = new Intent(
				"com.google.zxing.client.android.SCAN");
		List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);
		if (list.size() > 0) {
			installed = true;
		}
		return installed;
	}

	/* AdapterView.OnItemSelectedListener */
	private AdapterView.OnItemSelectedListener _spinnerSelection = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			// Only position 0 enables logging; every other position disables it.
			if (position == 0) {
				FlurryAgent.setLogEnabled(true);
			} else {
				FlurryAgent.setLogEnabled(false);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scannersettings_about);
		setTitle(R.string.scannersettings_about);

		SharedPreferences preferences = getSharedPreferences("ScannerSettingsPreferences", Context.MODE_PRIVATE);
		// When the key has never been saved, the value is 0, which keeps logging on.
		int improveAppChoice = preferences.getInt("ImproveApp", 0);
		if (improveAppChoice == 1) {
			FlurryAgent.setLogEnabled(false);
		}

		_improveApp = (Spinner) findViewById(R.id.help_improve_choices);
		// The listener is attached before setSelection, so the restored position also passes
		// through the logging handler.
		_improveApp.setOnItemSelectedListener(_spinnerSelection);
		_improveApp.setSelection(improveAppChoice);
		
		TextView link = (TextView) findViewById(R.id.scannersettings_moreInfo);
		link.setMovementMethod(LinkMovementMethod.getInstance());

		//Populate the copyright with the year
		TextView copyright = (TextView)findViewById(R.id.copyright);		
		copyright.setText(getString(R.string.scannersettings_copyright, 2017));		

		// One receiver is registered under four separate filters before the requests at the end of
		// this method, so their reply broadcasts can reach it.
		IntentFilter intentFilter = new IntentFilter(ScannerSettingsApplication.GET_SCANAPI_VERSION_COMPLETE);
		registerReceiver(_scanApiReceiver, intentFilter);
		intentFilter = new IntentFilter(ScannerSettingsApplication.GET_SOFTSCAN_STATUS_COMPLETE);
		registerReceiver(_scanApiReceiver, intentFilter);
		intentFilter = new IntentFilter(ScannerSettingsApplication.SET_SOFTSCAN_STATUS_COMPLETE);
		registerReceiver(_scanApiReceiver, intentFilter);
		intentFilter = new IntentFilter(ScannerSettingsApplication.NOTIFY_ERROR_MESSAGE);
		registerReceiver(_scanApiReceiver, intentFilter);
		

		TextView appVersion = (TextView)findViewById(R.id.TextViewAppVersion);
		appVersion.setText(About.getString(this));

		TextView scanApiVersion = (TextView)findViewById(R.id.TextViewScanAPIVersion);
		String s = getString(R.string.scannersettings_ScanAPIVersion);
		// This "requesting" text stays until the GET_SCANAPI_VERSION_COMPLETE reply rewrites the
		// field with the real version.
		s = s + getString(R.string.scannersettings_requesting);
		scanApiVersion.setText(s);
		
		
		CheckBox softscan = (CheckBox)findViewById(R.id.softscan);
		softscan.setOnCheckedChangeListener(this);
		// The box stays disabled until a soft-scan status reply enables it, so the user cannot
		// toggle it before the current state is known.
		softscan.setEnabled(false);


		// This count goes up here and down in onDestroy, so each created screen is counted exactly
		// once.
		ScannerSettingsApplication.getInstance().increaseViewCount();
		ScannerSettingsApplication.getInstance().getScanApiVersion();
		ScannerSettingsApplication.getInstance().getSoftScanStatus();
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// A single unregisterReceiver call removes the receiver from all four filters registered
		// in onCreate.
		unregisterReceiver(_scanApiReceiver);
		ScannerSettingsApplication.getInstance().decreaseViewCount();
	}

	private final BroadcastReceiver _scanApiReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// Each action is tested on its own, and the actions differ, so one broadcast runs at
			// most one branch.
			if (intent.getAction().equalsIgnoreCase(ScannerSettingsApplication.GET_SCANAPI_VERSION_COMPLETE))
			{
				String version = intent.getStringExtra(ScannerSettingsApplication.EXTRA_SCANAPIVERSION);

				TextView scanApiVersion = (TextView)findViewById(R.id.TextViewScanAPIVersion);
				String s = getString(R.string.scannersettings_ScanAPIVersion);
				s = s + version;
				scanApiVersion.setText(s);
				scanApiVersion.refreshDrawableState();
			}			

			if (intent.getAction().equalsIgnoreCase(ScannerSettingsApplication.GET_SOFTSCAN_STATUS_COMPLETE))
			{				
				CheckBox softscan = (CheckBox)findViewById(R.id.softscan);
				
				// A missing extra reads as 0, which is handled as soft scan off.
				int softScanStatus = intent.getIntExtra(ScannerSettingsApplication.EXTRA_SOFTSCANSTATUS, 0);
				// SOFT SCAN IS OFF
				if (softScanStatus == 0)
				{
					if (softscan.isChecked())
					{
						// setChecked fires onCheckedChanged, which sends status 0 back to the
						// application.
						softscan.setChecked(false);
					}
					softscan.setEnabled(true);
					// When soft scan is off, status 2 is sent if no activity handles the scan
					// intent, and status 3 if one does.
					if (!isScannerAppPresent()) {
						ScannerSettingsApplication.getInstance().setSoftScanStatus(2, false);
					} else {
						ScannerSettingsApplication.getInstance().setSoftScanStatus(3, false);
					}
				}
				// SOFT SCAN IS ON
				else if (softScanStatus == 1)
				{
					if (!softscan.isChecked())
					{
						softscan.setChecked(true);
					}
					softscan.setEnabled(true);
					// When soft scan is on but no scan-intent handler exists, status 2 is sent.
					if (!isScannerAppPresent()) {
						ScannerSettingsApplication.getInstance().setSoftScanStatus(2, false);
					}
				}
				// Scanner app not installed
				if (softScanStatus == 2) {
					if (softscan.isChecked()) {
						softscan.setChecked(false);
					}
					softscan.setEnabled(true);
					// Once a handler appears, status 3 is sent and the status is requested again,
					// so the new reply passes through these branches once more.
					if (isScannerAppPresent()) {
						ScannerSettingsApplication.getInstance().setSoftScanStatus(3, false);
						ScannerSettingsApplication.getInstance().getSoftScanStatus();
					}
				}
			}			
			
			if (intent.getAction().equalsIgnoreCase(ScannerSettingsApplication.SET_SOFTSCAN_STATUS_COMPLETE))
			{
				CheckBox softscan = (CheckBox)findViewById(R.id.softscan);

				long result = intent.getLongExtra(ScannerSettingsApplication.EXTRA_RESULT, 0);				
				// On failure the box is unchecked, and through onCheckedChanged that sends status
				// 0.
				if (!SktScanErrors.SKTSUCCESS(result))
				{					
					softscan.setChecked(false);
				}				
			}
			
			if (intent.getAction().equalsIgnoreCase(ScannerSettingsApplication.NOTIFY_ERROR_MESSAGE))
			{				
				String text = intent.getStringExtra(ScannerSettingsApplication.EXTRA_ERROR_MESSAGE);
				Toast.makeText(context, text, Toast.LENGTH_LONG).show();
			}			
		}
	};


	/* CompoundButton.OnCheckedChangeListener */

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
	{
		// Checking sends status 1 with true; unchecking sends status 0 with false.
		if (isChecked)
		{
			ScannerSettingsApplication.getInstance().setSoftScanStatus(1, true);
		}
		else 
		{
			ScannerSettingsApplication.getInstance().setSoftScanStatus(0, false);
		}
	}

	/* android.app.Activity */

	@Override
	protected void onStart()
	{
		super.onStart();		
		// A session starts only when the saved choice is not 1, which matches the logging switch
		// in the spinner handler.
		if (getSharedPreferences("ScannerSettingsPreferences", Context.MODE_PRIVATE).getInt("ImproveApp", 0) != 1) {
			FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		
		FlurryAgent.onEndSession(this);
		
		SharedPreferences preferences = getSharedPreferences(
				"ScannerSettingsPreferences", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = preferences.edit();
		// Stores the current spinner position. commit writes it synchronously, so the next
		// onCreate or onStart reads this value.
		editor.putInt("ImproveApp", _improveApp.getSelectedItemPosition());
		editor.commit();
	}

}
