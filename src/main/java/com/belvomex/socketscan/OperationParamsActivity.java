/*
 * Lets the user build a new operation, or edit an existing one, by choosing a prototype and
 * filling up to four parameter rows. onCreate looks up the operation to edit when the launching
 * intent carries its index. It then fills the prototype spinner with a free string entry followed
 * by every available prototype, and preselects the match. Each selection rebuilds the rows: a row
 * can offer a free text field and a spinner of zero-parameter prototypes and other result lines of
 * a compatible type, and it is prefilled from the edited operation. Saving validates the rows,
 * adds the new operation or replaces the edited one in the shared Operations list, and finishes
 * with RESULT_OK.
 */
package com.belvomex.socketscan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class OperationParamsActivity extends Activity {

	private Spinner _operationChoices;
	private TextView _operationSpec;
	/**
	 * Null when creating a new operation; otherwise the operation from the shared list that saving
	 * rewrites in place or replaces.
	 */
	private Operation _selectedOperation;
	/**
	 * Field initializers run in textual order, so this must stay above the row arrays below;
	 * declared after them, those arrays would be created with length zero and the lookups in
	 * onCreate would fail.
	 */
	private int MAXPARAMCOUNT = 4;
	TypeName USER_STRING_PARAMETER = new TypeName("output",TypeName.Type.STRING,TypeName.Accept.FREE_STRING);
	/**
	 * Compared by identity in the save and selection handlers; adapter item 0 holds this exact
	 * instance, which tells the free string entry apart from the prototypes in
	 * Operations.AvailableOperations.
	 */
	Prototype USER_STRING_PROTOTYPE = new Prototype("String", TypeName.Type.STRING, new TypeName[] { USER_STRING_PARAMETER }); 

	public Operation getSelectedOperation() {
		return _selectedOperation;
	}
	
	/**
	 * Fills each parameter row from op's parameters in order; rows must already have been
	 * configured for the same prototype, as onItemSelected does before calling this.
	 */
	public void displayOperationValues(Operation op)
	{
		int count = op.getParameterCount();
		for (int i=0; i<count; i++)
		{
			Parameter p = op.getParameter(i);
			showParameter(i,p);
		}
	}
	/**
	 * Used when the edited operation is a plain value and a prototype with another name is
	 * selected; its name goes into the first free-entry field.
	 */
	public void displayOperationString(Operation operation) {
		_editParam[0].setText(operation.getName());
	}
	
	private void showParameter(int index, Parameter p) {
		int count = p.getOperationCount();
		// A parameter holding no operations leaves the row as hideOrShow configured it.
		if (count>=1){
			Operation op = p.getOperation(0);
			if (count==1){
				if (!op.isValue()){
					Spinner s = _spinnerParam[index];
					int c = s.getCount();
					// Matching is by identity, so only a result line holding this exact operation
					// is selected; decoded-data entries never match, and with no match the spinner
					// keeps its current item while its radio is still checked.
					for (int i=0; i<c; i++){
						ResultLineOrDecodedData line = (ResultLineOrDecodedData)s.getItemAtPosition(i);
						if (line==null) break;
						if (line.hasOperation(op)) 
						{
							s.setSelection(i);
							break;
						}
					}
					_rbParam_2[index].setChecked(true);
				}
				else{
					_editParam[index].setText(op.display());
					_rbParam_1[index].setChecked(true);
				}
			}
			else{
				// Several operations are shown as one joined text, e.g. display texts "ab" and
				// "cd" give "abcd" in the free-entry field.
				StringBuilder sb = new StringBuilder();
				for (int i=0; i<count; i++){
					sb.append(p.getOperation(i).display());
				}
				_editParam[index].setText(sb);
				_rbParam_1[index].setChecked(true);
			}
		}
	}

	/**
	 * Each array holds one widget per parameter row; index i in every array belongs to the same
	 * row.
	 */
	private RadioGroup[] _rgParam = new RadioGroup[MAXPARAMCOUNT];
	private EditText[] _editParam = new EditText[MAXPARAMCOUNT];
	private Spinner[] _spinnerParam = new Spinner[MAXPARAMCOUNT];
	private TextView[] _staticParam = new TextView[MAXPARAMCOUNT];
	private RadioButton[] _rbParam_1 = new RadioButton[MAXPARAMCOUNT];
	private RadioButton[] _rbParam_2 = new RadioButton[MAXPARAMCOUNT];
	private LinearLayout[] _layoutParam = new LinearLayout[MAXPARAMCOUNT];
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.operationparams);

		_operationChoices = (Spinner)findViewById(R.id.operations_choices);
		_operationSpec = (TextView)findViewById(R.id.operation_spec);
		_rgParam[0] = (RadioGroup)findViewById(R.id.rgbParam1);
		_rgParam[1] = (RadioGroup)findViewById(R.id.rgbParam2);
		_rgParam[2] = (RadioGroup)findViewById(R.id.rgbParam3);
		_rgParam[3] = (RadioGroup)findViewById(R.id.rgbParam4);
		_rbParam_1[0] = (RadioButton)findViewById(R.id.rbParam1_1);
		_rbParam_2[0] = (RadioButton)findViewById(R.id.rbParam1_2);
		_rbParam_1[1] = (RadioButton)findViewById(R.id.rbParam2_1);
		_rbParam_2[1] = (RadioButton)findViewById(R.id.rbParam2_2);
		_rbParam_1[2] = (RadioButton)findViewById(R.id.rbParam3_1);
		_rbParam_2[2] = (RadioButton)findViewById(R.id.rbParam3_2);
		_rbParam_1[3] = (RadioButton)findViewById(R.id.rbParam4_1);
		_rbParam_2[3] = (RadioButton)findViewById(R.id.rbParam4_2);		
		_editParam[0] = (EditText)findViewById(R.id.edit_Param1);
		_editParam[1] = (EditText)findViewById(R.id.edit_Param2);
		_editParam[2] = (EditText)findViewById(R.id.edit_Param3);
		_editParam[3] = (EditText)findViewById(R.id.edit_Param4);
		_spinnerParam[0] = (Spinner)findViewById(R.id.spinner_Param1);
		_spinnerParam[1] = (Spinner)findViewById(R.id.spinner_Param2);
		_spinnerParam[2] = (Spinner)findViewById(R.id.spinner_Param3);
		_spinnerParam[3] = (Spinner)findViewById(R.id.spinner_Param4);
		_staticParam[0] = (TextView)findViewById(R.id.staticParam1);
		_staticParam[1] = (TextView)findViewById(R.id.staticParam2);
		_staticParam[2] = (TextView)findViewById(R.id.staticParam3);
		_staticParam[3] = (TextView)findViewById(R.id.staticParam4);
		_layoutParam[0] = (LinearLayout)findViewById(R.id.layoutParam1);
		_layoutParam[1] = (LinearLayout)findViewById(R.id.layoutParam2);
		_layoutParam[2] = (LinearLayout)findViewById(R.id.layoutParam3);
		_layoutParam[3] = (LinearLayout)findViewById(R.id.layoutParam4);
		
        _selectedOperation = null;
        
        // The default of -1 means the intent carries no index, so the form starts empty for a new
        // operation.
        int iSelectedOperationIndex = getIntent().getIntExtra(OperationsActivity.EXTRA_SELECTED_INDEX, -1);
        if (iSelectedOperationIndex != -1) {
        	Operations operations = OperationsActivity.getOperations();
        	_selectedOperation = operations.getOperationFromSingleListIndex(iSelectedOperationIndex);
        }
		
        ArrayAdapter<DisplayPrototype> adapter = new ArrayAdapter<DisplayPrototype>(this, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
        _operationChoices.setAdapter(adapter);
        
		// i advances once per adapter entry, giving each DisplayPrototype its position in
		// R.array.operations_descriptions: 0 for the free string entry, then one per available
		// prototype in list order.
		int i = 0; //track the index of description
		int iSelectedIndex = -1; //track the index of the selected operation
		adapter.add(new DisplayPrototype(this,USER_STRING_PROTOTYPE,i++)); 
		// A value operation preselects the free string entry at position 0; otherwise the first
		// prototype with a matching name wins, since the loop sets the index only while it is
		// still -1.
		if(_selectedOperation!=null&&_selectedOperation.isValue()) iSelectedIndex = i-1;

		for(Prototype prototype:Operations.AvailableOperations){
			adapter.add(new DisplayPrototype(this,prototype,i++)); 
			if(_selectedOperation!=null&&iSelectedIndex==-1&&_selectedOperation.getName()==prototype.getName()) iSelectedIndex = i-1; 
		}
		
    	//check the button name if it has an operation
		Button btnSave = (Button)findViewById(R.id.btn_operation_save);
		// With no match, as for a new operation, the spinner stays on entry 0 and the button keeps
		// its layout text.
		if (iSelectedIndex!=-1) {
			_operationChoices.setSelection(iSelectedIndex);
			btnSave.setText(R.string.save_this_operation);
		}

		//set event listeners		
		btnSave.setOnClickListener(new _onClickSave());
		// Each selection, including the spinner's initial one, goes through this listener to
		// rebuild and prefill the parameter rows.
		_operationChoices.setOnItemSelectedListener(new _onItemSelected());
	}

	/**
	 * Hides rows from i to the last; called with the prototype's parameter count, so i equal to 4
	 * hides nothing.
	 */
	public void hideFieldsFromIndex(int i) {
		for (int p=i; p<_staticParam.length; p++)
		{
			_staticParam[p].setVisibility(View.GONE);
			_layoutParam[p].setVisibility(View.GONE);	
		}
	}
	
	private void doHideOrShowFromParamAccept(int i, TypeName typeParam, Operation operation) {
		boolean showFreeEntryString = (typeParam.acceptFreeString());
		boolean showDecodedData = typeParam.acceptDecodedData();
		boolean showResultLine = typeParam.acceptResultLine();
		hideOrShow(i,showFreeEntryString,showDecodedData,showResultLine,typeParam,operation);
	}
	
	/**
	 * Every control is hidden first so a row reused after another prototype keeps no stale state;
	 * free entry is then shown with its radio checked when accepted, and the spinner radio is
	 * checked only when free entry is not offered.
	 */
	private void hideOrShow(int i, boolean showFreeEntryString, boolean showDecodedData, boolean showResultLine, TypeName typeParam, Operation operation) {
		_staticParam[i].setText(typeParam.getName());
		_rbParam_1[i].setVisibility(View.GONE);
		_editParam[i].setVisibility(View.GONE);
		_rbParam_2[i].setVisibility(View.GONE);
		_spinnerParam[i].setVisibility(View.GONE);
		if (showFreeEntryString)
		{
			_rbParam_1[i].setVisibility(View.VISIBLE);
			_rbParam_1[i].setChecked(true);
			_editParam[i].setVisibility(View.VISIBLE);			}
		if (showDecodedData||showResultLine)
		{
			ArrayAdapter<ResultLineOrDecodedData> adapterData = new ArrayAdapter<ResultLineOrDecodedData>(this, android.R.layout.simple_spinner_item);
		    adapterData.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
		    if (!showFreeEntryString)
		    	_rbParam_2[i].setChecked(true);
		    if (showDecodedData) 
		    	fillDecodedData(adapterData,i);
		    if (showResultLine) 
		    	fillResultLine(adapterData,typeParam,operation);
		    // With an empty list the spinner and its radio stay hidden; addParametersFromForm then
		    // rejects the row unless its free-entry radio is checked.
		    if (adapterData.getCount()>0)
		    {
				_rbParam_2[i].setVisibility(View.VISIBLE);
				_spinnerParam[i].setVisibility(View.VISIBLE);
		    	_spinnerParam[i].setAdapter(adapterData);
		    }
		}
	}
			
	/**
	 * Zero-parameter prototypes are offered as ready inputs; saving creates a fresh Operation from
	 * the chosen one.
	 */
	private void fillDecodedData(ArrayAdapter<ResultLineOrDecodedData> adapter, int i) {
		for (Prototype p : Operations.AvailableOperations){
			if (p.getParametersCount()==0){
				adapter.add(new ResultLineOrDecodedData(p));
			}
		}
	}

	private void fillResultLine(ArrayAdapter<ResultLineOrDecodedData> adapter, TypeName type, Operation operation) {
		Operations operations = OperationsActivity.getOperations();
		int count = operations.getOperationSingleListCount();
		for (int i=0; i<count; i+=1){
			Operation op = operations.getOperationFromSingleListIndex(i);
			// The operation being edited is skipped by identity so it cannot be offered as its own
			// parameter.
			if (op!=operation && parameterTypeMatches(type,op.getType()))
				adapter.add(new ResultLineOrDecodedData(op));
		}
	}

	/**
	 * Both values are bitmasks. acceptAnyType holds when every bit of the result type is also set
	 * in the parameter type: a parameter type of 5 (bits 1 and 4) accepts a result of 4, since 5&4
	 * is 4, but not 12, since 5&12 is 4. A result type of 0 always matches.
	 */
	private boolean parameterTypeMatches(TypeName typeParam, int type) {
		boolean matches = false;
		// a parameter accepting strings (type bit 2) accepts any result
		final boolean acceptAllStrings = ((typeParam.getType()&TypeName.Type.STRING)==TypeName.Type.STRING);
		final boolean acceptAnyType = ((typeParam.getType()&type)==type);
		matches = acceptAnyType || acceptAllStrings;
		return matches;
	}

	/**
	 * Holds either an operation (a result line) or a prototype (decoded data); each constructor
	 * sets only one of the two fields, so isPrototype decides which getter is meaningful.
	 */
	class ResultLineOrDecodedData{
		public ResultLineOrDecodedData(Operation op) {_operation = op;}
		public Operation getOperation() {return _operation;}
		public Prototype getPrototype() {return _prototype;}
		public boolean isPrototype()    {return (_prototype!=null);}
		public ResultLineOrDecodedData(Prototype p) {_prototype = p;}
		Operation _operation;
		Prototype _prototype;
		public boolean hasOperation(Operation op) {
			boolean bMatch = false;
			if (_operation==op) bMatch = true;
			return bMatch;
		}
		public String toString() {
			String text = "";
			if (_prototype!=null) text = _prototype.getName() + "()";
			else if (_operation!=null) {
				// The zero-based single-list index is shown one-based, e.g. an operation at index
				// 2 named X shows as "Line3:X".
				text = "Line" + (_operation.getSingleListIndex()+1) + ":" + _operation.getName();
			}
			return text;
		}
	}
	
	private void showErrorMessage(String parameterName)
	{
		Toast.makeText(this, String.format(this.getString(R.string.the_parameter_s_is_invalid_),parameterName), Toast.LENGTH_LONG).show();
	}

	/**
	 * The free string entry takes its text from the first row's field.
	 */
	private String retrieveUserInput() {
		return _editParam[0].getText().toString();
	}
	
	/**
	 * Spinner item pairing a prototype with the index of its description string.
	 */
	class DisplayPrototype{
		
		public DisplayPrototype(OperationParamsActivity context, Prototype prototype, int iDescIndex) { 
			_context = context;
			_prototype = prototype;
			_descriptionIndex = iDescIndex;
		}
		
		public Prototype getPrototype(){
			return _prototype;
		}
		
		public String getDescription(){
			String description = "";
			String[] descriptions = _context.getResources().getStringArray(R.array.operations_descriptions);
			// An index beyond the array gives an empty description instead of an exception.
			if (descriptions.length>_descriptionIndex)
				description = descriptions[_descriptionIndex];
			return description;

		}
		public OperationParamsActivity getContext(){
			return _context;
		}
		
		//trick: the spinner will display only the string
		@Override
		public String toString() {
			// ArrayAdapter renders items through toString, so the spinner lists prototype names.
			return _prototype.getName();
		}
		
		private OperationParamsActivity _context;
		private Prototype _prototype;
		private int _descriptionIndex;
	}

	private final class _onClickSave implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			boolean added = true;
			
			//load the selected prototype and retrieve all the input
			DisplayPrototype displayPrototype = 
					(DisplayPrototype)_operationChoices.getSelectedItem();
			Prototype prototype = displayPrototype.getPrototype();
			int count = prototype.getParametersCount();
			
			//checks if the select prototype is the parent else just add the new operation
			Operation operation = getSelectedOperation();
			if (null!=operation)
			{
				// Choosing the free string entry replaces the edited operation with a value
				// operation built from row 0's text.
				if (prototype==USER_STRING_PROTOTYPE){
					operation.removeAllParameters();
					Operation newOperation = new Operation(retrieveUserInput());
					OperationsActivity.getOperations().replace(operation, newOperation);
				}
				else{
					Operation original = operation;
					// if the prototype name is different than the current operation
					if(prototype.getName()!=operation.getName())
					{
						//if the return type of new prototype is the same as the existing operation 
						// then replace it with a new operation of that prototype
						if(prototype.getType() == operation.getType()){
							// Replacement is allowed only for the same return type. operation is
							// reassigned so the form's parameters attach to the new instance, which
							// replaces the original once they are all correct.
							operation = new Operation(prototype);
						}
						else{ 
							//show message
							Toast.makeText(OperationParamsActivity.this, "The new operation doesn't have the same return type than the original operation.", Toast.LENGTH_SHORT).show();
							added = false;
						}
					}				
					
					// operation differs from original only when a new instance was created above,
					// and the swap happens only after every row validated, so a failed save leaves
					// the list unchanged.
					if(added) added = addParametersFromForm(operation, prototype, count);
					if(added && operation!=original){
						original.removeAllParameters();
						OperationsActivity.getOperations().replace(original, operation);
					}
				}
			}
			else{
				
				// For a new free string entry, an empty text is refused with the string
				// parameter's name in the message.
				if(prototype==USER_STRING_PROTOTYPE){
					String userString = retrieveUserInput();
					if(0==userString.length()){
						showErrorMessage(prototype.getParameter(0).getName());
						added = false;
					}
					else operation = new Operation(userString);
				}
				
				else{
					operation = new Operation(prototype);
					added = addParametersFromForm(operation, prototype, count);
				}
				// adds new operation
				if(added)OperationsActivity.getOperations().add(operation);
			}
			
			// On any failure the activity stays open showing its toast, so the user can correct
			// the form.
			if (added) {
				Intent intent = new Intent();
			    setResult(Activity.RESULT_OK, intent);
				finish();
			}
		}
	}
	
	
	/**
	 * Stops at the first free-entry value that fails validation, or at a row whose spinner offers
	 * no choice. The operation's parameters are replaced only once every row is correct.
	 */
	private boolean addParametersFromForm(Operation operation, Prototype prototype,
			int count) {
		
		boolean added = true;
		// Values are gathered into ops first, so a failure leaves the operation's current
		// parameters untouched.
		Operation[] ops = new Operation[count];
		for (int i=0; i<count; i++){
			TypeName type = prototype.getParameter(i);
			if (_rbParam_1[i].isChecked()){
				String value = _editParam[i].getText().toString();
				if (type.isValueCorrect(value)){
					ops[i] = new Operation(value);
				}
				else{
					showErrorMessage(type.getName());
					added = false;
					break;
				}
			}
			else if (_spinnerParam[i].getVisibility()!=View.VISIBLE){
				showErrorMessage(type.getName());
				added = false;
				break;
			}
			else {
				ResultLineOrDecodedData responseLine = (ResultLineOrDecodedData)_spinnerParam[i].getSelectedItem();
				if (responseLine.isPrototype()){
					ops[i] = new Operation(responseLine.getPrototype());
				}
				else{
					// A result line contributes the existing operation object itself, linking this
					// operation to that line in the shared list.
					ops[i] = responseLine.getOperation();
				}
			}
		}
		if (added) operation.removeAllParameters();
		// Each row becomes one Parameter holding a single operation, in row order.
		for (int i=0; added && i<count; i++){
			Parameter p = new Parameter();
			p.addOperation(ops[i]);
			operation.addParameter(p);
		}
		return added;
	}

	private final class _onItemSelected implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			
			final DisplayPrototype displayPrototype = (DisplayPrototype)parent.getAdapter().getItem(position);
			
			StringBuilder sbPrototypeDescription = new StringBuilder();
			// The free string entry has no prototype signature of its own, so its spec shows the
			// parameter's type and name instead.
			if(displayPrototype.getPrototype()==USER_STRING_PROTOTYPE){
				sbPrototypeDescription.append(USER_STRING_PARAMETER.displayType());
				sbPrototypeDescription.append("=");
				sbPrototypeDescription.append(USER_STRING_PARAMETER.getName());
			}
			else sbPrototypeDescription.append(displayPrototype.getPrototype().displayPrototype());
			sbPrototypeDescription.append("\n");
			sbPrototypeDescription.append(displayPrototype.getDescription());
			_operationSpec.setText(sbPrototypeDescription);
			// Rows are indexed directly by parameter number, so a prototype with more than
			// MAXPARAMCOUNT parameters would run past the row arrays.
			final int count = displayPrototype.getPrototype().getParametersCount();
			int i;
			for (i=0; i<count; i++)
			{
				_staticParam[i].setVisibility(View.VISIBLE);
				_layoutParam[i].setVisibility(View.VISIBLE);
				TypeName paramType = displayPrototype.getPrototype().getParameter(i);
				// Passing the edited operation keeps it out of its own result-line choices.
				displayPrototype.getContext().doHideOrShowFromParamAccept(i,paramType, _selectedOperation);
			}
			displayPrototype.getContext().hideFieldsFromIndex(i);
			Operation op = displayPrototype.getContext().getSelectedOperation();
			if (op != null){
				// Prefill only when the selected prototype is the edited operation's own; a
				// different prototype keeps the fresh rows, apart from a value operation's text in
				// row 0.
				if (displayPrototype.getPrototype().getName()==op.getName() ){
					displayPrototype.getContext().displayOperationValues(op);
				}
				else if (op.isValue()){
					displayPrototype.getContext().displayOperationString(op);
				}
			}
		}
		
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		
		}
	}
}
