/*
 * Shows the connected scanner's symbologies as a checkable list and lets the user turn each one on
 * or off. On first creation it asks the application object for one symbology id at a time,
 * starting at 1. Each GET_SYMBOLOGY_COMPLETE broadcast for the requested id adds a row if the
 * symbology is supported, moves the progress dialog and requests the next id, until id 47 has been
 * answered. Tapping a row sends a set request for the opposite state and marks the entry as
 * waiting; SET_SYMBOLOGY_COMPLETE clears that flag, then either flips the stored state or shows a
 * toast, and re-syncs the check mark. The list is saved as Parcelable SymbologyInfo entries, and
 * after recreation the scan resumes at the id after the last saved entry.
 */
package com.belvomex.scannersettings;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.belvomex.scanapi.SktScanErrors;

import java.util.ArrayList;

public class SymbologyActivity extends AppCompatActivity
{
    /**
     * Dialog id passed to showDialog and dismissDialog and matched in onCreateDialog.
     */
    private static final int PROGRESS_DIALOG = 0;
    /**
     * Highest symbology id queried: ids run from 1 to this value. It is also the progress bar
     * maximum, so each answered id moves the bar to that id out of 47.
     */
    private final int NUMBER_OF_SYMBOLOGIES = 47;

    private ListView _lv;
    private ArrayAdapter<SymbologyInfo> _adapter;
    private ArrayList<SymbologyInfo> _symbologyInfoList;
    /**
     * Id whose answer is awaited; replies for other ids are ignored, and reaching
     * NUMBER_OF_SYMBOLOGIES + 1 ends the scan.
     */
    private int _lastRequestedSymbologyId;
    /**
     * Row the next supported symbology will occupy. It lags behind the id because unsupported ids
     * add no row; e.g. if ids 1 and 2 are supported and 3 is not, id 4 goes into row 2.
     */
    private int _listViewIndex;
    /**
     * Built by onCreateDialog during showDialog(PROGRESS_DIALOG), which onCreate calls only when
     * no saved list exists.
     */
    private ProgressDialog _progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Debug.MSG(Debug.kLevelTrace, "SymbologyActivity onCreate");

        DeviceInfo di = ScannerSettingsApplication.getInstance().getCurrentDevice();
        // Without a current device there is nothing to query, so the activity closes before any
        // receiver is registered or the view count is raised; onDestroy relies on _lv staying null
        // in that case.
        if( null == di )
        {
            Debug.MSG(Debug.kLevelWarning, "No device connected. Quitting.");
            finish();
            return;
        }

        setContentView(R.layout.symbologies);
        setTitle(R.string.scannersettings_symbology);

        // All three broadcast actions go to the same receiver, which dispatches on the intent's
        // action.
        IntentFilter intentFilter = new IntentFilter(ScannerSettingsApplication.GET_SYMBOLOGY_COMPLETE);
        registerReceiver(symbologyCompleteReceiver, intentFilter);

        intentFilter = new IntentFilter(ScannerSettingsApplication.NOTIFY_SCANNER_REMOVAL);
        registerReceiver(symbologyCompleteReceiver, intentFilter);

        intentFilter = new IntentFilter(ScannerSettingsApplication.SET_SYMBOLOGY_COMPLETE);
        registerReceiver(symbologyCompleteReceiver, intentFilter);

        ScannerSettingsApplication thisApp = ScannerSettingsApplication.getInstance();
        // Paired with decreaseViewCount in onDestroy.
        thisApp.increaseViewCount();

        _lastRequestedSymbologyId = 1;
        _listViewIndex = 0;

