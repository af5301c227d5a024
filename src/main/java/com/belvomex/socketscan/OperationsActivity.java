/*
 * Screen that edits the operations string of one profile. `onCreate` parses the string passed in
 * the intent into a fresh static `Operations` and fills the ListView from its single list through
 * a callback. Add, edit and the context menu open OperationParamsActivity with a single-list
 * index, or -1 for a new operation; on RESULT_OK, `updateOperationString` rebuilds the list and
 * the displayed string. Save broadcasts SET_OPERATIONS, and also SET_CURRENTPROFILE when the
 * edited profile is the current one. It counts one progress step per broadcast, and the completion
 * broadcasts clear those steps before the activity finishes.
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
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

public class OperationsActivity extends Activity {

	/**
	 * Id for the managed error dialog that `onCreateDialog` builds.
	 */
	private static final int DISPLAY_MESSAGE_DIALOG = 1;
	// Intent request codes

	public static final int OPERATION_EDIT_ACTIVITY = 101;

	private Context _thisContext;

	private TextView _operationstr;
	private ListView _list;
	/**
	 * Carries a position in the single list to OperationParamsActivity, or -1 when the add button
	 * is used.
	 */
	public final static String EXTRA_SELECTED_INDEX = OperationsActivity.class.getName() + ".SelectedIndex";

	/**
	 * Static so that `getOperations` can reach it from other classes; each `onCreate` replaces it
	 * with a new instance.
	 */
	private static Operations _operations;
	private String _selectedProfile;
	private String _currentProfile;
	private String _displayMessage;

	/**
	 * Item ids for the list's context menu, offset from Menu.FIRST.
	 */
	public static final int EDIT_OPERATION    = Menu.FIRST;
	public static final int DELETE_OPERATION  = Menu.FIRST + 1;
	public static final int MOVEUP_OPERATION  = Menu.FIRST + 2;
	public static final int MOVEDOWN_OPERATION= Menu.FIRST + 3;

	/**
	 * `addProgress` is called once per broadcast sent, and each completion broadcast received
	 * calls `removeProgress`.
	 */
	private ProgressDialogAutoClear _progress;

	/**
	 * One receiver serves three actions. A message action shows the error dialog, whose OK button
	 * closes the activity; the two completion actions each take one step off the progress count.
	 */
	private BroadcastReceiver _receiver  = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equalsIgnoreCase(SocketScanAndroid.ACTION_DISPLAY_MESSAGE)){
				_displayMessage = intent.getStringExtra(SocketScanAndroid.EXTRA_MESSAGE);
				showDialog(DISPLAY_MESSAGE_DIALOG);
			}else if(intent.getAction().equalsIgnoreCase(SocketScanAndroid.SET_OPERATIONS_COMPLETE)){
				_progress.removeProgress();
			}else if(intent.getAction().equalsIgnoreCase(SocketScanAndroid.SET_CURRENTPROFILE_COMPLETE)){
				_progress.removeProgress();
			}
		}
	};

	/**
	 * ArrayAdapter shows each item's `toString`, so this wrapper makes the list show
	 * `Operation.display()`.
	 */
	class DisplayOperation {
		private Operation _operation;
		public DisplayOperation(Operation operation) {
			_operation = operation;
		}

		public String toString() {
			return _operation.display();
		}
	}
	private ArrayAdapter<DisplayOperation> _mAdapter;
	/**
	 * Adds to the adapter in single-list order, so a row's position equals its single-list index;
	 * the context menu relies on this when it looks operations up.
	 */
	private Operations.Callback _displayOperations = new Operations.Callback() {
		@Override
		public boolean addItem(Operation op) {
			_mAdapter.add(new DisplayOperation(op));
			return true;
		}
	};

	/**
	 * Any result other than RESULT_OK leaves the list and string as they are.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case OPERATION_EDIT_ACTIVITY:
			// When the operation edit activity returns successfully
			if (Activity.RESULT_OK == resultCode) {
				updateOperationString();
			}
			break;
		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.operations);
		_thisContext = this;
		_progress = new ProgressDialogAutoClear(this);

		// A fresh instance each time, so nothing from an earlier screen carries over.
		_operations = new Operations();

		// The three filters are registered separately on the same receiver; the single
		// `unregisterReceiver` in `onDestroy` removes all of them.
		IntentFilter filter = new IntentFilter(SocketScanAndroid.ACTION_DISPLAY_MESSAGE);
		registerReceiver(_receiver, filter);
		IntentFilter filterOperationsComplete = new IntentFilter(SocketScanAndroid.SET_OPERATIONS_COMPLETE);
		registerReceiver(_receiver, filterOperationsComplete);
		IntentFilter filterCurrentProfileComplete = new IntentFilter(SocketScanAndroid.SET_CURRENTPROFILE_COMPLETE);
		registerReceiver(_receiver, filterCurrentProfileComplete);

		_currentProfile = getIntent().getStringExtra(SocketScanAndroid.EXTRA_CURRENTPROFILE);
		_selectedProfile = getIntent().getStringExtra(SocketScanAndroid.EXTRA_SELECTEDPROFILE);
		_operationstr = (TextView) findViewById(R.id.operation_str);
		_list = (ListView) findViewById(R.id.operationListView);

		String strOperations = getIntent().getStringExtra(SocketScanAndroid.EXTRA_OPERATIONS);
		if ((strOperations != null) && (strOperations.length() > 0)) {
			_operationstr.setText(strOperations);
		} else {
			// Shows placeholder text when there are no operations; the save button turns that text
			// back into an empty string.
			_operationstr.setText(R.string.no_operation_please_add_one);
		}
		_mAdapter = new ArrayAdapter<OperationsActivity.DisplayOperation>(this, 
				android.R.layout.simple_list_item_1);

		_list.setAdapter(_mAdapter);

		// An empty string is not parsed. On a parse failure the raw string stays displayed and the
		// list stays empty, since `parseOperation` only builds the single list on success.
		if ((strOperations != null) && (strOperations.length() > 0)) {
			if (parseOperation(strOperations) == false) {
				Toast.makeText(this, R.string.the_format_of_the_operation_is_incorrect_, Toast.LENGTH_LONG).show();
			}
		}

		_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
				Intent serverIntent = new Intent(OperationsActivity.this, OperationParamsActivity.class);
				serverIntent.putExtra(EXTRA_SELECTED_INDEX, index);
				startActivityForResult(serverIntent, OPERATION_EDIT_ACTIVITY);
			}
		});

		_list.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				menu.add(1, EDIT_OPERATION, Menu.NONE, "Edit");    
				menu.add(Menu.NONE, DELETE_OPERATION, Menu.NONE, "Delete");

				menu.add(Menu.NONE, MOVEUP_OPERATION, Menu.NONE, "Move Up");    
				menu.add(Menu.NONE, MOVEDOWN_OPERATION, Menu.NONE, "Move Down");

			}
		});

		Button addOperation = (Button) findViewById(R.id.btn_add_operation);
		addOperation.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {				
				Intent serverIntent = new Intent(OperationsActivity.this, OperationParamsActivity.class);
				// -1 asks OperationParamsActivity for a new operation rather than an existing
				// position.
				int index = -1;
				serverIntent.putExtra(EXTRA_SELECTED_INDEX, index);
				startActivityForResult(serverIntent, OPERATION_EDIT_ACTIVITY);
			}
		});
		Button saveOperations = (Button) findViewById(R.id.btn_save_operation);
		saveOperations.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String strOperation = _operationstr.getText().toString();
				// Keeps the placeholder text from being saved as an operations string.
				if(strOperation.contains(_thisContext.getString(R.string.no_operation_please_add_one))){
					strOperation = "";
				}
				Intent intentsent = new Intent(SocketScanAndroid.SET_OPERATIONS);
				intentsent.putExtra(SocketScanAndroid.EXTRA_SELECTEDPROFILE, _selectedProfile);
				intentsent.putExtra(SocketScanAndroid.EXTRA_OPERATIONS, strOperation);
				sendBroadcast(intentsent);
				_progress.addProgress();
				// When the edited profile is the active one, a second broadcast and a second
				// progress step make the dialog wait for both completions.
				if(_selectedProfile.equals(_currentProfile)){
					Intent intentsentCurrentProfile = new Intent(SocketScanAndroid.SET_CURRENTPROFILE);
					intentsentCurrentProfile.putExtra(SocketScanAndroid.EXTRA_CURRENTPROFILE, _currentProfile);
					sendBroadcast(intentsentCurrentProfile);
					_progress.addProgress();
				}
				// Runs when the progress is cleared. It shows a toast only on failure, and the
				// activity finishes in both cases.
				_progress.display(getString(R.string.please_wait), getString(R.string.writing_data_editing_profiles), new ProgressDialogAutoClear.Callback() {

					@Override
					public void onCloseProgress(boolean succeeded) {
						if (!succeeded){
							Toast.makeText(OperationsActivity.this, "Failed to write the data editing profiles. Please restart the application and try again.", Toast.LENGTH_LONG).show();
						}
						OperationsActivity.this.finish();
					}
				});
			}
		});
	}

	@Override 
	public boolean onContextItemSelected(MenuItem item) { 
		// The row position is a single-list index, matching the adapter order that
		// `_displayOperations` builds.
		int selectedPosition =((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position;

		switch (item.getItemId()) {     
		case EDIT_OPERATION: { 
			Intent serverIntent = new Intent(this, OperationParamsActivity.class);
			serverIntent.putExtra(EXTRA_SELECTED_INDEX, selectedPosition);
			startActivityForResult(serverIntent, OPERATION_EDIT_ACTIVITY);
		} 
		break;    

		case DELETE_OPERATION: { 

			Operation operation = _operations.getOperationFromSingleListIndex(selectedPosition);
			// An operation that is referenced by another operation is not deleted; the method
			// returns without changing the list.
			if (operation.hasBackwardLink() == true) {
				Toast.makeText(this, "This operation is used in other operation!", Toast.LENGTH_LONG).show();
				return super.onContextItemSelected(item);
			} else {
				// `remove` only searches the top-level array, so an operation found only in the
				// single list leaves it unchanged.
				_operations.remove(operation);

				updateOperationString();
			}
		} 
		break;    

		case MOVEUP_OPERATION: { 
			Operation operation = _operations.getOperationFromSingleListIndex(selectedPosition);
			_operations.moveUp(operation);
			updateOperationString();
		} 
		break;

		// This case has no break and falls into `default`, which only breaks.
		case MOVEDOWN_OPERATION: { 
			Operation operation = _operations.getOperationFromSingleListIndex(selectedPosition);
			_operations.moveDown(operation);
			updateOperationString();
		} 

		default: 
			break;     
		} 

		return super.onContextItemSelected(item); 

	}
	@Override
	protected void onDestroy() {    
		super.onDestroy();
		unregisterReceiver(_receiver);
	}


	/**
	 * Only DISPLAY_MESSAGE_DIALOG is built here; any other id gets what the superclass returns.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = super.onCreateDialog(id);

		switch(id) {
		case DISPLAY_MESSAGE_DIALOG:
			dialog = new AlertDialog.Builder(_thisContext)
			.setTitle(R.string.error)
			.setMessage(_displayMessage)
			.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					OperationsActivity.this.finish();
				}
			})
			.create();
			break;
		}
		return dialog;
	}

	/**
	 * Order matters: the adapter is cleared before `createSingleList` refills it through the
	 * callback. `cleanupList` runs first so that referenced operations are dropped from the top
	 * level. The string is always written with braces, whatever delimiters the incoming string
	 * used.
	 */
	private void updateOperationString() {
		_mAdapter.clear();
		_operations.cleanupList();
		_operations.createSingleList(_displayOperations);

		_mAdapter.notifyDataSetChanged();

		String operationString = _operations.flatten('{', '}');

		_operationstr.setText(operationString);
	}

	/**
	 * The single list, and so the ListView, is only filled when every operation parsed.
	 */
	private boolean parseOperation(String strOperation) {
		int result = _operations.unflatten(strOperation);
		boolean correctlyParsed = Operations.Result.isSuccessful(result);
		if (correctlyParsed) {
			_operations.createSingleList(_displayOperations);
		}
		return correctlyParsed;
	}


	/**
	 * Returns the instance created by the most recent `onCreate`, or null before any has run.
	 */
	public static Operations getOperations() {
		return _operations;
	}

};
