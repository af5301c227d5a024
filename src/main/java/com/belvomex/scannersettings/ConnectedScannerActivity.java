/*
 * Shows the connected scanner's name, type, firmware, battery, stand mode and health, and lets the
 * user rename the scanner or change its stand mode. Requests go out through the
 * ScannerSettingsApplication singleton, and their results come back as broadcasts that one
 * receiver turns into view updates. _originalName and _originalStandMode hold the last values the
 * scanner confirmed, so a failed set can put the screen back. The receiver is registered and the
 * application's view count raised in onCreate, and onDestroy undoes both.
 */
package com.belvomex.scannersettings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.belvomex.scanapi.SktScanDeviceType;
import com.belvomex.scanapi.SktScanErrors;

public class ConnectedScannerActivity extends AppCompatActivity
{
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog.
	 */
	private final int CHANGE_SCANNER_NAME_DLG = 1;
	private final int HEALTH_MORE_INFO_DLG = 2;
	/**
	 * Stand mode value treated as "no stand mode": the spinner stays disabled. It is also the
	 * fallback when a read result carries no stand mode extra.
	 */
	private final long STAND_CONFIG_NOT_SUPPORTED = 5;

	private TextView _type;
	private TextView _firmware;
	private TextView _health;
	private Button _healthMoreInfo;
	private Button _scannerName;
	private Spinner _standMode;
	private TextView _batteryField;
	private TextView _standModeDescription;
	/**
	 * Built on the first successful stand mode read and nulled in onDestroy.
	 */
	private ArrayAdapter<CharSequence> _standModeValues;
	/**
	 * Last name the scanner confirmed, restored on the button when a rename fails.
	 */
	private String _originalName;
	/**
	 * Stays -1 until the first successful stand mode read of a scanner with stand modes. While it
	 * is -1, spinner selections are not sent to the scanner. After that it holds the value to roll
	 * back to when a set fails.
	 */
	private long _originalStandMode;
	/**
	 * Set to the application context in onCreate, used to build the adapter and read resources.
	 */
	private Context _context;
	/**
	 * Hex text of the health values, built only on a bad health result and shown by the more info
	 * dialog.
	 */
	private String _healthValue;

	/**
	 * A null device shows the "requesting" text in both fields until a scanner arrival broadcast
	 * supplies one.
	 */
	private void updateDevice(DeviceInfo device)
	{
		if (device != null) {
			_scannerName.setText(device.getName());
			_originalName = device.getName();

			_type.setText(device.getTypeString());
		} else {
			_scannerName.setText(getString(R.string.scannersettings_requesting));
			_type.setText(R.string.scannersettings_requesting);
		}
	}

