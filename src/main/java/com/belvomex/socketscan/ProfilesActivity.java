/*
 * Shows the data-editing profiles in a spinner, along with the trigger and operation settings of
 * the selected profile. It talks to a service only through broadcasts. onResume asks for the
 * profile list, and the receiver fills the spinner from the semicolon-separated reply. Choosing a
 * spinner item asks for that profile's trigger parameters and operations, and their *_COMPLETE
 * replies fill the fields and text views. Each request raises a pending count in
 * ProgressDialogAutoClear with addProgress, and each *_COMPLETE reply lowers it with
 * removeProgress, so the two must stay matched. Adding or deleting a profile resends the whole
 * list with SET_PROFILES, and its completion triggers a fresh read of the list.
 */
package com.belvomex.socketscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class ProfilesActivity extends Activity {

	private Spinner _profiles;
	/**
	 * Built in code rather than from the layout, and reused by every add-profile dialog. After a
	 * reload, the receiver compares its text with each returned name to choose which row to
	 * select.
	 */
	protected EditText _newProfileNameEditText;	
	ArrayAdapter<String> _adapter;
	protected String _profileToDelete;
	private Context _thisContext;
	/**
	 * Set while a warning dialog exists and cleared by that dialog's OK button, so a second
	 * warning cannot build another dialog on top.
	 */
	private boolean _warningDialogAlreadyDisplayed;
	private String _displayMessage;
	private static final int WARNING_MESSAGE_ID = 1;	
	/**
	 * Comes from the launching intent. It is forwarded to both editor activities, and a profile
	 * whose name matches it, ignoring case, cannot be deleted.
	 */
	private String _currentProfile;
	/**
	 * This field and the five below hold the trigger parameters of the selected profile. Replies
	 * fill them one at a time, and the summary is only rebuilt when the contains reply arrives.
	 */
	private String _symbologies;
	private String _minLength;
	private String _maxLength;
	private String _startsBy;
	private String _endsWith;
	private String _contains;
	private String _operations;
	private TextView _triggervalue;
	private TextView _operationvalue;
	private ProgressDialogAutoClear _progressDialog;
	Button _editTrigger;
	Button _editOperation;
	/**
	 * Row to reselect after the list reloads. It is updated when a returned name matches the
	 * new-profile text and when an editor is opened; otherwise it keeps its last value.
	 */
	private int _selProfileIndex = 0;

	/**
	 * Turns a missing extra into "", so a trigger field filled through this helper is empty rather
	 * than null when the service leaves the value out.
	 */
	protected String getStringExtra(Intent intent, String extra) {
		String result = intent.getStringExtra(extra);
		if (result == null)
			result = "";
		return result;
	}

	/**
	 * One receiver handles every registered action and picks a branch by a case-insensitive
	 * comparison of the action name.
	 */
	private BroadcastReceiver _receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equalsIgnoreCase(
					SocketScanAndroid.ACTION_DISPLAY_MESSAGE)) {
				_displayMessage = intent
						.getStringExtra(SocketScanAndroid.EXTRA_MESSAGE);
				// Managed dialog: onCreateDialog reads _displayMessage when it builds the warning.
				showDialog(WARNING_MESSAGE_ID);
			} else if (intent.getAction().equalsIgnoreCase(
					SocketScanAndroid.GET_PROFILES_COMPLETE)) {
				boolean isEnabled = false;
				String strProfiles = intent
						.getStringExtra(SocketScanAndroid.EXTRA_PROFILES);
				// A missing or empty list leaves the old adapter in place but disables the
				// spinner.
				if (strProfiles != null && strProfiles.length() > 0) {
					isEnabled = true;
					String newProfileName = _newProfileNameEditText.getText()
							.toString();
					// For example, "A;B;C" gives three rows, and if the edit text holds "B",
					// _selProfileIndex becomes 1. A name containing ';' comes back as two rows.
					String strProfileItems[] = strProfiles.split(";");
					ArrayList<String> items = new ArrayList<String>();
					for (int i = 0; i < strProfileItems.length; i++) {
						if (newProfileName.contentEquals(strProfileItems[i])) {
							_selProfileIndex = i;
						}

						items.add(strProfileItems[i]);
					}
					_adapter = new ArrayAdapter<String>(
							ProfilesActivity.this,
							android.R.layout.simple_spinner_item, items);
					_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					_profiles.setAdapter(_adapter);
					// The stored index can point past a shorter list after a delete, so it is only
					// applied when it is in range.
					if (_selProfileIndex < strProfileItems.length)
						_profiles.setSelection(_selProfileIndex, true);
				}
				_profiles.setEnabled(isEnabled);
				_progressDialog.removeProgress();
			} else if (intent.getAction().equalsIgnoreCase(
					SocketScanAndroid.GET_SYMBOLOGIES_COMPLETE)) {
				// The five replies before contains only store their value. The summary is built in
				// the contains branch, so it uses whatever the earlier replies had stored by then.
				_symbologies = getStringExtra(intent,
						SocketScanAndroid.EXTRA_SYMBOLOGIES);
				_progressDialog.removeProgress();
			} else if (intent.getAction().equalsIgnoreCase(
					SocketScanAndroid.GET_MINLENGTH_COMPLETE)) {
				_minLength = getStringExtra(intent,
						SocketScanAndroid.EXTRA_MINLENGTH);
				_progressDialog.removeProgress();
			} else if (intent.getAction().equalsIgnoreCase(
					SocketScanAndroid.GET_MAXLENGTH_COMPLETE)) {
				_maxLength = getStringExtra(intent,
						SocketScanAndroid.EXTRA_MAXLENGTH);
				_progressDialog.removeProgress();
			} else if (intent.getAction().equalsIgnoreCase(
					SocketScanAndroid.GET_STARTSWITH_COMPLETE)) {
				_startsBy = getStringExtra(intent,
						SocketScanAndroid.EXTRA_STARTSWITH);
				
				_progressDialog.removeProgress();
			} else if (intent.getAction().equalsIgnoreCase(
					SocketScanAndroid.GET_ENDSWITH_COMPLETE)) {
				_endsWith = getStringExtra(intent,
						SocketScanAndroid.EXTRA_ENDSWITH);
				_progressDialog.removeProgress();
			} else if (intent.getAction().equalsIgnoreCase(
					SocketScanAndroid.GET_CONTAINS_COMPLETE)) {
				_contains = getStringExtra(intent,
						SocketScanAndroid.EXTRA_CONTAINS);
				// Example: symbologies "EAN13", minimum length "8", everything else empty gives
				// EAN13 + min-length text + "8" + any-content text. With every field empty it
				// gives any-symbology + any-size + any-content.
				String strTriggerValue = "";

				if (_symbologies != null && _symbologies.length() > 0) {
					strTriggerValue += _symbologies;
				} else {
					strTriggerValue += context.getString(R.string.any_symbology);
				}

				if (_minLength != null && _minLength.length() > 0) {
					strTriggerValue += context.getString(R.string._min_length_is_)
							+ _minLength;
				}

				if (_maxLength != null && _maxLength.length() > 0) {
					strTriggerValue += context.getString(R.string._max_length_is_)
							+ _maxLength;
				}

				// The any-size wording is added only when neither length bound is set; one bound
				// alone suppresses it.
				if ((_minLength == null || _minLength.length() == 0)
						&& (_maxLength == null || _maxLength.length() == 0)) {
					strTriggerValue += context.getString(R.string._any_size);
				}

				if (_startsBy != null && _startsBy.length() > 0) {
					strTriggerValue += context.getString(R.string._starts_by_)
							+ _startsBy;
				}

				if (_endsWith != null && _endsWith.length() > 0) {
					strTriggerValue += context.getString(R.string._ends_with_)
							+ _endsWith;
				}

				if (_contains != null && _contains.length() > 0) {
					strTriggerValue += context.getString(R.string._contains_)
							+ _contains;
				}

				if ((_startsBy == null || _startsBy.length() == 0)
						&& (_endsWith == null || _endsWith.length() == 0)
						&& (_contains == null || _contains.length() == 0)) {
					strTriggerValue += context.getString(R.string._any_content);
				}

				_triggervalue.setText(strTriggerValue);
				// Trigger editing stays disabled until a summary has been built for the selected
				// profile.
				_editTrigger.setEnabled(true);
				_progressDialog.removeProgress();
			} else if (intent.getAction().equalsIgnoreCase(
					SocketScanAndroid.GET_OPERATIONS_COMPLETE)) {
				_operations = intent
						.getStringExtra(SocketScanAndroid.EXTRA_OPERATIONS);
				_operationvalue.setText(_operations);
				_editOperation.setEnabled(true);
				_progressDialog.removeProgress();
			} else if (intent.getAction().equalsIgnoreCase(
					SocketScanAndroid.SET_PROFILES_COMPLETE)) {

				// The SET reply's count is removed before the follow-up GET adds its own, keeping
				// the pending count balanced. The list is then read back, so the spinner shows
				// what the service stored.
				_progressDialog.removeProgress();

				// start the read all parameters
				Intent getProfile = new Intent(SocketScanAndroid.GET_PROFILES);
				sendBroadcast(getProfile);
				_progressDialog.addProgress();
				_progressDialog.display(getString(R.string.please_wait),
						getString(R.string.reading_the_configuration_));
			}
		}
	};

	/**
	 * Confirms deletion. Only the positive button acts: it removes the spinner's current item from
	 * the adapter and sends the remaining list to the service.
	 */
	protected DialogInterface.OnClickListener _onAlertDialogListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				if (_adapter != null) {
					_adapter.remove(_profiles.getSelectedItem().toString());
					String strProfiles = getProfileNames();

					// When no profiles are left, the details are cleared and the controls
					// disabled, since nothing can be selected.
					if (strProfiles.length() == 0) {
						_triggervalue.setText("");
						_editTrigger.setEnabled(false);
						_profiles.setEnabled(false);
						_editOperation.setEnabled(false);
						_operationvalue.setText("");
					}

					// send intent to SocketScanAndroid service
					Intent intentsent = new Intent(
							SocketScanAndroid.SET_PROFILES);
					intentsent.putExtra(SocketScanAndroid.EXTRA_PROFILES,
							strProfiles);
					sendBroadcast(intentsent);
					_progressDialog.addProgress();
					_progressDialog.display(getString(R.string.please_wait),
							getString(R.string.writing_data_editing_profiles));
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Joins the adapter rows with ';', the reverse of the split in the receiver. For example, [A,
	 * B, C] gives "A;B;C", and a null or empty adapter gives "".
	 */
	protected String getProfileNames() {
		String strProfiles = "";
		if (_adapter != null) {
			int len = _adapter.getCount();
			if (len > 0) {
				strProfiles = _adapter.getItem(0);
				for (int i = 1; i < len; i++)
					strProfiles += ";" + _adapter.getItem(i);
			}
		}

		return strProfiles;
	}

	/**
	 * Appends the typed name to the current list and sends it. The adapter is not changed here;
	 * the spinner is updated by the reload after SET_PROFILES_COMPLETE, which also selects the new
	 * name by matching the edit text. An empty name is ignored, and duplicates are not checked.
	 */
	protected DialogInterface.OnClickListener _newProfileListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				String newProfile = _newProfileNameEditText.getText()
						.toString();
				if (newProfile.length() > 0) {
					String strProfiles = getProfileNames();
					if (strProfiles.length() > 0)
						strProfiles += ";";
					strProfiles += newProfile;

					// send intent to SocketScanAndroid service
					Intent intentsent = new Intent(
							SocketScanAndroid.SET_PROFILES);
					intentsent.putExtra(SocketScanAndroid.EXTRA_PROFILES,
							strProfiles);
					sendBroadcast(intentsent);
					_progressDialog.addProgress();
					_progressDialog.display(getString(R.string.please_wait),
							getString(R.string.writing_data_editing_profiles));
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Attached only by the display call in onResume. It shows a long toast when the progress
	 * dialog closes without success.
	 */
	private ProgressDialogAutoClear.Callback _onProgressDialogDone = new ProgressDialogAutoClear.Callback() {

		public void onCloseProgress(boolean success) {
			if (!success) {
				Toast.makeText(
						ProfilesActivity.this,
						R.string.failed_to_read_the_data_editing_profiles_please_restart_the_application_and_try_again_,
						Toast.LENGTH_LONG).show();
			}
		}
	};

	private OnItemSelectedListener _onSpinnerSelection = new OnItemSelectedListener() {
		
		// Each selection sends two requests that add seven pending counts in all: six for the
		// trigger replies and one for operations. Each matching *_COMPLETE reply removes one.
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			final String selection = parent.getItemAtPosition(position)
					.toString();
			DoGetProfileParameters(selection);
			DoGetOperation(selection);
			_progressDialog.display(getString(R.string.please_wait), getString(
					R.string.reading_the_configuration_));
		}
		
		
		public void onNothingSelected(AdapterView<?> arg0) {
			// Another interface callback
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_thisContext = this;
		_warningDialogAlreadyDisplayed = false;
		setContentView(R.layout.profiles);
		// Null when the launcher omits the extra, in which case the delete check never blocks a
		// profile.
		_currentProfile = getIntent().getStringExtra(SocketScanAndroid.EXTRA_CURRENTPROFILE);
		_profiles = (Spinner) findViewById(R.id.profiles_choices);
		_profiles.setOnItemSelectedListener(_onSpinnerSelection);
		_profiles.setEnabled(false);
		_triggervalue = (TextView) findViewById(R.id.txt_triggervalues);
		_operationvalue = (TextView) findViewById(R.id.txt_operationvalue);
		_newProfileNameEditText = new EditText(this);
		
		Button addProfile = (Button) findViewById(R.id.btn_add_profile);
		addProfile.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// A view can belong to only one parent, so it is detached from the previous dialog
				// before being set into a new one. Otherwise the second attempt to add a profile
				// would throw.
				if (_newProfileNameEditText.getParent() != null) {
					((ViewGroup) _newProfileNameEditText.getParent())
							.removeView(_newProfileNameEditText);
				}
				_newProfileNameEditText.setText("");
				Dialog dialog = new AlertDialog.Builder(_thisContext)
						.setTitle(R.string.new_profile)
						.setMessage(R.string.choose_a_name_for_the_new_data_editing_profile_)
						.setPositiveButton(android.R.string.ok,
								_newProfileListener)
						.setNegativeButton(android.R.string.cancel,
								_newProfileListener)
						.setView(_newProfileNameEditText).create();
				dialog.show();
			}
		});

		Button removeProfile = (Button) findViewById(R.id.btn_remove_profile);
		removeProfile.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// With no rows, only a short toast is shown.
				if (_adapter != null && _adapter.getCount() > 0) {
					_profileToDelete = "";
					if (_profiles.getSelectedItem() != null)
						_profileToDelete = _profiles.getSelectedItem()
								.toString();
					if (_profileToDelete != null
							&& _profileToDelete.length() > 0) {
						if(_profileToDelete.equalsIgnoreCase(_currentProfile)){
							Toast.makeText(ProfilesActivity.this, R.string.this_profile_cannot_be_deleted_because_it_is_the_current_profile_, Toast.LENGTH_LONG).show();
						} else {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									_thisContext);
							// Both Yes and No go to _onAlertDialogListener, which only acts on the
							// positive button.
							Dialog dialog = builder.setMessage(
									getString(R.string.do_you_want_to_delete_the_profile_) + _profileToDelete +"?")
									.setTitle(R.string.confirmation)
									.setCancelable(true)
									.setNegativeButton(android.R.string.no,
											_onAlertDialogListener)
									.setPositiveButton(android.R.string.yes,
											_onAlertDialogListener).create();
							dialog.show();
						}
					}
				} else {
					Toast.makeText(ProfilesActivity.this, R.string.there_is_no_profile_, Toast.LENGTH_SHORT).show();
				}
			}
		});

		_editTrigger = (Button) findViewById(R.id.btn_edit_trigger);
		_editTrigger.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent serverIntent = new Intent(ProfilesActivity.this,
						TriggersActivity.class);
				String strProfile = _profiles.getSelectedItem().toString();				
				// Saved so that the reload in onResume, after returning from the editor, selects
				// the same row again.
				_selProfileIndex = _profiles.getSelectedItemPosition();
				serverIntent.putExtra(SocketScanAndroid.EXTRA_CURRENTPROFILE,
						_currentProfile);
				serverIntent.putExtra(SocketScanAndroid.EXTRA_SELECTEDPROFILE,
						strProfile);
				// Passes the cached trigger values, which come from the most recent replies for
				// the selected profile.
				serverIntent.putExtra(SocketScanAndroid.EXTRA_SYMBOLOGIES,
						_symbologies);
				serverIntent.putExtra(SocketScanAndroid.EXTRA_MINLENGTH,
						_minLength);
				serverIntent.putExtra(SocketScanAndroid.EXTRA_MAXLENGTH,
						_maxLength);
				serverIntent.putExtra(SocketScanAndroid.EXTRA_STARTSWITH,
						_startsBy);
				serverIntent.putExtra(SocketScanAndroid.EXTRA_ENDSWITH,
						_endsWith);
				serverIntent.putExtra(SocketScanAndroid.EXTRA_CONTAINS,
						_contains);
				startActivity(serverIntent);
			}
		});
		
		_editOperation= (Button) findViewById(R.id.btn_edit_operation);
		_editOperation.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent serverIntent = new Intent(ProfilesActivity.this,
						OperationsActivity.class);
				// Like the trigger editor, it saves the row and passes the profile names plus the
				// cached operations string.
				String strProfile = _profiles.getSelectedItem().toString();
				_selProfileIndex = _profiles.getSelectedItemPosition();
				serverIntent.putExtra(SocketScanAndroid.EXTRA_CURRENTPROFILE,
						_currentProfile);
				serverIntent.putExtra(SocketScanAndroid.EXTRA_SELECTEDPROFILE,
						strProfile);
				serverIntent.putExtra(SocketScanAndroid.EXTRA_OPERATIONS,
						_operations);				
				startActivity(serverIntent);
			}
		});
		
		Button importexport = (Button) findViewById(R.id.btn_importexport);
		importexport.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Import/export is opened with no extras.
				Intent serverIntent = new Intent(ProfilesActivity.this,
						ImportExportActivity.class);				
				startActivity(serverIntent);
			}
		});
		
		
		
		// set intent filter
		IntentFilter filter = new IntentFilter(
				SocketScanAndroid.ACTION_DISPLAY_MESSAGE);
		// The same receiver is registered ten times with single-action filters. The single
		// unregisterReceiver call in onDestroy removes all of these registrations.
		registerReceiver(_receiver, filter);

		// set intent filter
		IntentFilter filter1 = new IntentFilter(
				SocketScanAndroid.GET_PROFILES_COMPLETE);
		registerReceiver(_receiver, filter1);

		// set intent filter
		IntentFilter filter2 = new IntentFilter(
				SocketScanAndroid.SET_PROFILES_COMPLETE);
		registerReceiver(_receiver, filter2);

		IntentFilter filter3 = new IntentFilter(
				SocketScanAndroid.GET_SYMBOLOGIES_COMPLETE);
		registerReceiver(_receiver, filter3);

		IntentFilter filter4 = new IntentFilter(
				SocketScanAndroid.GET_MINLENGTH_COMPLETE);
		registerReceiver(_receiver, filter4);

		IntentFilter filter5 = new IntentFilter(
				SocketScanAndroid.GET_MAXLENGTH_COMPLETE);
		registerReceiver(_receiver, filter5);

		IntentFilter filter6 = new IntentFilter(
				SocketScanAndroid.GET_STARTSWITH_COMPLETE);
		registerReceiver(_receiver, filter6);

		IntentFilter filter7 = new IntentFilter(
				SocketScanAndroid.GET_ENDSWITH_COMPLETE);
		registerReceiver(_receiver, filter7);

		IntentFilter filter8 = new IntentFilter(
				SocketScanAndroid.GET_CONTAINS_COMPLETE);
		registerReceiver(_receiver, filter8);

		IntentFilter filter9 = new IntentFilter(
				SocketScanAndroid.GET_OPERATIONS_COMPLETE);
		registerReceiver(_receiver, filter9);
				
		// Receiver callbacks run on the main thread after onCreate returns, so this is set before
		// any reply is handled.
		_progressDialog = new ProgressDialogAutoClear(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// send intent to SocketScanAndroid service
		Intent intentsent = new Intent(SocketScanAndroid.GET_PROFILES);
		sendBroadcast(intentsent);
		_progressDialog.addProgress();
		_progressDialog.display(getString(R.string.please_wait), getString(
				R.string.reading_the_configuration_), _onProgressDialogDone);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the registrations made in onCreate.
		unregisterReceiver(_receiver);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Ids this method does not handle fall back to super's result.
		Dialog dialog = super.onCreateDialog(id);
		// While a warning is up, a further request returns super's result instead of a new dialog.
		if (id == WARNING_MESSAGE_ID && _warningDialogAlreadyDisplayed == false) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(_displayMessage)
					.setTitle(R.string.warning)
					.setCancelable(false)
					.setNeutralButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// clear the error message
									Intent clearError = new Intent(
											SocketScanAndroid.ACTION_CLEAR_ERROR);
									// Tells the service the message was acknowledged. removeDialog
									// drops the cached managed dialog so the next warning is built
									// with the new _displayMessage instead of reusing the old
									// text.
									sendBroadcast(clearError);
									_warningDialogAlreadyDisplayed = false;
									removeDialog(WARNING_MESSAGE_ID);
								}
							});
			_warningDialogAlreadyDisplayed = true;
			dialog = builder.create();
		}
		return dialog;
	}
	
	/**
	 * Sends one request for the trigger parameters of the named profile.
	 */
	void DoGetProfileParameters (String profile){
		// send intent to SocketScanAndroid service
		Intent intentsent = new Intent(SocketScanAndroid.GET_TRIGGERPARAMS);
		intentsent.putExtra(SocketScanAndroid.EXTRA_SELECTEDPROFILE, profile);
		sendBroadcast(intentsent);
		// one pending answer per trigger parameter
		_progressDialog.addProgress();
		_progressDialog.addProgress();
		_progressDialog.addProgress();
		_progressDialog.addProgress();
		_progressDialog.addProgress();
		_progressDialog.addProgress();
	}
	
	void DoGetOperation (String profile){
		// send intent to SocketScanAndroid service
		Intent intentsent = new Intent(SocketScanAndroid.GET_OPERATIONS);
		intentsent.putExtra(SocketScanAndroid.EXTRA_SELECTEDPROFILE, profile);
		sendBroadcast(intentsent);
		
		
		// One count for the single operations reply.
		_progressDialog.addProgress();
	}
}
