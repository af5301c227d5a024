/*
 * Lets the user edit the trigger filters of one scanner profile (allowed symbologies, minimum and
 * maximum length, and starts-with, ends-with and contains text) and sends them out as a broadcast.
 * onCreate fills the fields from the launching intent's extras, registers one receiver for the
 * completion and message actions, and wires the buttons. Saving broadcasts the parameters and
 * counts one pending step per expected completion on the auto-clearing progress dialog. The
 * receiver removes one step per completion broadcast, and the dialog's callback then finishes the
 * activity. A display-message broadcast opens a non-cancelable error dialog whose button
 * broadcasts a clear-error action and closes the screen.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class TriggersActivity extends Activity {
    /**
     * Ids passed to showDialog and switched on in onCreateDialog; they only need to differ from
     * each other.
     */
    private static final int SYMBOLOGY_SELECTION_DIALOG = 1;
    private static final int WARNING_MESSAGE_DIALOG = 2;
    private EditText _minLength;
    private EditText _maxLength;
    private EditText _startsWith;
    private EditText _endsWith;
    private EditText _contains;
    private TextView _selectedSymbologies;
    private ProgressDialogAutoClear _progress;
    private String _currentProfile;
    private String _selectedProfile;
    /**
     * Text of the last display-message broadcast, read when the warning dialog is built.
     */
    private String _displayMessage;

    class RetainConfiguration {
        public String _symbologiesList;
    }

    /**
     * One flag per entry of the symbologies string array, in the same order; the multi-choice
     * dialog reads and writes this array directly, and the dialog's OK handler rebuilds the label
     * from it.
     */
    private boolean[] _symbologiesSelected;

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so the anonymous listeners can reach resources and strings through this activity.
        this._thisContext = this;
        this._progress = new ProgressDialogAutoClear(this);
        IntentFilter actionSetSymbologiesComplete = new IntentFilter(SocketScanAndroid.SET_SYMBOLOGIES_COMPLETE);
        // The same receiver is registered once per action it handles; the single
        // unregisterReceiver in onDestroy removes all of these registrations.
        registerReceiver(this._receiver, actionSetSymbologiesComplete);
        IntentFilter actionSetMinLengthComplete = new IntentFilter(SocketScanAndroid.SET_MINLENGTH_COMPLETE);
        registerReceiver(this._receiver, actionSetMinLengthComplete);
        IntentFilter actionSetMaxLengthComplete = new IntentFilter(SocketScanAndroid.SET_MAXLENGTH_COMPLETE);
        registerReceiver(this._receiver, actionSetMaxLengthComplete);
        IntentFilter actionSetStartsWithComplete = new IntentFilter(SocketScanAndroid.SET_STARTSWITH_COMPLETE);
        registerReceiver(this._receiver, actionSetStartsWithComplete);
        IntentFilter actionSetEndsWithComplete = new IntentFilter(SocketScanAndroid.SET_ENDSWITH_COMPLETE);
        registerReceiver(this._receiver, actionSetEndsWithComplete);
        IntentFilter actionSetContainsComplete = new IntentFilter(SocketScanAndroid.SET_CONTAINS_COMPLETE);
        registerReceiver(this._receiver, actionSetContainsComplete);
        IntentFilter actionSetCurrentProfileComplete = new IntentFilter(SocketScanAndroid.SET_CURRENTPROFILE_COMPLETE);
        registerReceiver(this._receiver, actionSetCurrentProfileComplete);
        IntentFilter actionDisplayMessage = new IntentFilter(SocketScanAndroid.ACTION_DISPLAY_MESSAGE);
        registerReceiver(this._receiver, actionDisplayMessage);
        // content
        setContentView(R.layout.triggers);
        this._currentProfile = getIntent().getStringExtra(SocketScanAndroid.EXTRA_CURRENTPROFILE);
        this._selectedProfile = getIntent().getStringExtra(SocketScanAndroid.EXTRA_SELECTEDPROFILE);
        // symbologies
        this._selectedSymbologies = (TextView)findViewById(R.id.textViewSymbologySelected);
        // setFreezesText makes the view save its text in instance state, so after a recreation the
        // text is already non-empty and the check below keeps the restored value instead of the
        // intent extra.
        this._selectedSymbologies.setFreezesText(true);
        String symbologies = getIntent().getStringExtra(SocketScanAndroid.EXTRA_SYMBOLOGIES);
        // An empty symbology extra means no restriction, shown with the any-symbology label.
        if (this._selectedSymbologies.getText().length() == 0) {
            if (symbologies.length() == 0) {
                this._selectedSymbologies.setText(R.string.any_symbology);
            }
            else {
                this._selectedSymbologies.setText(symbologies);
            }
        }
        // Rebuilds the checked flags from the extra by substring search: each array name found
        // anywhere inside the semicolon-joined extra is marked as checked.
        String[] symbologiesArray = getResources().getStringArray(R.array.symbologies);
        this._symbologiesSelected = new boolean[symbologiesArray.length];
        for(int index = 0; index < symbologiesArray.length; index++) {
            if (symbologies.contains(symbologiesArray[index]))
                this._symbologiesSelected[index] = true;
        }
        // min length
        this._minLength = (EditText)findViewById(R.id.text_minlength);
        this._minLength.setFreezesText(true);
        String minLength = getIntent().getStringExtra(SocketScanAndroid.EXTRA_MINLENGTH);
        if (this._minLength.getText().length() == 0) {
            // A missing or empty length is shown as 0, which the save handler treats as no limit.
            if ((minLength == null) || (minLength.length() == 0))
                minLength = "0";
            _minLength.setText(minLength);
        }
        // max length
        this._maxLength = (EditText)findViewById(R.id.text_maxlength);
        this._maxLength.setFreezesText(true);
        String maxLength = getIntent().getStringExtra(SocketScanAndroid.EXTRA_MAXLENGTH);
        if (this._maxLength.getText().length() == 0) {
            if ((maxLength == null) || (maxLength.length() == 0))
                maxLength = "0";
            this._maxLength.setText(maxLength);
        }
        // starts with
        this._startsWith = (EditText)findViewById(R.id.text_startsby);
        this._startsWith.setFreezesText(true);
        String startsWith = getIntent().getStringExtra(SocketScanAndroid.EXTRA_STARTSWITH);
        if (this._startsWith.getText().length() == 0) {
            this._startsWith.setText(startsWith);
        }
        // ends with
        this._endsWith = (EditText)findViewById(R.id.text_endswith);
        this._endsWith.setFreezesText(true);
        String endsWith = getIntent().getStringExtra(SocketScanAndroid.EXTRA_ENDSWITH);
        if (this._endsWith.getText().length() == 0) {
            this._endsWith.setText(endsWith);
        }
        // contains
        this._contains = (EditText)findViewById(R.id.text_contains);
        this._contains.setFreezesText(true);
        String contains = getIntent().getStringExtra(SocketScanAndroid.EXTRA_CONTAINS);
        if (this._contains.getText().length() == 0) {
            this._contains.setText(contains);
        }
        // add button
        Button addSymbology = (Button)findViewById(R.id.btn_add_symbology);
        addSymbology.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog(SYMBOLOGY_SELECTION_DIALOG);
            }
        });
        // OK button
        Button btnOK = (Button)findViewById(R.id.btn_trigger_save);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentsent = new Intent(SocketScanAndroid.SET_TRIGGERPARAMS);
                // Left empty to mean any symbology; it is only set when the label holds names
                // rather than the any-symbology text.
                String strSymbologies = "";
                // symbologies
                String selected = _selectedSymbologies.getText().toString();
                if (selected.length() > 0) {
                    String any = _thisContext.getString(R.string.any_symbology);
                    if (!selected.contains(any)) {
                        strSymbologies = selected;
                    }
                }
                intentsent.putExtra(SocketScanAndroid.EXTRA_SELECTEDPROFILE, _selectedProfile);
                intentsent.putExtra(SocketScanAndroid.EXTRA_SYMBOLOGIES, strSymbologies);
                // min and max
                String strMinLength = _minLength.getText().toString();
                String strMaxLength = _maxLength.getText().toString();
                // Validation runs only when both fields hold text, and a maximum of 0 means no
                // upper bound, so it is exempt. For example, min 5 and max 3 shows the toast and
                // returns without sending anything, while min 5 and max 0 passes and the maximum
                // is sent as an empty string.
                if ((strMinLength.length() > 0) && (strMaxLength.length() > 0)) {
                    int minLength = Integer.parseInt(strMinLength);
                    int maxLength = Integer.parseInt(strMaxLength);
                    if ((maxLength < minLength) && (maxLength != 0)) {
                        Toast.makeText(
                            TriggersActivity.this,
                            R.string.the_max_length_field_cannot_smaller_than_min_length_field_,
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Zeros become empty strings so the receiver of the broadcast gets no limit
                    // rather than a literal 0.
                    if (minLength == 0) strMinLength = "";
                    if (maxLength == 0) strMaxLength = "";
                }
                intentsent.putExtra(SocketScanAndroid.EXTRA_MINLENGTH, strMinLength);
                intentsent.putExtra(SocketScanAndroid.EXTRA_MAXLENGTH, strMaxLength);
                intentsent.putExtra(SocketScanAndroid.EXTRA_STARTSWITH, _startsWith.getText().toString());
                intentsent.putExtra(SocketScanAndroid.EXTRA_ENDSWITH, _endsWith.getText().toString());
                intentsent.putExtra(SocketScanAndroid.EXTRA_CONTAINS, _contains.getText().toString());
                sendBroadcast(intentsent);
                // One broadcast carries all six values, but six separate completion actions come
                // back (symbologies, min length, max length, starts with, ends with, contains), so
                // six pending steps are added, each cleared by one removeProgress in the receiver.
                _progress.addProgress();
                _progress.addProgress();
                _progress.addProgress();
                _progress.addProgress();
                _progress.addProgress();
                _progress.addProgress();
                // When the edited profile is the active one, it is re-applied as current as well,
                // which adds a seventh pending step matched by the current-profile completion
                // action.
                if (_currentProfile.contentEquals(_selectedProfile)) {
                    Intent intentsentCurrentProfile = new Intent(SocketScanAndroid.SET_CURRENTPROFILE);
                    intentsentCurrentProfile.putExtra(SocketScanAndroid.EXTRA_CURRENTPROFILE, _currentProfile);
                    sendBroadcast(intentsentCurrentProfile);
                    _progress.addProgress();
                }
                // The callback runs when the progress dialog closes; allcompleted false means not
                // every pending step was cleared, and in both cases the activity finishes, after a
                // toast on failure.
                _progress.display(
                    getString(R.string.please_wait),
                    getString(R.string.writing_data_editing_profiles),
                    new ProgressDialogAutoClear.Callback() {
                        @Override
                        public void onCloseProgress(boolean allcompleted) {
                            if (allcompleted == false)
                                Toast.makeText(
                                        TriggersActivity.this,
                                        R.string.failed_to_write_the_data_editing_profiles_please_restart_the_application_and_try_again_,
                                        Toast.LENGTH_LONG).show();
                            finish();
                        }
                    }
                );
            }
        });
        // Cancel button
        Button btnCancel = (Button)findViewById(R.id.btn_trigger_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A single call removes every registration of this receiver made in onCreate.
        unregisterReceiver(this._receiver);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreateDialog(int)
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Returns the base implementation's result for unknown ids; with showDialog, the base
        // activity creates each dialog on the first call for an id and reuses it afterwards.
        Dialog dialog = super.onCreateDialog(id);
        switch (id) {
        case SYMBOLOGY_SELECTION_DIALOG:
        	CharSequence[] symbologies = getResources().getStringArray(R.array.symbologies);
        	// Passing the flag array as the checked items makes the dialog open showing the
        	// current selection.
        	dialog = new AlertDialog.Builder(this)
        		.setTitle(R.string.select_symbology)
        		.setMultiChoiceItems(symbologies, this._symbologiesSelected, this.multiChoiceListener)
        		.setPositiveButton(android.R.string.ok, this._symbologySelectionListener)
        		.setNegativeButton(android.R.string.cancel, this._symbologySelectionListener)
        		.create();
        	break;
        case WARNING_MESSAGE_DIALOG:
            // Not cancelable, so the button is the only way out; it broadcasts clear-error and
            // finishes the activity.
            dialog = new AlertDialog.Builder(this)
                .setMessage(this._displayMessage)
                .setTitle(R.string.error)
                .setCancelable(false)
                .setNeutralButton(
                    R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent clearError = new Intent(SocketScanAndroid.ACTION_CLEAR_ERROR);
                            sendBroadcast(clearError);
                            finish();
                        }
                    }
                ).create();
            break;
        default:
            break;
    	}
        return dialog;
    }

    /*
     * private members
     */
    private Context _thisContext;

    /*
     * listener definitions
     */
    private BroadcastReceiver _receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions are compared case-insensitively; each completion action only removes one
            // pending step, and any other action is ignored.
            if (intent.getAction().equalsIgnoreCase(SocketScanAndroid.ACTION_DISPLAY_MESSAGE)) {
                _displayMessage = intent.getStringExtra(SocketScanAndroid.EXTRA_MESSAGE);
                showDialog(WARNING_MESSAGE_DIALOG);
            }
            else if (intent.getAction().equalsIgnoreCase(SocketScanAndroid.SET_SYMBOLOGIES_COMPLETE)) {
                _progress.removeProgress();
            }
            else if (intent.getAction().equalsIgnoreCase(SocketScanAndroid.SET_MINLENGTH_COMPLETE)) {
                _progress.removeProgress();
            }
            else if (intent.getAction().equalsIgnoreCase(SocketScanAndroid.SET_MAXLENGTH_COMPLETE)) {
                _progress.removeProgress();
            }
            else if (intent.getAction().equalsIgnoreCase(SocketScanAndroid.SET_STARTSWITH_COMPLETE)) {
                _progress.removeProgress();
            }
            else if (intent.getAction().equalsIgnoreCase(SocketScanAndroid.SET_ENDSWITH_COMPLETE)) {
                _progress.removeProgress();
            }
            else if (intent.getAction().equalsIgnoreCase(SocketScanAndroid.SET_CONTAINS_COMPLETE)) {
                _progress.removeProgress();
            }
            else if (intent.getAction().equalsIgnoreCase(SocketScanAndroid.SET_CURRENTPROFILE_COMPLETE)) {
                _progress.removeProgress();
            }
        }
    };

    private DialogInterface.OnMultiChoiceClickListener multiChoiceListener
            = new DialogInterface.OnMultiChoiceClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
            // which is the index into the symbologies array, so it lines up with the flags array.
            _symbologiesSelected[which] = isChecked;
        }
    };

    private DialogInterface.OnClickListener _symbologySelectionListener =
            new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            StringBuilder symbologies = new StringBuilder();
            // Only the positive button rebuilds the label; the negative button shares this
            // listener but leaves the label text unchanged.
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                String[] symbologyNames = _thisContext.getResources().getStringArray(R.array.symbologies);
                // Joins the checked names with semicolons in array order, e.g. entries 0 and 2
                // checked give "name0;name2"; with none checked the any-symbology label is shown,
                // which the save handler turns back into an empty list.
                for (int index=0; index<_symbologiesSelected.length; index++) {
                    if (_symbologiesSelected[index]) {
                        if (symbologies.length() > 0) {
                            symbologies.append(";");
                        }
                        symbologies.append(symbologyNames[index]);
                    }
                }
                if (symbologies.length() == 0) {
                    _selectedSymbologies.setText(R.string.any_symbology);
                }
                else {
                    _selectedSymbologies.setText(symbologies.toString());
                }
                break;
            }
        }
    };
}
