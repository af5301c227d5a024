/*
 * Holds the operations that make up one parameter value, together with the operations that refer
 * back to this parameter. `addOperation` and `removeOperation` update both sides of the link,
 * recording this parameter in the operation's backward links. The static helpers grow and shrink
 * arrays by copying, with null standing for empty. `createParameter` parses a delimited string
 * into a Parameter and gives null if any piece fails to parse.
 */
package com.belvomex.socketscan;

class Parameter {
	/**
	 * The operations forming this parameter's value, in order; null when there are none.
	 */
	private Operation[] _operations;
	/**
	 * Operations recorded as linking back to this parameter; null when there are none.
	 */
	private Operation[] _refBackwardLink;

	public Parameter() {
	}

	/**
	 * Records the operation here, then registers this parameter in the operation's backward links
	 * so both sides stay in step.
	 */
	public void addOperation(Operation operation) {
		_operations = addOperation(_operations, operation);
		operation.addBackwardLink(this);
	}

	public void removeOperation(Operation operation) {
		operation.removeBackwardLink(this);
		_operations = removeOperation(_operations, operation);
	}

	public void addBackwardLink(Operation operation) {
		_refBackwardLink = addOperation(_refBackwardLink, operation);
	}

	public void removeBackwardLink(Operation operation) {
		_refBackwardLink = removeOperation(_refBackwardLink, operation);
	}

	/**
	 * Returns a new array one slot longer with `operation` at the end; a null `list` gives a
	 * one-element array.
	 */
	public static Operation[] addOperation(Operation[] list, Operation operation) {
		Operation[] temp;
		
		if (list == null) {
			temp = new Operation[]{operation};
		} else  {
			temp = new Operation[list.length+1];
			for(int i = 0; i < list.length; i++) {
				temp[i] = list[i];
			}
			temp[list.length] = operation;
		}
		return temp;
	}

	/**
	 * Same rules as `Operations.remove`: an operation that is absent leaves the array unchanged.
	 * For example, [A,B] without C: A fills the single slot, B overflows it, and the original
	 * array is returned. A one-element list becomes null only when it holds `operation`.
	 */
	public static Operation[] removeOperation(Operation[] list, Operation operation) {
		if (list != null) {
			if (list.length > 1) {
				Operation[] temp = new Operation[list.length-1];

				int index = 0;
				for(int i = 0; i < list.length; i++) {
					if (list[i] != operation) {
						if (index >= temp.length) {
							temp = null;
							break;
						}
						temp[index++] = list[i];
					}
				}

				if (temp != null) {
					list = temp;
				}
			} else {
				if (list[0] == operation) {
					list = null;
				}
			}
		}

		return list;
	}

	/**
	 * Stops at the first piece that fails to parse and returns null, discarding the operations
	 * already added.
	 */
	public static Parameter createParameter(char cOpen, char cClose, String parameter) {
		Parameter result = new Parameter();
		Operation[] newOperation = new Operation[1];
		String[] operationStrings = Operation.splitInOperationStrings(cOpen, cClose, parameter);
		for(int i = 0; i < operationStrings.length; i++) {
			String operation = operationStrings[i];
			if (Operations.Result.isSuccessful(Operations.createOperation(cOpen, cClose, operation, newOperation))) {
				result.addOperation(newOperation[0]);
			} else {
				result = null;
				break;
			}
		}
		return result;
	}

	/**
	 * A single operation gives its name; several give their operation strings joined together;
	 * none gives null.
	 */
	public String getName(char cOpen, char cClose) {
		String name = null;
		
		if ((_operations != null) && (_operations.length >= 1)) {
			if (_operations.length == 1) {
				name = _operations[0].getName();
			} else {
				for(int i = 0; i < _operations.length; i++) {
					Operation op = _operations[i];
					name = (name == null ? "" : name) + op.getOperationString(cOpen, cClose);		// append the operation string
				}
			}
		}
		
		return name;
	}

	public String getOperationString(char cOpen, char cClose) {
		String name = null;
		
		if ((_operations != null) && (_operations.length >= 1)) {
			if (_operations.length == 1) {
				name = _operations[0].getOperationString(cOpen, cClose);
			} else {
				for(int i = 0; i < _operations.length; i++) {
					Operation op = _operations[i];
					name = (name == null ? "" : name) + op.getOperationString(cOpen, cClose);	// append the operation string
				}
			}
		}
		
		return name;
	}

	public int getOperationCount() {
		int count = 0;
		
		if (_operations != null) {
			count = _operations.length;
		}
		
		return count;
	}

	public Operation getOperation(int index) {
		Operation operation = null;
		
		if ((_operations != null) && (index < _operations.length)) {
			operation = _operations[index];
		}
		
		return operation;
	}

	public int getBackwardLinksCount() {
		int count = 0;
		
		if (_refBackwardLink != null) {
			count = _refBackwardLink.length;
		}
		
		return count;
	}

	public Operation getBackwardLink(int index) {
		Operation operation = null;
		
		if ((_refBackwardLink != null) && (index < _refBackwardLink.length)) {
			operation = _refBackwardLink[index];
		}
		
		return operation;
	}

	/**
	 * Replaces every matching slot but leaves backward links untouched.
	 */
	public void replaceOperation(Operation existing, Operation newOperation) {
		int max = (_operations != null) ? _operations.length : 0;
		for(int i = 0; i < max; i++) {
			if (_operations[i] == existing) {
				_operations[i] = newOperation;
			}
		}
	}

	public String display() {
		String display = "";
		
		if ((_operations != null) && (_operations.length > 0)) {
			for(int i = 0; i < _operations.length; i++) {
				Operation operation = _operations[i];
				if (operation.isValue() == false) {
					display += "Line "+String.valueOf(operation.getSingleListIndex()+1)+":";
				}
				display += operation.display();
			}
		}
		
		return display;		
	}

};
