/*
 * Edits two settings of the connected scanner through ScannerSettingsApplication: the suffix
 * character and the decode action bit mask. onCreate registers newItemsReceiver and then requests
 * the suffix, the rumble capability and the decode action. The replies arrive as broadcasts that
 * set the widgets and dismiss the loading dialog. User changes go out through setSuffix and
 * setDecodeAction. Each SET_*_COMPLETE reply then either commits the sent value into
 * _originalSuffix or _originalDecodeAction, or restores the widgets from that field. A
 * scanner-removal broadcast closes the screen.
 */
package com.belvomex.scannersettings;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.belvomex.scanapi.SktScanErrors;

public class ConfigurationActivity extends AppCompatActivity implements RadioGroup.OnCheckedChangeListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener
{
	////////////////////////////
	// DECODE ACTION LIST
	////////////////////////////

	private ListView _lv;
	/**
	 * This adapter is replaced with a shorter array when rumble is unsupported. Its getCount
	 * decides whether list item 2 and bit 4 are read or written.
	 */
	private ArrayAdapter<String> _adapter;	

	private AdapterView.OnItemClickListener _onItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The mask is rebuilt from zero on every click: item 0 gives bit 1, item 1 gives bit
			// 2, and item 2 gives bit 4. With items 0 and 2 checked, the mask is 1|4 = 5.
			_decodeAction = 0;
			if (_lv.isItemChecked(0)) {
				_decodeAction |= 1;
			} else {
				_decodeAction &= ~1;
			}

			if (_lv.isItemChecked(1)) {
				_decodeAction |= 2;
			} else {
				_decodeAction &= ~2;
			}

			if (_adapter.getCount() > 2) {
				// RUMBLING OPTION
				if (_lv.isItemChecked(2)) {
					_decodeAction |= 4;
				} else {
					_decodeAction &= ~4;
				}
			}

