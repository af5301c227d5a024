/*
 * Lists data editing profiles and imports or exports them through broadcast requests answered by
 * broadcast replies. onCreate shows a progress dialog and asks for the profiles, and the receiver
 * fills a multiple-choice list from the semicolon-separated reply. Export joins the checked names
 * with ';' and sends them; the returned text is then written to a file named in a dialog under the
 * SD path. Import picks a file with FileBrowserActivity, sends its text, and on success asks for
 * the profile list again. One ProgressDialogAutoClear is shared, with every addProgress paired
 * with a removeProgress made when the matching reply arrives.
 */
package com.belvomex.socketscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.belvomex.scanapi.SktScanErrors;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ImportExportActivity extends Activity {
	/**
	 * Shared by the initial read, each import and each list refresh; its callbacks report failure
	 * when it closes with autoClose false.
	 */
	private ProgressDialogAutoClear _progress;
	private ListView _dataEditingProfiles;
	/**
	 * Replaced with a new adapter on every non-empty profile list reply.
	 */
	ArrayAdapter<String> _adapter;
	/**
	 * Holds the exported text from EXPORT_DATAEDITING_COMPLETE until the user confirms a file
	 * name.
	 */
	private String _exportedData;
    /**
     * A close without autoClose is treated as a failed profile read.
     */
    private ProgressDialogAutoClear.Callback _onReadProgressComplete = new ProgressDialogAutoClear.Callback()
    {
        @Override
        public void onCloseProgress(boolean autoClose)
        {
            if (!autoClose)
            {
                Toast.makeText(ImportExportActivity.this, R.string.error_reading_the_data_editing_profile_please_close_this_application_and_try_again_, Toast.LENGTH_LONG).show();
            }
        }
    };
    private ProgressDialogAutoClear.Callback _onImportProgressComplete = new ProgressDialogAutoClear.Callback()
    {
        @Override
        public void onCloseProgress(boolean autoClose)
        {
            if (!autoClose)
            {
                Toast.makeText(ImportExportActivity.this, R.string.error_importing_profile_please_close_this_application_and_try_again, Toast.LENGTH_LONG).show();
            }
        }
    };
	/**
	 * One receiver serves all three completion actions, choosing the branch by comparing the
	 * action case-insensitively.
	 */
	private BroadcastReceiver _receiver = new BroadcastReceiver(){
		@Override
        public void onReceive(Context context, Intent intent)
        {
			if (intent.getAction().equalsIgnoreCase(SocketScanAndroid.GET_PROFILES_COMPLETE))
        	{
				String strProfiles = intent.getStringExtra(SocketScanAndroid.EXTRA_PROFILES);
				// A missing or empty list keeps the previous adapter, but removeProgress below
				// still runs so the dialog can clear.
				if (null != strProfiles && strProfiles.length() > 0)
				{
					// For example, "A;B" becomes the two items A and B.
					String[] profileItems = strProfiles.split(";");

					ArrayList<String> allItems = new ArrayList<String>();
					for (int i =0; i < profileItems.length; ++i)
					{
						allItems.add(profileItems[i]);
					}

					_adapter = new ArrayAdapter<String>(ImportExportActivity.this, android.R.layout.simple_list_item_multiple_choice, allItems);
					_dataEditingProfiles.setAdapter(_adapter);
					// Multiple choice lets the export button read the checked positions.
					_dataEditingProfiles.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
				}
				_progress.removeProgress();
        	}
			else if (intent.getAction().equalsIgnoreCase(SocketScanAndroid.EXPORT_DATAEDITING_COMPLETE))
			{
				_exportedData = intent.getStringExtra(SocketScanAndroid.EXTRA_DATAEDITING);
				showExportFileNameDialog();
			}
			else if (intent.getAction().equalsIgnoreCase(SocketScanAndroid.IMPORT_DATAEDITING_COMPLETE))
			{
				// Stays null on failure, so no list refresh is sent.
				Intent intentsent = null;
				long result = intent.getLongExtra(SocketScanAndroid.EXTRA_RESULT, 0);
				if (!SktScanErrors.SKTSUCCESS(result))
				{
					// One result code gets its own message; any other failure shows the numeric
					// code.
					if (result == -80)
					{
						Toast.makeText(ImportExportActivity.this, R.string.import_failed_because_this_profile_name_already_exists , Toast.LENGTH_LONG).show();
					}
					else
					{
						Toast.makeText(ImportExportActivity.this, getString(R.string.import_failed_with_error_) +String.valueOf(result), Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					intentsent = new Intent(SocketScanAndroid.GET_PROFILES);
					// Paired with the removeProgress that the GET_PROFILES_COMPLETE reply will
					// make.
					_progress.addProgress();
				}
				// Ends the progress entry added when the import was sent in onActivityResult.
				_progress.removeProgress();
				if (null != intentsent)
				{
					sendBroadcast(intentsent);
				}
			}
		}
	};

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.importexport);
        _progress = new ProgressDialogAutoClear(this);
		_dataEditingProfiles = (ListView) findViewById(R.id.profilesListView);

		// Balanced by removeProgress in the GET_PROFILES_COMPLETE branch.
		_progress.addProgress();
		_progress.display(getString(R.string.reading_profile), getString(R.string.please_wait_while_reading_the_data_editing_profiles_), _onReadProgressComplete);

		Button btn = (Button) findViewById(R.id.btn_import);
        btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent serverIntent = new Intent(ImportExportActivity.this,FileBrowserActivity.class);
				// onActivityResult does not check this request code; it acts on any OK result that
				// carries CURRENTPATH.
				startActivityForResult(serverIntent, 101);
			}
        });
		btn = (Button) findViewById(R.id.btn_export);
        btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				String strProfiles = "";
				int len = _dataEditingProfiles.getCount();
				SparseBooleanArray checked = _dataEditingProfiles.getCheckedItemPositions();
				// Walks every row; checked.get(i) is false for rows never ticked.
				for (int i = 0; i < len; i++)
				{
					if (checked.get(i))
					{
						String item = _dataEditingProfiles.getItemAtPosition(i).toString();
						// Checking A and C gives "A;C", the same separator the profile list reply
						// uses.
						if (strProfiles.length() == 0)
						{
							strProfiles = item;
						}
						else
						{
							strProfiles += ";" + item;
						}
					}
				 }
				// With nothing checked only a toast appears and no export request is sent.
				if (strProfiles.length() == 0)
				{
					Toast.makeText(ImportExportActivity.this, R.string.please_select_on_or_more_data_editing_profiles_to_export,
							Toast.LENGTH_LONG).show();
				}
				else
				{
					Intent intentsent = new Intent(SocketScanAndroid.EXPORT_DATAEDITING);
					intentsent.putExtra(SocketScanAndroid.EXTRA_PROFILES, strProfiles);
					sendBroadcast(intentsent);
				}
			}
        });

        // The three actions are registered before GET_PROFILES is broadcast below, so the first
        // reply can be received.
        IntentFilter intentFilter = new IntentFilter(SocketScanAndroid.GET_PROFILES_COMPLETE);
        registerReceiver(_receiver, intentFilter);
        intentFilter = new IntentFilter(SocketScanAndroid.EXPORT_DATAEDITING_COMPLETE);
        registerReceiver(_receiver, intentFilter);
        intentFilter = new IntentFilter(SocketScanAndroid.IMPORT_DATAEDITING_COMPLETE);
        registerReceiver(_receiver, intentFilter);
        Intent intentsent = new Intent(SocketScanAndroid.GET_PROFILES);
		sendBroadcast(intentsent);


    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the registration made in onCreate.
		unregisterReceiver(_receiver);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// A cancelled file browser returns another result code, and nothing happens.
		if(Activity.RESULT_OK == resultCode){
			Bundle  bundle=data.getExtras();
		    if(bundle != null){
                if (bundle.containsKey(FileBrowserActivity.CURRENTPATH))
                {
	                String filepath = bundle.getString(FileBrowserActivity.CURRENTPATH);
	                // A missing file gives an empty string, which is still sent for import.
	                String strData = ReadFile(filepath);
	    			Intent intentsent = new Intent(SocketScanAndroid.IMPORT_DATAEDITING);
			        intentsent.putExtra(SocketScanAndroid.EXTRA_DATAEDITING, strData);
			        sendBroadcast(intentsent);
			        // Balanced by removeProgress in the IMPORT_DATAEDITING_COMPLETE branch.
			        _progress.addProgress();
					_progress.display(getString(R.string.importing_profile), getString(R.string.please_wait_while_importing_profile), _onImportProgressComplete);
                }
			}
		}
	}

	/**
	 * Reads the whole file into a buffer sized from file.length() and decodes it with the platform
	 * default charset; returns "" when the file is absent or reading throws.
	 */
	private String ReadFile(String path){
		String strData = "";
		File file = new  File(path);
		if (file.exists()){
		      long filelength = file.length();
		      byte[] pBuffer = new byte[(int) filelength];
			try {
				FileInputStream input = new FileInputStream(file);
				input.read(pBuffer);
				input.close();
				strData = new String(pBuffer);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return strData;
	}
	/**
	 * Asks for the export file name; the message shows the SD path the file will be placed in.
	 */
	private void showExportFileNameDialog(){
		String filepath = FileBrowserActivity.getSDPath();
		final EditText et = new EditText(this);
	    new AlertDialog.Builder(this).setTitle(R.string.please_input_the_file_name).setMessage(getString(R.string.path_) + filepath).setIcon(android.R.drawable.ic_dialog_info).setView(et)
	    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	    		String input = et.getText().toString();
		        String filepath = FileBrowserActivity.getSDPath();
	            // Any name containing ".xml" is kept as typed; otherwise ".xml" is added, so
	            // "profiles" becomes "<sd path>/profiles.xml".
	            if (input.contains(".xml")){
		        	filepath = filepath + "/" + input;
		        } else {
		        	filepath = filepath + "/" + input+ ".xml";
                }

	            // Writes the text kept from the last export reply.
	            WriteFile(filepath, _exportedData);
	        }
	    })
	    .setNegativeButton(android.R.string.cancel, null).show();
	}

	/**
	 * Deletes any existing file first so the new data replaces it; any exception during writing
	 * shows a toast naming the path.
	 */
	private void WriteFile(String filepath, String strData){
		File file = new File(filepath);
		if (file.exists()){
			file.delete();
		}

		try {
			FileOutputStream output = new FileOutputStream(file);
			output.write(strData.getBytes());
			output.flush();
			output.close();
		}catch (Exception e)
		{
			Toast.makeText(ImportExportActivity.this, getString(R.string.the_profiles_were_not_exported_to_) + filepath, Toast.LENGTH_LONG).show();
		}
	}
}
