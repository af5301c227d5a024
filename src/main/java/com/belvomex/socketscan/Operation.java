package com.belvomex.socketscan;

/**
 * This class represents an operation or a value without any dependencies.<br />
 * All the properties are accessed and set by the Operations class.
 */
class Operation {
	
	private int _singleListIndex;
	private Prototype _prototype;
	private Parameter[] _parameters;
	private String _value;
	private Parameter[] _refBackwardLinks;

	/**
	 * Constructs a new Operation class and represents a value
	 * @param value a String representing the value
	 */
	public Operation(String value) {
		_value = value;
		// -1 means the Operation has not been placed in a sequential list yet.
		_singleListIndex = -1;
		// A numeric string gets Prototype type 1 and any other string type 2.
		if (isNumber(_value)) {
			_prototype = new Prototype(null, TypeName.Type.INT, null);
		} else {
			_prototype = new Prototype(null, TypeName.Type.STRING, null);
		}
	}

	/**
	 * Constructs a new Operation class from a prototype
	 * @param prototype a Prototype defining this Operation
	 */
	public Operation(Prototype prototype) {
		_singleListIndex = -1;
		_prototype = new Prototype(prototype);
	}

	/**
	 * Operation copy constructor
	 * @param operation the Operation to copy
	 */
	public Operation(Operation operation) {
		_singleListIndex = -1;
		_prototype = new Prototype(operation._prototype);
		// Parameter references are shared, not cloned. The copy is not registered as a backward
		// link on them and starts with no backward links of its own.
		if (operation._parameters != null) {
			_parameters = new Parameter[operation._parameters.length];
			for (int i = 0; i < _parameters.length; i++) {
				_parameters[i] = operation._parameters[i];
			}
		}
		_value = operation._value;
	}

	/**
	 * Returns the formatted operation string
	 * @param cOpen channel open character
	 * @param cClose channel close character
	 * @return a formatted string for the operation
	 */
	public String getOperationString(char cOpen, char cClose) {
		String name = "";
		// A value is written as is. An Operation is wrapped in the channel characters, for example
		// "{NAME(1,2)}" with '{' and '}'.
		if (_value != null) {
			name = _value;
		} else if (_prototype != null) {
			name = String.valueOf(cOpen) + _prototype.getName() + "(";
			
			if (_parameters != null) {
				boolean first=true;
				for (int i = 0; i < _parameters.length; i++) {
					Parameter para = _parameters[i];
					if (!first) {
						name += ",";
					}
					name += para.getOperationString(cOpen, cClose);
					first=false;
				}
			}
			
			name += ")" + String.valueOf(cClose);
		}
		return name;
	}

	/**
	 * Adds a parameter to the Operation
	 * @param parameter a Parameter to add to the Operation
	 */
	public void addParameter(Parameter parameter) {
		if(_parameters == null) {
			_parameters = new Parameter[1];
			_parameters[0] = parameter;
		} else {
			// The array grows by one slot per call, so each add copies every earlier element.
			Parameter[] temp = new Parameter[_parameters.length + 1];
			for(int i = 0; i < _parameters.length; i++) {
				temp[i] = _parameters[i];
			}
			temp[_parameters.length] = parameter;
			_parameters = temp;
		}
		// The link is kept on both sides. The Parameter records this Operation as a backward link,
		// and removeParameter undoes both.
		parameter.addBackwardLink(this);
	}

	/**
	 * Remove a parameter attached to this Operation
	 * @param parameter the Parameter to remove from this operation.
	 */
	public void removeParameter(Parameter parameter) {
		if(_parameters != null) {
			if(_parameters.length > 1) {
				Parameter[] temp = new Parameter[_parameters.length - 1];
				int index = 0;
				for (int i = 0; i < _parameters.length; i++) {
					if(_parameters[i] != parameter) {
						if (index >= temp.length) {
							// not found
							temp = null;
							break;
						}
						temp[index++] = _parameters[i];
					}
				}
				if (temp != null) {
					_parameters = temp;
				}
			} else {
				if (_parameters[0] == parameter) {
					_parameters = null;
				}
			}
		}
		// The backward link is removed from the Parameter even when it was not found in this
		// Operation's list.
		parameter.removeBackwardLink(this);
	}