			// The whole mask is sent. SET_DECODEACTION_COMPLETE later either confirms it or
			// redraws the checks from _originalDecodeAction.
			ScannerSettingsApplication.getInstance().setDecodeAction(
					_decodeAction);
		}
	};
		

	/**
	 * _originalDecodeAction holds the last mask the device reported or accepted. _decodeAction
	 * holds the last mask sent.
	 */
	private char _originalDecodeAction = 0;
	private char _decodeAction = 0;
	/**
	 * Turns a mask back into list checks, the reverse of the click handler. For example, action 3
	 * checks items 0 and 1, and leaves item 2 unchecked when that item exists.
	 */
	private void updateDecodeAction(char action) {
		if ((action & 1) == 1) {
			_lv.setItemChecked(0, true);
		} else {
			_lv.setItemChecked(0, false);
		}
		if ((action & 2) == 2) {
			_lv.setItemChecked(1, true);
		} else {
			_lv.setItemChecked(1, false);
		}
		
		if (_adapter.getCount() > 2) {
			// RUMBLING OPTION
			if ((action & 4) == 4) {
				_lv.setItemChecked(2, true);
			} else {
				_lv.setItemChecked(2, false);
			}
		}
	}
	

	////////////////////////////
	// SUFFIX SETTINGS
	////////////////////////////

	private CheckBox _enableSuffix;
	private RadioGroup _radiogroup;
	private Spinner _selectedchars;
	/**
	 * _originalSuffix is the last suffix the device reported or accepted, and _suffix is the last
	 * one sent. An empty string means no suffix.
	 */
	private String _originalSuffix = "";
	private String _suffix = "";
	
	////////////////////////////
	// DIALOG
	////////////////////////////
	
	private ProgressDialog _dialog;
	
	
	////////////////////////////
	// BROADCAST RECEIVER
	//   Activity related 
	//      asynchronous events
	////////////////////////////
	
	private final BroadcastReceiver newItemsReceiver = new BroadcastReceiver() {
		@Override 
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equalsIgnoreCase(ScannerSettingsApplication.GET_SUFFIX_COMPLETE))
			{
				_originalSuffix = intent.getStringExtra(ScannerSettingsApplication.EXTRA_SUFFIX); 
				
				if (_originalSuffix.length() > 0)
				{
					// setChecked fires this activity's CompoundButton listener, which sends a
					// suffix based on the radio button checked at that moment.
					_enableSuffix.setChecked(true);
					
					//Verify if the suffix is carriage return
					if (_originalSuffix.equalsIgnoreCase("\r"))
					{
						_radiogroup.check(R.id.suffixreturn);
					}
					else if (_originalSuffix.equalsIgnoreCase("\t"))
					{
						_radiogroup.check(R.id.suffixtab);						
					}
					else
					{
						_radiogroup.check(R.id.suffixselectedchar);
						// the ascii value selects the matching character entry
						int asciiValue = _originalSuffix.charAt(0); 
						_selectedchars.setEnabled(true);
						// Subtracting one undoes the +1 applied when a spinner position becomes a
						// character. A suffix with code 65 selects position 64.
						_selectedchars.setSelection(asciiValue-1);
					}					
				}
				else
				{ 
					_enableSuffix.setChecked(false);
					// With no suffix, every radio button is disabled until the enable box is
					// ticked.
					for (int i = 0; i < _radiogroup.getChildCount(); i++) {
						RadioButton radio = (RadioButton)_radiogroup.getChildAt(i);
						radio.setEnabled(false); 
					}
					
				}
			}

			
			if (intent.getAction().equalsIgnoreCase(ScannerSettingsApplication.SET_SUFFIX_COMPLETE))
			{
				long result = intent.getLongExtra(ScannerSettingsApplication.EXTRA_RESULT, 0);
				if (!SktScanErrors.SKTSUCCESS(result))
				{
					// A rejected change restores the widgets from _originalSuffix in the same way
					// as the GET reply, then shows the error code.
					if (_originalSuffix.length() > 0)
					{
						_enableSuffix.setChecked(true);
						
						//Verify if the suffix is carriage return
						if (_originalSuffix.equalsIgnoreCase("\r"))
						{
							_radiogroup.check(R.id.suffixreturn);
						}
						else if (_originalSuffix.equalsIgnoreCase("\t"))
						{
							_radiogroup.check(R.id.suffixtab);						
						}
						else
						{
							_radiogroup.check(R.id.suffixselectedchar);
							// the ascii value selects the matching character entry
							int asciiValue = _originalSuffix.charAt(0); 
							_selectedchars.setEnabled(true);
							_selectedchars.setSelection(asciiValue-1);
						}						
					}
					else
					{
						_enableSuffix.setChecked(false);
						for (int i = 0; i < _radiogroup.getChildCount(); i++) {
							RadioButton radio = (RadioButton)_radiogroup.getChildAt(i);
							radio.setEnabled(false); 
						}
					}
					
					String text = "Unable to change the device suffix. (" + result + ")";
					Toast.makeText(context, text, Toast.LENGTH_LONG).show();
				}
				else {
					// Only a successful reply moves the sent suffix into _originalSuffix.
					_originalSuffix = _suffix;
				}
			}
			

			if (intent.getAction().equalsIgnoreCase(ScannerSettingsApplication.GET_DECODEACTION_COMPLETE))
			{
				long result = intent.getLongExtra(ScannerSettingsApplication.EXTRA_RESULT, 0);
				if (SktScanErrors.SKTSUCCESS(result))
				{
					// When the extra is missing, the value falls back to 7, which sets all three
					// bits.
					_originalDecodeAction = intent.getCharExtra(ScannerSettingsApplication.EXTRA_DECODEACTION, (char)7);
					updateDecodeAction(_originalDecodeAction);
				}
				else if (result == -15L)
				{
					_lv.setItemChecked(0, true);
					_lv.setEnabled(false);					
				}
				else
				{
					String text = "Unable to retrieve the device decode action. (" + result + ")";
					Toast.makeText(context, text, Toast.LENGTH_LONG).show();
				}
				// The loading dialog closes on every decode-action reply, whether it succeeded or
				// failed.
				_dialog.dismiss();
			}
			

			if (intent.getAction().equalsIgnoreCase(ScannerSettingsApplication.GET_RUMBLECAPABILITY_COMPLETE))
			{
				boolean bIsRumbleSupported = intent.getBooleanExtra(ScannerSettingsApplication.EXTRA_RUMBLE, false);
				if (!bIsRumbleSupported)
				{
					// The list is rebuilt from scannersettings_decodeactions1. From then on, the
					// getCount() > 2 checks decide whether bit 4 is still handled.
					_adapter = new ArrayAdapter<String>(ConfigurationActivity.this, android.R.layout.simple_list_item_multiple_choice, getResources().getStringArray(R.array.scannersettings_decodeactions1));
					_lv.setAdapter(_adapter);
					_lv.invalidateViews();
				}
			}			

			if (intent.getAction().equalsIgnoreCase(ScannerSettingsApplication.SET_DECODEACTION_COMPLETE))
			{
				long result = intent.getLongExtra(ScannerSettingsApplication.EXTRA_RESULT, 0);
				if (SktScanErrors.SKTSUCCESS(result))
				{
					_originalDecodeAction = _decodeAction;
				}
				else 
				{
					String text = "Unable to change the device decode action. (" + result + ")";
					Toast.makeText(context, text, Toast.LENGTH_LONG).show();
				}
				// The list is always redrawn from the confirmed mask, so a rejected change drops
				// the user's new checks.
				updateDecodeAction(_originalDecodeAction);				
			}
			
			if (intent.getAction().equalsIgnoreCase(ScannerSettingsApplication.NOTIFY_SCANNER_REMOVAL))
			{
				// Once the scanner is removed, nothing on this screen can be applied, so the
				// activity ends.
				finish();
			}			
		}
	};
	
	
	////////////////////////////
	// ACTIVITY
	////////////////////////////
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Without a current device the activity finishes before any layout, receiver or dialog is
		// set up, so _dialog stays null.
		DeviceInfo di = ScannerSettingsApplication.getInstance().getCurrentDevice();
		if (di == null)
		{
			Debug.MSG(Debug.kLevelWarning, "No device connected. Quitting.");
			finish();
			return;
		}
			
		setContentView(R.layout.configuration);
		setTitle(R.string.scannersettings_configuration);

		// One receiver is registered under six action filters, and one unregisterReceiver call in
		// onDestroy removes them all.
		IntentFilter intentFilter = new IntentFilter(ScannerSettingsApplication.GET_SUFFIX_COMPLETE);
		registerReceiver(newItemsReceiver, intentFilter);
		intentFilter = new IntentFilter(ScannerSettingsApplication.SET_SUFFIX_COMPLETE);
		registerReceiver(newItemsReceiver, intentFilter);
		intentFilter = new IntentFilter(ScannerSettingsApplication.GET_DECODEACTION_COMPLETE);
		registerReceiver(newItemsReceiver, intentFilter);
		intentFilter = new IntentFilter(ScannerSettingsApplication.SET_DECODEACTION_COMPLETE);
		registerReceiver(newItemsReceiver, intentFilter);		
		intentFilter = new IntentFilter(ScannerSettingsApplication.GET_RUMBLECAPABILITY_COMPLETE);
		registerReceiver(newItemsReceiver, intentFilter);
		intentFilter = new IntentFilter(ScannerSettingsApplication.NOTIFY_SCANNER_REMOVAL);
		registerReceiver(newItemsReceiver, intentFilter);
		
		
		
		// SET UP THE DECODE ACTION LIST

		_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, getResources().getStringArray(R.array.scannersettings_decodeactions));
		_lv = (ListView)findViewById(R.id.ListView01);
		_lv.setAdapter(_adapter);
		_lv.setItemsCanFocus(false);
		// In multiple-choice mode each row keeps its own checked state, and the mask code reads
		// that state through isItemChecked.
		_lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		_lv.setOnItemClickListener(_onItemClick);

		// SET UP THE SELECT SUFFIX LIST

		
		_enableSuffix = (CheckBox)findViewById(R.id.check1);
		_enableSuffix.setOnCheckedChangeListener(this);
		
		_radiogroup = (RadioGroup)findViewById(R.id.suffix);
		_radiogroup.setOnCheckedChangeListener(this);
		
		_selectedchars = (Spinner)findViewById(R.id.chars);
		ArrayAdapter<String> charsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.scannersettings_ascii_chars));
		charsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		_selectedchars.setAdapter(charsAdapter);
		_selectedchars.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// the disabled list's own first selection is not the user's choice
				if (!_selectedchars.isEnabled()) {
					return;
				}
				// Position p becomes the character with code p+1, so position 0 sends code 1.
				char value = (char)(position + 1);
				_suffix = String.valueOf(value);
				ScannerSettingsApplication.getInstance().setSuffix(_suffix);
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
				Toast.makeText(ConfigurationActivity.this, "Character: unselected", Toast.LENGTH_SHORT).show();
			}
		});
		// The spinner starts disabled. It is enabled only when the selected-character radio is in
		// use, and the listener above checks that state.
		_selectedchars.setEnabled(false);
		
		ScannerSettingsApplication thisApp = ScannerSettingsApplication.getInstance();
		thisApp.increaseViewCount();
		// The three requests answer asynchronously through newItemsReceiver, which is already
		// registered above.
		thisApp.getSuffix();
		thisApp.getRumbleCapability();
		thisApp.getDecodeAction();
		
		// Only the decode-action reply or onDestroy closes this dialog; the user may also cancel
		// it.
		_dialog = ProgressDialog.show(ConfigurationActivity.this, "", "Loading. Please wait...", true);
		_dialog.setCancelable(true);
	}
		
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		if (_dialog == null)
		{
			// onCreate quit for lack of a device: nothing was registered
			return;
		}
		_dialog.dismiss();
		unregisterReceiver(newItemsReceiver);
		ScannerSettingsApplication.getInstance().decreaseViewCount();
	}

	////////////////////////////
	// RadioGroup Change listener
	////////////////////////////

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId)
	{
		int selectedId = group.getCheckedRadioButtonId();
		// reset the suffix before applying the new selection
		_suffix = "";
		if (selectedId == R.id.suffixselectedchar) {
			_selectedchars.setEnabled(true);
			// The character comes from the spinner's current position plus one, the same mapping
			// the spinner listener uses.
			_suffix = String.valueOf((char)(_selectedchars.getSelectedItemPosition()+1));
			ScannerSettingsApplication.getInstance().setSuffix(_suffix);
		} else if (selectedId == R.id.suffixreturn) {
			_suffix = "\r";
			_selectedchars.setEnabled(false);
			ScannerSettingsApplication.getInstance().setSuffix(_suffix);
		} else if (selectedId == R.id.suffixtab) {
			_suffix = "\t";
			_selectedchars.setEnabled(false);
			ScannerSettingsApplication.getInstance().setSuffix(_suffix);
		}
	}
	
	////////////////////////////
	// CompoundButton.OnCheckedChangeListener for Enable Suffix button
	////////////////////////////
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{

		if (isChecked)
		{
			// Ticking the box re-enables every radio button and resends the suffix for the checked
			// button. Any other id, including no checked button, sends a tab.
			for (int i = 0; i < _radiogroup.getChildCount(); i++) {
				RadioButton radio = (RadioButton)_radiogroup.getChildAt(i);
				radio.setEnabled(true); 
			}
			
			if (_radiogroup.getCheckedRadioButtonId() == R.id.suffixselectedchar)
			{
				_selectedchars.setEnabled(true);
				_suffix = String.valueOf((char)(_selectedchars.getSelectedItemPosition()+1));
				ScannerSettingsApplication.getInstance().setSuffix(_suffix);
			}
			else if (_radiogroup.getCheckedRadioButtonId() == R.id.suffixreturn)
			{
				_suffix = "\r";
				ScannerSettingsApplication.getInstance().setSuffix(_suffix);
			}
			else
			{
				_suffix = "\t";
				ScannerSettingsApplication.getInstance().setSuffix(_suffix);
			}
		}	
		else
		{ 
			for (int i = 0; i < _radiogroup.getChildCount(); i++) {
				RadioButton radio = (RadioButton)_radiogroup.getChildAt(i);
				radio.setEnabled(false); 
			}

			// Unticking sends an empty suffix and disables the radios and the spinner until the
			// box is ticked again.
			_selectedchars.setEnabled(false);
			_suffix = "";
			ScannerSettingsApplication.getInstance().setSuffix(_suffix);
		}
		
	}

	
	@Override
	public void onClick(View v)
	{
		
	}

	
	@Override
	protected void onStart() {
		super.onStart();		
		// A Flurry session opens only when the saved "ImproveApp" choice is not 1.
		if (getSharedPreferences("ScannerSettingsPreferences", Context.MODE_PRIVATE).getInt("ImproveApp", 0) != 1) {
			FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

}