        // The saved list already holds the entries received so far, so the scan restarts after the
        // last entry instead of at id 1; with an empty list it restarts at id 1, without a
        // progress dialog.
        if( null != savedInstanceState && savedInstanceState.containsKey("symbologies") )
        {
            _symbologyInfoList = savedInstanceState.getParcelableArrayList("symbologies");
            if( 0 < _symbologyInfoList.size()) {
                // Entries are appended in id order, so the last one has the highest id and row;
                // e.g. id 12 in row 9 leads to a request for id 13 going into row 10.
                SymbologyInfo symbologyInfo = _symbologyInfoList.get(_symbologyInfoList.size() - 1);
                _lastRequestedSymbologyId = symbologyInfo.getId() + 1;
                _listViewIndex = symbologyInfo.getListViewIndex() + 1;
            }
            // No request is sent when the last saved entry is id 47, since the next id would be
            // 48.
            if( _lastRequestedSymbologyId < (NUMBER_OF_SYMBOLOGIES + 1))
            {
                Debug.MSG(Debug.kLevelTrace, "About to restart asking for the status of the symbology id: " + _lastRequestedSymbologyId);
                thisApp.getSymbology(_lastRequestedSymbologyId);
            }
        }
        else
        {
            _symbologyInfoList = new ArrayList<SymbologyInfo>();

            // showDialog builds _progressDialog through onCreateDialog, so it has to run before
            // setProgress is called on it below.
            showDialog(PROGRESS_DIALOG);

            _lastRequestedSymbologyId = 1;
            _progressDialog.setProgress(0);
            Debug.MSG(Debug.kLevelTrace, "About to start asking for the status of the symbology id: " + _lastRequestedSymbologyId);
            thisApp.getSymbology(_lastRequestedSymbologyId);
        }

        // The adapter wraps _symbologyInfoList itself; the receiver adds to that list and tells
        // the adapter.
        _adapter = new ArrayAdapter<SymbologyInfo>(this, android.R.layout.simple_list_item_multiple_choice, _symbologyInfoList);

        _lv = (ListView)findViewById(R.id.list);

        _lv.setAdapter(_adapter);
        _lv.setItemsCanFocus(false);
        // Multiple-choice mode keeps a check state per row, which the code sets from each entry's
        // stored enabled flag.
        _lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        _lv.setOnItemClickListener(_onItemClickListener);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        Debug.MSG(Debug.kLevelTrace, "SymbologyActivity onDestroy");

        if (_lv == null)
        {
            // onCreate quit for lack of a device: nothing was registered
            return;
        }

        unregisterReceiver(symbologyCompleteReceiver);

        ScannerSettingsApplication.getInstance().decreaseViewCount();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        savedInstanceState.putParcelableArrayList("symbologies", _symbologyInfoList);

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Stays null for any id other than PROGRESS_DIALOG.
        Dialog dialog = null;

        switch(id)
        {
            case PROGRESS_DIALOG:
                _progressDialog = new ProgressDialog(SymbologyActivity.this);
                _progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                _progressDialog.setMessage(getText(R.string.scannersettings_loading));
                // The bar counts symbology ids, matching setProgress(symbologyId) in the receiver.
                _progressDialog.setMax(NUMBER_OF_SYMBOLOGIES);
                _progressDialog.setCancelable(false);
                _progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
                dialog = _progressDialog;
                break;

            default:
        }