	/**
	 * Returns the number of backward links linked to this Operation
	 * @return the number of backward links to this Operation
	 */
	public int getBackwardLinkCount() {
		int count = 0;
		if(_refBackwardLinks != null) {
			count = _refBackwardLinks.length;
		}
		return count;
	}

	/**
	 * Returns the Nth backward link
	 * @param index an index
	 * @return a Parameter
	 */
	public Parameter getBackwardLink(int index) {
		Parameter parameter = null;
		if(_refBackwardLinks != null)
		{
			// An index past the end gives null instead of throwing.
			if (_refBackwardLinks.length > index)
				parameter = _refBackwardLinks[index];
		}
		return parameter;
	}

	/**
	 * Adds a new Parameter as backward link to this Operation
	 * @param link a Parameter to add to this Operation as backward link.
	 */
	protected void addBackwardLink(Parameter link) {
		if(_refBackwardLinks == null){
			_refBackwardLinks = new Parameter[1];
			_refBackwardLinks[0] = link;
		} else {
			Parameter[] temp = new Parameter[_refBackwardLinks.length + 1];
			for(int i = 0; i < _refBackwardLinks.length; i++) {
				temp[i] = _refBackwardLinks[i];
			}
			temp[_refBackwardLinks.length] = link;
			_refBackwardLinks = temp;
		}
	}

	/**
	 * Removes a Parameter as backward link from this Operation
	 * @param link a Parameter to remove from the backward link list from this operation
	 */
	protected void removeBackwardLink(Parameter link) {
		if(_refBackwardLinks != null) {
			if(_refBackwardLinks.length > 1) {
				Parameter[] temp = new Parameter[_refBackwardLinks.length - 1];
				int index = 0;
				for(int i = 0; i < _refBackwardLinks.length; i++) {
					if(_refBackwardLinks[i] != link) {
						if (index >= temp.length) {
							// not found
							temp = null;
							break;
						}
						temp[index++] = _refBackwardLinks[i];
					}
				}
				if (temp != null) {
					_refBackwardLinks = temp;
				}
			} else {
				if(_refBackwardLinks[0] == link)
					_refBackwardLinks = null;
			}
		}
	}

	/**
	 * Splits an Operation string into small chunk of Operation strings.
	 * A String can have more than one operation or multiple groups of Operation.<br />
	 * This method is used to decode an operation string and identify each Operation
	 * as a block.
	 * @param cOpen channel open character
	 * @param cClose channel close character
	 * @param operations an operation string to split.
	 * @return an array of Operation strings.
	 */
	public static String[] splitInOperationStrings(char cOpen, char cClose, String operations)
	{
		ArrayListString list = new ArrayListString();
		int start = 0;
		int max = operations.length();
		char current;
		boolean inside = false;
		int counter = 0;

		// Only the outermost channel block becomes a chunk. Nested opens and closes are counted so
		// the matching close is found. With cOpen '{' and cClose '}', "ab{x({y})}cd" gives "ab",
		// "{x({y})}" and "cd". A close outside any block is ignored.
		for (int i = start; i < max; i++) {
			current = operations.charAt(i);
			if (current == cOpen) {
				if (!inside) {
					inside = true;
					if (i > start) {
						list.add(operations.substring(start, i));
						start = i;
					}
				} else {
					counter++;
				}
			}
			if (current == cClose) {
				if (inside) {
					if (counter == 0) {
						list.add(operations.substring(start, i + 1));
						start = i + 1;
						inside = false;
					} else {
						counter--;
					}
				}
			}
		}
		// Any text left over, including an unclosed block, is returned as one last chunk.
		if (start < max) {
			list.add(operations.substring(start, max));
		}

		return list.toArray(new String[list.size()]);
	}