	private final BroadcastReceiver _newItemsReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Every branch compares the action ignoring case, and only the first match is handled.
			if (intent.getAction().equalsIgnoreCase(ScannerSettingsApplication.NOTIFY_SCANNER_ARRIVAL)) {
				updateDevice(ScannerSettingsApplication.getInstance().getCurrentDevice());
                // A newly arrived scanner gets its version, battery and stand mode queried again.
                queryProperties();
			} else if (intent.getAction().equalsIgnoreCase(ScannerSettingsApplication.GET_SCANNER_VERSION_COMPLETE)) {
				_firmware.setText(getString(R.string.scannersettings_firmwareLabel) + intent.getStringExtra(ScannerSettingsApplication.EXTRA_DEVICEVERSION));
				_firmware.refreshDrawableState();
			} else if (intent.getAction().equalsIgnoreCase(ScannerSettingsApplication.GET_BATTERYLEVEL_COMPLETE)) {
				_batteryField.setText(getString(R.string.scannersettings_batteryLabel) + intent.getStringExtra(ScannerSettingsApplication.EXTRA_BATTERYLEVEL));
				_batteryField.refreshDrawableState();
			} else if (intent.getAction().equalsIgnoreCase(ScannerSettingsApplication.GET_STANDMODE_COMPLETE)) {
				long result = intent.getLongExtra(ScannerSettingsApplication.EXTRA_RESULT, 0);
				if (SktScanErrors.SKTSUCCESS(result)) {
					// The mode is read only when the result is a success, so a failed read leaves
					// the spinner as it was.
					long standMode = intent.getLongExtra(ScannerSettingsApplication.EXTRA_STANDMODE, STAND_CONFIG_NOT_SUPPORTED);
					// The adapter is built only once, on the first successful read, and later
					// reads just move the selection.
					if (_standModeValues == null) {
						String[] modes = getResources().getStringArray(R.array.scannersettings_stand_modes);
						// The last entry of the stand mode names is left out of the spinner: a
						// six-entry array gives five items at positions 0 to 4.
						int count = modes.length - 1;
						String[] finalModes = new String[count];
						for (int i = 0; i < count; i++) {
							finalModes[i] = modes[i];
						}
						_standModeValues = new ArrayAdapter<>(_context, android.R.layout.simple_spinner_item, finalModes);
						_standModeValues.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						_standMode.setAdapter(_standModeValues);
					}
					// The device's stand mode value is used directly as the spinner position and
					// as the description index, so both arrays must follow the device's numbering.
					// A scanner without stand modes has no spinner item: the spinner stays disabled.
					if (standMode != STAND_CONFIG_NOT_SUPPORTED) {
						_standMode.setSelection((int)standMode);
						_standMode.setEnabled(true);
						_originalStandMode = standMode;
					}
					String descriptions[]=_context.getResources().getStringArray(R.array.scannersettings_stand_mode_descriptions);
					_standModeDescription.setText(descriptions[(int)standMode]);
				}
			} else if (intent.getAction().equalsIgnoreCase(ScannerSettingsApplication.SET_STANDMODE_COMPLETE)) {
				long result = intent.getLongExtra(ScannerSettingsApplication.EXTRA_RESULT, 0);
				// On failure the spinner goes back to the last confirmed mode. That position
				// equals _originalStandMode, so the selection listener sends no new set.
				if (!SktScanErrors.SKTSUCCESS(result)) {
					// set the original value
					_standMode.setSelection((int)_originalStandMode);
				} else {
					// On success the spinner position becomes the confirmed mode and its
					// description is shown.
					_originalStandMode = _standMode.getSelectedItemPosition();
					String descriptions[]=_context.getResources().getStringArray(R.array.scannersettings_stand_mode_descriptions);
					_standModeDescription.setText(descriptions[(int)_originalStandMode]);
				}
			} else if (intent.getAction().equalsIgnoreCase(ScannerSettingsApplication.SET_FRIENDLYNAME_COMPLETE)) {

				long result = intent.getLongExtra(ScannerSettingsApplication.EXTRA_RESULT, 0);
				// A failed rename puts back the confirmed name and shows the numeric result in a
				// toast.
				if (!SktScanErrors.SKTSUCCESS(result)) {
					// set the original value
					_scannerName.setText(_originalName);

					String message = "Unable to change the scanner name (" + result + ")";
					Toast.makeText(context, message, Toast.LENGTH_LONG).show();
				} else {
					// Success keeps the name already written to the button by the dialog's OK
					// handler.
					_originalName = _scannerName.getText().toString();
				}
			} else if (intent.getAction().equalsIgnoreCase(ScannerSettingsApplication.GET_HEALTH_COMPLETE)) {
                String healthResult;
                // A missing extra counts as bad health.
                boolean good = intent.getBooleanExtra(ScannerSettingsApplication.EXTRA_HEALTH_GOOD,false);
                String message = _context.getString(R.string.scannersettings_healthlabel);
				if (good) {
                    healthResult = _context.getString(R.string.scannersettings_goodHealth);
				} else {
                    healthResult = _context.getString(R.string.scannersettings_badHealth);
					_healthMoreInfo.setVisibility(TextView.VISIBLE);
                    int array[] = intent.getIntArrayExtra(ScannerSettingsApplication.EXTRA_HEALTH_VALUE);
					// Each value becomes zero-padded hex of at least four digits, joined by " 0x":
					// the values 0x1a and 0x2b3c give "0x001a 0x2b3c". Negative values come out as
					// eight digits from Integer.toHexString.
					_healthValue = "0x";
					int size = array.length;
					for (int ix = 0; ix < size; ix++) {
						String part = Integer.toHexString(array[ix]);
						while (part.length() < 4)
						{
							part = "0" + part;
						}
						_healthValue = _healthValue + part;
						if ((ix + 1) < size) {
							_healthValue = _healthValue + " 0x";
						}
					}
				}
                _health.setText(message + healthResult);
                _health.setVisibility(TextView.VISIBLE);
			} else if (intent.getAction().equalsIgnoreCase(ScannerSettingsApplication.NOTIFY_SCANNER_REMOVAL)) {
                // Losing the scanner closes this screen.
                finish();
            }
		}
	};

	private View.OnClickListener _onScannerNameClick = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			showDialog(CHANGE_SCANNER_NAME_DLG);
		}
	};

	private View.OnClickListener _onHealthMoreInfo = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			showDialog(HEALTH_MORE_INFO_DLG);
		}
	};

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The application context outlives this activity, and the adapter keeps a reference to it.
		_context = getApplicationContext();
		_originalStandMode = -1;

		setContentView(R.layout.scannersettings_connectedscanner);
		setTitle(R.string.scannersettings_connected_scanner);

		// One receiver is registered under nine filters, one action each, and its onReceive sorts
		// them by action.
		IntentFilter arrivalFilter = new IntentFilter(ScannerSettingsApplication.NOTIFY_SCANNER_ARRIVAL);
		registerReceiver(_newItemsReceiver, arrivalFilter);

		IntentFilter removalFilter = new IntentFilter(ScannerSettingsApplication.NOTIFY_SCANNER_REMOVAL);
		registerReceiver(_newItemsReceiver, removalFilter);

		IntentFilter versionFilter = new IntentFilter(ScannerSettingsApplication.GET_SCANNER_VERSION_COMPLETE);
		registerReceiver(_newItemsReceiver, versionFilter);

		IntentFilter batteryFilter = new IntentFilter(ScannerSettingsApplication.GET_BATTERYLEVEL_COMPLETE);
		registerReceiver(_newItemsReceiver, batteryFilter);

		IntentFilter getStandModeFilter = new IntentFilter(ScannerSettingsApplication.GET_STANDMODE_COMPLETE);
		registerReceiver(_newItemsReceiver, getStandModeFilter);

		IntentFilter setStandModeFilter = new IntentFilter(ScannerSettingsApplication.SET_STANDMODE_COMPLETE);
		registerReceiver(_newItemsReceiver, setStandModeFilter);

		IntentFilter getFriendlyNameFilter = new IntentFilter(ScannerSettingsApplication.GET_FRIENDLYNAME_COMPLETE);
		registerReceiver(_newItemsReceiver, getFriendlyNameFilter);

		IntentFilter setFriendlyNameFilter = new IntentFilter(ScannerSettingsApplication.SET_FRIENDLYNAME_COMPLETE);
		registerReceiver(_newItemsReceiver, setFriendlyNameFilter);

        IntentFilter healthFilter = new IntentFilter(ScannerSettingsApplication.GET_HEALTH_COMPLETE);
        registerReceiver(_newItemsReceiver, healthFilter);

		_scannerName = (Button)findViewById(R.id.scannerName);
		_scannerName.setOnClickListener(_onScannerNameClick);

		_type = (TextView)findViewById(R.id.type);

		_firmware = (TextView)findViewById(R.id.firmwareversion);
		_batteryField = (TextView)findViewById(R.id.batteryfield);
		_standModeDescription = (TextView)findViewById(R.id.textViewStandModeDescription);

        _health = (TextView)findViewById(R.id.textViewHealth);
        _health.setVisibility(TextView.INVISIBLE);

        _healthMoreInfo = (Button)findViewById(R.id.button_health_more_info);
        _healthMoreInfo.setVisibility(Button.INVISIBLE);
        _healthMoreInfo.setOnClickListener(_onHealthMoreInfo);

		final ScannerSettingsApplication thisApp = ScannerSettingsApplication.getInstance();
		// Matched by decreaseViewCount in onDestroy.
		thisApp.increaseViewCount();
		DeviceInfo device = thisApp.getCurrentDevice();
		// Without a current device, a name and type passed in the intent extras fill the screen;
		// the type falls back to the unknown Bluetooth type.
		if ((device == null) && (getIntent().hasExtra(ScannerSettingsApplication.EXTRA_DEVICENAME)) && (getIntent().hasExtra(ScannerSettingsApplication.EXTRA_DEVICETYPE))) {
			String deviceName = getIntent().getStringExtra(ScannerSettingsApplication.EXTRA_DEVICENAME);
			long type = getIntent().getLongExtra(ScannerSettingsApplication.EXTRA_DEVICETYPE, SktScanDeviceType.kSktScanDeviceTypeBtUnknown);
			device = new DeviceInfo(deviceName, null, type);
		}
		updateDevice(device);

		_standMode = (Spinner)findViewById(R.id.scannersettings_spinner_stand_mode);
		_standMode.setSelection(4);
		// The spinner stays disabled until a read reports a supported stand mode.
		_standMode.setEnabled(false);
		if (_standMode != null) {
			_standMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
												 {
													 @Override
													 public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
														 // Selections before the first stand mode read,
														 // and of the scanner's own value, are ignored.
														 if (_originalStandMode != -1 && pos != _originalStandMode) {
															 thisApp.setStandMode(pos);
														 }
													 }

													 @Override
													 public void onNothingSelected(AdapterView<?> arg0) {
													 }
												 }
			);
		}
		// Only a scanner the application already knows is queried here; otherwise the arrival
		// broadcast triggers the query.
		if (ScannerSettingsApplication.getInstance().getCurrentDevice() != null) {
			queryProperties();
		}
	}

    /**
     * Sends three requests to the application. Each result arrives later as its own broadcast, so
     * the order of the returned values is not fixed.
     */
    private void queryProperties()
    {
        ScannerSettingsApplication thisApp = ScannerSettingsApplication.getInstance();
        thisApp.getScannerVersion();
        thisApp.getBatteryLevel();
        thisApp.getStandMode();
    }

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// One call removes the receiver from all the filters it was registered with in onCreate.
		unregisterReceiver(_newItemsReceiver);

		// clear the spinner
		_standModeValues = null;

		ScannerSettingsApplication.getInstance().decreaseViewCount();
	}

	/**
	 * With showDialog, the activity calls this only the first time each id is shown and reuses
	 * that dialog afterwards. So the name field and the health text hold their values from the
	 * first showing.
	 */
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch(id) {
		case CHANGE_SCANNER_NAME_DLG:
			LayoutInflater factory = LayoutInflater.from(this);
			final View textEntryView = factory.inflate(R.layout.change_scanner_name, null);
			EditText name = (EditText)textEntryView.findViewById(R.id.EditScannerName);
			name.setText(_scannerName.getText());
			dialog = new AlertDialog.Builder(this)
				.setTitle("New Scanner Name")
				.setView(textEntryView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							EditText name = (EditText)textEntryView.findViewById(R.id.EditScannerName);
							if (name != null) {
								// The button shows the new name at once; the receiver restores
								// _originalName if the scanner rejects it.
								_scannerName.setText(name.getText());
								String newScannerName = _scannerName.getText().toString();
								ScannerSettingsApplication.getInstance().setFriendlyName(newScannerName);
							}
						} 
					} 
				)
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							/* User clicked cancel, nothing to do here */
						} 
					} 
				)
				.create();
			break;

            case HEALTH_MORE_INFO_DLG:
                LayoutInflater factoryMoreInfo = LayoutInflater.from(this);
                final View HealthMoreInfoView = factoryMoreInfo.inflate(R.layout.health_more_info, null);
                TextView moreData = (TextView)HealthMoreInfoView.findViewById(R.id.textViewMoreInfoData);
                // Shows the text built by the last bad health result.
                moreData.setText(_healthValue);
                dialog = new AlertDialog.Builder(this)
                        .setTitle("Health more details")
                        .setView(HealthMoreInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        //nothing to do
                                    }
                                }
                        ).create();
                break;

		default:
            // Ids other than the two above are left to the base class.
            dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.connecttedscanner_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
        boolean handled = true;
		// The scan window item returns the base class result; the configuration and symbology
		// items report the selection as handled themselves.
		if(item.getItemId() == R.id.test) {
			Intent scanWindowIntent = new Intent(this, ScanWindowActivity.class);
			startActivity(scanWindowIntent);
			handled = super.onOptionsItemSelected(item);
		} else if (item.getItemId() == R.id.configuration) {
            Intent configurationIntent = new Intent(this, ConfigurationActivity.class);
            startActivity(configurationIntent);
        } else if (item.getItemId() == R.id.symbologies) {
            Intent symbologyIntent = new Intent(this, SymbologyActivity.class);
            startActivity(symbologyIntent);
        } else {
            handled = super.onOptionsItemSelected(item);
        }
		return handled;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// put your Flurry API Key
		if (getSharedPreferences("ScannerSettingsPreferences", Context.MODE_PRIVATE).getInt("ImproveApp", 0) != 1) {
			FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// The session is ended on every stop, whether or not onStart started one.
		FlurryAgent.onEndSession(this);
	}

}