        return dialog;
    }

    /**
     * A click flips the row's check mark at once, but the stored state changes only when the set
     * request succeeds.
     */
    private AdapterView.OnItemClickListener _onItemClickListener = new AdapterView.OnItemClickListener()
    {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            SymbologyInfo symbologyInfo = _symbologyInfoList.get(position);

            // A request is sent only when none is outstanding for this entry; a second tap while
            // waiting just puts the check mark back to the stored state.
            if (!symbologyInfo.isWaitingForResult()) {
                symbologyInfo.setWaitingForResult(true);

                ScannerSettingsApplication thisApp = ScannerSettingsApplication.getInstance();
                // Asks for the opposite of the stored state; the stored flag itself is flipped
                // only by the SET_SYMBOLOGY_COMPLETE handler.
                thisApp.setSymbology(symbologyInfo.getId(), symbologyInfo.isEnabled() ? false : true);
            }
            else
            {
                _lv.setItemChecked(symbologyInfo.getListViewIndex(), symbologyInfo.isEnabled());
            }
        }
    };

    private final BroadcastReceiver symbologyCompleteReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Actions are compared ignoring case, and each of the three blocks below is checked in
            // turn.
            if (intent.getAction().equalsIgnoreCase(ScannerSettingsApplication.GET_SYMBOLOGY_COMPLETE))
            {
                // -1 is the default for a missing extra; a missing id never matches the requested
                // id, which starts at 1.
                int symbologyState = intent.getIntExtra(ScannerSettingsApplication.EXTRA_SYMBOLOGY_STATE, -1);
                int symbologyId = intent.getIntExtra(ScannerSettingsApplication.EXTRA_SYMBOLOGY_ID, -1);
                String symbologyName = intent.getStringExtra(ScannerSettingsApplication.EXTRA_SYMBOLOGY_NAME);

                Debug.MSG(Debug.kLevelTrace, "Receive Symbology Status :" + symbologyState + " Symbology id:" + symbologyId);

                // Replies for any id other than the one last requested are dropped, which keeps
                // the one-at-a-time sequence in order.
                if (_lastRequestedSymbologyId == symbologyId) {
                    // Only add symbologies that are supported. If the symbology is unsupported the _symbologyInfoList
                    // will not contain it.
                    if (2 != symbologyState) {
                        boolean isEnabled = false;

                        // State 1 means enabled; any other state that reaches here, including the
                        // -1 default, is shown as disabled.
                        if (1 == symbologyState) {
                            isEnabled = true;
                        }

                        _symbologyInfoList.add(new SymbologyInfo(symbologyName, symbologyId, isEnabled, _listViewIndex));
                        _adapter.notifyDataSetChanged();
                        // The row just added sits at _listViewIndex, so its check mark is set
                        // there before the index advances.
                        _lv.setItemChecked(_listViewIndex, isEnabled);
                        ++_listViewIndex;
                    }

                    // Progress follows the id, not the row count, so unsupported ids still advance
                    // the bar.
                    _progressDialog.setProgress(symbologyId);
                    ++_lastRequestedSymbologyId;

                    // After id 47 is answered the counter is 48 and the scan stops; otherwise the
                    // next id is requested, so each reply triggers the next request.
                    if (_lastRequestedSymbologyId == (NUMBER_OF_SYMBOLOGIES + 1)) {
                        dismissDialog(PROGRESS_DIALOG);
                    } else {
                        Debug.MSG(Debug.kLevelTrace, "About to continue asking for the status of the symbology id: " + _lastRequestedSymbologyId);
                        ScannerSettingsApplication thisApp = ScannerSettingsApplication.getInstance();
                        thisApp.getSymbology(_lastRequestedSymbologyId);
                    }
                }

                Debug.MSG(Debug.kLevelTrace, "Done with Receive Symbology Status");
            }

            if( intent.getAction().equalsIgnoreCase(ScannerSettingsApplication.SET_SYMBOLOGY_COMPLETE) )
            {
                // The result defaults to 0 when the extra is absent.
                long result = intent.getLongExtra(ScannerSettingsApplication.EXTRA_RESULT, 0);
                int symbologyId = intent.getIntExtra(ScannerSettingsApplication.EXTRA_SYMBOLOGY_ID, -1);

                // Linear search by id; only the first matching entry is updated.
                for (SymbologyInfo symbologyInfo : _symbologyInfoList)
                {
                    if (symbologyInfo.getId() == symbologyId) {
                        symbologyInfo.setWaitingForResult(false);

                        // On failure the stored state is kept, so the check mark set below undoes
                        // the user's tap.
                        if ( !SktScanErrors.SKTSUCCESS(result) )
                        {
                            // Falls back to a generic label when the entry has no name.
                            String name = context.getString(R.string.scannersettings_unknown_symbology);
                            if (symbologyInfo.getName() != null) {
                                name = symbologyInfo.getName();
                            }

                            String message = (String)getText(R.string.scannersettings_unable_change_symbology);
                            // The message is the localized prefix, then the name and the numeric
                            // result in parentheses.
                            message += name + " (" + result + ")";
                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            symbologyInfo.setEnabled(symbologyInfo.isEnabled() ? false : true);
                        }

                        // Runs on success and on failure, so the row always shows the stored
                        // state.
                        _lv.setItemChecked(symbologyInfo.getListViewIndex(), symbologyInfo.isEnabled());
                        break;
                    }
                }
                Debug.MSG(Debug.kLevelTrace, "Receive Set Symbology Complete Status :" + result);
            }

            if( intent.getAction().equalsIgnoreCase(ScannerSettingsApplication.NOTIFY_SCANNER_REMOVAL) )
            {
                finish();
            }
        }
    };

    /**
     * One list row: the symbology's name, id, current state, row index and whether a set request
     * is outstanding. toString supplies the row text for the ArrayAdapter.
     */
    static class SymbologyInfo implements Parcelable
    {
        private String _name;
        private int _id;
        private boolean _enabled;
        private int _listViewIndex;
        private boolean _waitingForResult;

        public SymbologyInfo(String name, int id, boolean enabled, int listViewIndex)
        {
            _name = name;
            _id = id;
            _enabled = enabled;
            _listViewIndex = listViewIndex;
            _waitingForResult = false;
        }

        public String getName() { return _name; }
        public int getId() { return _id; }
        public boolean isEnabled() { return _enabled; }
        public void setEnabled(boolean enabled) { _enabled = enabled; }
        public boolean isWaitingForResult() { return _waitingForResult; }
        public void setWaitingForResult(boolean waitingForResult) { _waitingForResult = waitingForResult; }
        public int getListViewIndex() { return _listViewIndex; }

        public String toString()
        {
            return _name;
        }

        //region Parcelable functionality
        private SymbologyInfo(Parcel source)
        {
            // Reads fields in the same order writeToParcel writes them: name, id, row index, then
            // a two-element boolean array.
            _name = source.readString();
            _id = source.readInt();
            _listViewIndex = source.readInt();
            // Sized for the two values writeToParcel writes, waiting then enabled.
            boolean[] boolArray = new boolean[2];
            source.readBooleanArray(boolArray);
            // A restored entry keeps its waiting flag, so a request outstanding at save time still
            // blocks taps until a matching completion arrives.
            _waitingForResult = boolArray[0];
            _enabled = boolArray[1];
        }

        public static final Parcelable.Creator<SymbologyInfo> CREATOR = new Parcelable.Creator<SymbologyInfo>()
        {
            public SymbologyInfo createFromParcel(Parcel source)
            {
                return new SymbologyInfo(source);
            }

            public SymbologyInfo[] newArray(int size)
            {
                return new SymbologyInfo[size];
            }
        };

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            dest.writeString(_name);
            dest.writeInt(_id);
            dest.writeInt(_listViewIndex);
            // The order of the two flags mirrors the Parcel constructor.
            dest.writeBooleanArray(new boolean[]{_waitingForResult, _enabled});
        }
        //endregion
    }

    @Override
    protected void onStart()
    {
        // The analytics session opens here, unless the user opted out, and is closed in onStop.
        super.onStart();

        // When you remove FlurryAgent, remove the import from here
        if (getSharedPreferences("ScannerSettingsPreferences", Context.MODE_PRIVATE).getInt("ImproveApp", 0) != 1) {
            // Any stored ImproveApp value other than 1, including the default 0, starts the
            // session.
            FlurryAgent.onStartSession(this, "YOUR_SCANNERSETTINGS_FLURRY_API_KEY");
        }
    }

    @Override
    protected void onStop()
    {
        // The session is ended whether or not onStart started one.
        super.onStop();

        // When you remove FlurryAgent, remove the import from here
        FlurryAgent.onEndSession(this);
    }

}