	/**
	 * Retrieves if the passed string represents an Operation (as a string) or not.<p />
	 * An operation can be detected by looking at the first and last character.<br />
	 * If the first character is the open character and the last character is the
	 * close character then it can be an Operation.<br />
	 * If this method returns true, it doesn't guarantee that it is an Operation, but perhaps.
	 * To obtain this information, use {@link #createOperation} the Operation will not
	 * be null.
	 * @param cOpen channel open character
	 * @param cClose channel close character
	 * @param operation a string representing an Operation that is supposed to check.
	 * @return true if it is an Operation otherwise false.
	 */
	public static boolean isAnOperation(char cOpen, char cClose, String operation) {
		boolean thisIsAnOperation = false;
		// Only the first and last characters are checked. A true result does not mean
		// createOperation will succeed.
		if (operation.charAt(0) == cOpen &&
				operation.charAt(operation.length() - 1) == cClose)
		{
			thisIsAnOperation = true;
		}

		return thisIsAnOperation;
	}
	
	/**
	 * Creates an Operation from an Operation string.
	 * It doesn't do any operation check. For this use {@link #isAnOperation}
	 * @param cOpen channel open character
	 * @param cClose channel close character
	 * @param operation a string containing an Operation
	 * @return an Operation object or null if operation string is not an operation.
	 */
	public static Operation createOperation(char cOpen, char cClose, String operation) {
		Operation result = null;
		// The first and last characters are dropped unchecked, so they are assumed to be the
		// channel characters.
		String body = operation.substring(1,operation.length()-1);

		int parenthesis = body.indexOf('(');
		// The name must have at least one character before '('. Without a '(', or with an unknown
		// name, the result is null.
		if (parenthesis > 0) {
			String name = body.substring(0, parenthesis);
			String argsPart = body.substring(parenthesis);

			Prototype prototype = searchPrototype(name);
			if (prototype != null) {
				result = new Operation(prototype);
				String[] parameters = retrieveStringBetweenParenthesis(argsPart);

				// A Prototype with no parameters accepts whatever is written between the
				// parentheses. Otherwise the argument count must match exactly, or the result is
				// null.
				if (prototype.getParametersCount() > 0) {
					if (parameters != null && prototype.getParametersCount() == parameters.length) {
						for (int i = 0; i < parameters.length; i++) {
							String para = parameters[i];
							Parameter parameter = Parameter.createParameter(cOpen, cClose, para);
							if (parameter == null) {
								// invalid operation, parameter is malformed
								// we return null
								result = null;
								break;
							} else {
								result.addParameter(parameter);
							}
						}
					} else {
						result = null;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Splits the argument part of an Operation into individual parameters.<br />
	 * If the argument contains commas, it will return multiple parameters.<br />
	 * It returns null if there is no parameter.
	 * @param operation a string representing the Operation and its parameters
	 * @return an array of parameter or null
	 */
	static String[] retrieveStringBetweenParenthesis(String operation)
	{
		String[] result = null;
		ArrayListString list = new ArrayListString();
		int start = 0;
		int max = operation.length();
		int inside = 0;
		char current;

		// Only commas at depth 1 split arguments, so nested parentheses stay whole. "(1,f(2,3))"
		// gives "1" and "f(2,3)". An empty last argument, as in "(a,)", is dropped, and "()" gives
		// null.
		for (int i = 0; i < max; i++) {
			current = operation.charAt(i);
			if (current == ',' && inside == 1) {
				list.add(operation.substring(start, i));
				start = i + 1;
			} else if (current == '(') {
				inside++;
				if (inside == 1) {
					start = i + 1;
				}
			} else if (current == ')') {
				if (inside == 1 && i > start) {
					list.add(operation.substring(start, i));
				}
				inside--;
				// Extra closing parentheses cannot push the depth below zero.
				if (inside < 0) {
					inside = 0;
				}
			}
		}

		if (list.size() > 0) {
			result = new String[list.size()];
			result = list.toArray(result);
		}

		return result;
	}
	
	/**
	 * Search a Specific Prototype from the built-in operation list.
	 * @param name name of the Operation
	 * @return a built-in Prototype or null.
	 */
	static Prototype searchPrototype(String name)
	{
		Prototype result = null;

		for (int  i = 0; i < Operations.AvailableOperations.length; i++) {
			Prototype search = Operations.AvailableOperations[i];
			// The name match ignores case, and the first matching entry wins.
			if (search.getName().equalsIgnoreCase(name)) {
				result = search;
				break;
			}
		}

		return result;
	}

	/**
	 * <b>internal</b><br />
	 * Takes over all the backward links of the argument Operation and makes
	 * the linked Parameters refer to this Operation instead.
	 * @param existingOperation an existing Operation that this Operation replaces
	 */
	void moveBackwardLinksFrom(Operation existingOperation) {
		// Any backward links this Operation already had are replaced, not merged. The existing
		// Operation is left with none.
		_refBackwardLinks = existingOperation._refBackwardLinks;
		existingOperation._refBackwardLinks = null;
		int max = 0;
		if (_refBackwardLinks != null) {
			max = _refBackwardLinks.length;
		}
		Parameter parameter;
		for(int i = 0; i < max; i++) {
			parameter = _refBackwardLinks[i];
			// Each linked Parameter is asked to swap the existing Operation for this one, so the
			// links stay consistent on both sides.
			parameter.replaceOperation(existingOperation, this);
		}
	}

	/**
	 * Creates an Operation from a String
	 * @param operation a String that is supposed to be a value
	 * @return an Operation that is actually a value, not an Operation
	 */
	static Operation createValue(String operation) {
		return new Operation(operation);
	}

	/**
	 * Checks if a string is a number or not
	 * @param string a String
	 * @return true if this string is a number otherwise false.
	 */
	public static boolean isNumber(String string)
	{
		boolean isNumber = true;
		int max = string.length();
		char current;

		for (int i = 0; i < max; i++) {
			current = string.charAt(i);
			// Only digits and '-' are accepted, anywhere in the string. So "-", "1-2" and the
			// empty string all count as numbers.
			if (!(((current >= '0') && (current <= '9')) || (current == '-'))) {
				isNumber = false;
				break;
			}
		}
		return isNumber;
	}

	/**
	 * Retrieves the name of the Operation.<br />
	 * A value does have a name, it is actually the value.
	 * @return the name of the Operation
	 */
	public String getName() {
		String name = null;
		if (_value != null) {
			name = _value;
		} else {
			if (_prototype != null) {
				name = _prototype.getName();
			}
		}
		return name;
	}

	/**
	 * Retrieves the Operation type from its prototype.
	 * @return an integer representing the Operation type
	 */
	public int getType() {
		// Without a Prototype the type is 2, the same as a non-numeric value.
		int type = TypeName.Type.STRING;
		if (_prototype != null) {
			type = _prototype.getType();
		}
		return type;
	}

	/**
	 * Retrieves the number of Parameter(s) of this Operation.<br />
	 * If represents a value, the number of Parameter is zero.
	 * @return the number of Parameter(s)
	 */
	public int getParameterCount() {
		int count = 0;
		if (_parameters != null) {
			count = _parameters.length;
		}
		return count;
	}

	/**
	 * Retrieves the parameter at the specified index.
	 * @param index the parameter at the specified index. 
	 * @return a Parameter or null if index is invalid
	 */
	public Parameter getParameter(int index) {
		Parameter parameter=null;
		if(_parameters != null && _parameters.length > index) {
			parameter = _parameters[index];
		}
		return parameter;
	}

	/**
	 * Creates a sequential list of Operation relative to this Operation.<br />
	 * The sequential list is a flat list of Operation without dependencies. 
	 * The result, if successful, is a list representing all the Operation hierarchy,
	 * with each Operation placed after the Operations it depends on.
	 * @param list a list of Operation returned.
	 * @param callback a call back to call when a new Operation is added to the list.
	 * @return true if no error otherwise false
	 */
	public boolean createSingleList(ArrayListOperation list, Operations.Callback callback) {
		boolean success = true;
		
		if( _parameters != null ) {
			for (int j=0;success && j<_parameters.length;j++) {
				Parameter param = _parameters[j];
				int max = param.getOperationCount();
				Operation child;
				// Children are listed before their parent (post-order), so every Operation's index
				// is higher than the indexes of the Operations it depends on. Values are not
				// recursed into.
				for (int i = 0; i < max; i++){
					child = param.getOperation(i);
					if (!child.isValue()) {
						success = child.createSingleList(list, callback);
					}
					// The first failure, from a child or from the callback, stops the walk, and
					// later siblings are never visited.
					if (!success) break;
				}
			}
		}
		
		if (success) {
			// Everything is appended except a value that is linked as a Parameter. A standalone
			// value, with no backward links, still gets its own entry.
			if (!isAParameter() || !isValue())
			{
				// The index is set to list.size() before the add, so it equals this Operation's
				// position in the list.
				setSingleListIndex(list.size());
				list.add(this);
				success = callback.addItem(this);
			}
		}
		return success;
	}

	/**
	 * Retrieves if this Operation is a Parameter of another Operation
	 * @return true if at least one Operation links to this Operation
	 */
	private boolean isAParameter() {
		boolean isParameter = false;
		if (_refBackwardLinks != null) {
			if (_refBackwardLinks.length > 0) {
				isParameter = true;
			}
		}
		return isParameter;
	}

	/**
	 * Define the position of this Operation in the sequential list.
	 * @param index an index
	 */
	private void setSingleListIndex(int index) {
		_singleListIndex = index;
	}

	/**
	 * Check if this Operation represents a value (no dependencies) or an Operation
	 * @return true if represents a value
	 */
	public boolean isValue()
	{
		boolean isValue = false;
		if (_value != null) {
			isValue = true;
		}
		return isValue;
	}

	/**
	 * Retrieves the position of this Operation if inserted in a sequential Operation list.
	 * @return an index
	 */
	public int getSingleListIndex()
	{
		return _singleListIndex;
	}

	/**
	 * Displays this operation as text
	 * @return a string that represent this Operation
	 */
	public String display()
	{
		String display = getName();
		// A value is displayed by its name alone. An Operation always shows parentheses, even with
		// no parameters.
		if (!isValue()) {
			display += "(";
			if (_parameters != null && _parameters.length > 0) {
				boolean first = true;
				for (int i = 0; i < _parameters.length; i++) {
					Parameter para = _parameters[i];
					if (!first) {
						display += ",";
					}
					display += para.display();
					first = false;
				}
			}
			display += ")";
		}
		return display;
	}

	/**
	 * Remove all Parameter that are attached to this Operation
	 */
	public void removeAllParameters() {
		if(this._parameters != null) {
			int max = _parameters.length;
			for(int i = 0; i < max; i++) {
				// This Operation is unlinked from each Parameter before the array is dropped, so
				// no Parameter keeps pointing back to it.
				_parameters[i].removeBackwardLink(this);
				_parameters[i] = null;
			}
			_parameters = null;
		}
	}

	/**
	 * Checks if this Operation has a backward link (maybe several).<br />
	 * A backward link is a Parameter of another Operation that uses this Operation.
	 * @return true if it has at least one backward link
	 */
	public boolean hasBackwardLink() {
		return _refBackwardLinks != null && _refBackwardLinks.length > 0;
	}

	/** <b>Internal</b><br />
	 * Checks if this operation is directly a parameter of a given Operation provided 
	 * as argument.
	 * @param operation a given Operation
	 * @return true if this Operation is a parameter of the given Operation
	 */
	boolean isAParameterOf(Operation operation)
	{
		boolean isParameterOf = false;

		if (operation != null) {
			if (_refBackwardLinks != null) {
				Parameter parameter;
				Operation oper;
				int max = 0;
				if (_refBackwardLinks != null) {
					max = _refBackwardLinks.length;
				}

				// This checks two levels: each Parameter linking to this Operation, then each
				// Operation owning that Parameter. Only direct parents match.
				for (int i = 0; i < max; i++) {
					parameter = _refBackwardLinks[i];
					for (int j = 0; j < parameter.getBackwardLinksCount(); j++) {
						oper = parameter.getBackwardLink(j);
						if (oper == operation) {
							isParameterOf = true;
							break;
						}
					}
					if (isParameterOf) break;
				}
			}
		}

		return isParameterOf;
	}
}
