/*
 * Keeps an ordered top-level list of Operation objects, turns it into a delimited string and back,
 * and builds a flat "single list" of operations for display. The array `_operations` is grown and
 * shrunk by copying into a new array, and null stands for an empty list. `flatten` writes the two
 * delimiter characters first so that `unflatten` can read them back before splitting the rest into
 * operations through `createOperation`. `createSingleList` must run before the single-list
 * getters, because it alone fills `_singleList`, and it rebuilds the list from scratch on each
 * call. `AvailableOperations` is a static catalogue of operation prototypes with their parameter
 * types and accepted sources.
 */
package com.belvomex.socketscan;

import com.belvomex.socketscan.TypeName.Accept;
import com.belvomex.socketscan.TypeName.Type;

public class Operations {
	/**
	 * Each Prototype gives a name, a return type and its parameters; the first two take no
	 * parameters (null). The Accept flags are combined with a bitwise OR, so one parameter can
	 * take several kinds of source: `input` accepts both DECODED_DATA and RESULT_LINE.
	 */
	public static final Prototype AvailableOperations[] = {
		new Prototype("DecodedData", Type.STRING, null),
		new Prototype("DecodedDataWithoutTrailer", Type.STRING, null),
		new Prototype("TruncateFromBeginning", Type.STRING, new TypeName[]{new TypeName("input", Type.STRING, Accept.DECODED_DATA | Accept.RESULT_LINE),new TypeName("nbChars", Type.INT, Accept.FREE_STRING | Accept.RESULT_LINE)}),
		new Prototype("TruncateFromEnd", Type.STRING, new TypeName[]{new TypeName("input", Type.STRING, Accept.DECODED_DATA | Accept.RESULT_LINE),new TypeName("nbChars", Type.INT, Accept.FREE_STRING | Accept.RESULT_LINE)}),
		new Prototype("Replace", Type.STRING, new TypeName[]{new TypeName("input", Type.STRING, Accept.DECODED_DATA | Accept.RESULT_LINE),new TypeName("search", Type.STRING, Accept.FREE_STRING | Accept.RESULT_LINE),new TypeName("replace", Type.STRING, Accept.FREE_STRING | Accept.RESULT_LINE)}),
		new Prototype("Substitute", Type.STRING, new TypeName[]{new TypeName("input", Type.STRING, Accept.DECODED_DATA | Accept.RESULT_LINE),new TypeName("strCharToReplace", Type.STRING, Accept.DECODED_DATA | Accept.RESULT_LINE),new TypeName("strNewValue", Type.STRING, Accept.FREE_STRING | Accept.RESULT_LINE)}),
		new Prototype("EscapeCharacter", Type.STRING, new TypeName[]{new TypeName("escapeCharacterInHex", Type.STRING, Accept.FREE_STRING)}),
		new Prototype("InsertAfterIndex", Type.STRING, new TypeName[]{new TypeName("input", Type.STRING, Accept.DECODED_DATA | Accept.RESULT_LINE),new TypeName("index", Type.INT, Accept.FREE_STRING | Accept.RESULT_LINE),new TypeName("insert", Type.STRING, Accept.FREE_STRING | Accept.RESULT_LINE)}),
		new Prototype("InsertBeforeIndex", Type.STRING, new TypeName[]{new TypeName("input", Type.STRING, Accept.DECODED_DATA | Accept.RESULT_LINE),new TypeName("index", Type.INT, Accept.FREE_STRING | Accept.RESULT_LINE),new TypeName("insert", Type.STRING, Accept.FREE_STRING | Accept.RESULT_LINE)}),
		new Prototype("FindFirstFromIndex", Type.INT, new TypeName[]{new TypeName("input", Type.STRING, Accept.DECODED_DATA | Accept.RESULT_LINE),new TypeName("start", Type.INT, Accept.FREE_STRING | Accept.RESULT_LINE),new TypeName("search", Type.STRING, Accept.FREE_STRING | Accept.RESULT_LINE),new TypeName("offset", Type.INT, Accept.FREE_STRING | Accept.RESULT_LINE)}),
		new Prototype("FindLastFromIndex", Type.INT, new TypeName[]{new TypeName("input", Type.STRING, Accept.DECODED_DATA | Accept.RESULT_LINE),new TypeName("start", Type.INT, Accept.FREE_STRING | Accept.RESULT_LINE),new TypeName("search", Type.STRING, Accept.FREE_STRING | Accept.RESULT_LINE),new TypeName("offset", Type.INT, Accept.FREE_STRING | Accept.RESULT_LINE)}),
		new Prototype("MakeUpperCase", Type.STRING, new TypeName[]{new TypeName("input", Type.STRING, Accept.DECODED_DATA | Accept.RESULT_LINE)}),
		new Prototype("MakeLowerCase", Type.STRING, new TypeName[]{new TypeName("input", Type.STRING, Accept.DECODED_DATA | Accept.RESULT_LINE)}),
		new Prototype("ReplaceNonPrintableCharacters", Type.STRING, new TypeName[]{new TypeName("input", Type.STRING, Accept.DECODED_DATA | Accept.RESULT_LINE),new TypeName("replace", Type.STRING, Accept.FREE_STRING | Accept.RESULT_LINE)}),
		new Prototype("TruncateAfterIndex", Type.STRING, new TypeName[]{new TypeName("input", Type.STRING, Accept.DECODED_DATA | Accept.RESULT_LINE),new TypeName("index", Type.INT, Accept.FREE_STRING | Accept.RESULT_LINE),new TypeName("offset", Type.INT, Accept.FREE_STRING | Accept.RESULT_LINE)}),
		new Prototype("TruncateBeforeIndex", Type.STRING, new TypeName[]{new TypeName("input", Type.STRING, Accept.DECODED_DATA | Accept.RESULT_LINE),new TypeName("index", Type.INT, Accept.FREE_STRING | Accept.RESULT_LINE),new TypeName("offset", Type.INT, Accept.FREE_STRING | Accept.RESULT_LINE)}),
		new Prototype("Substring", Type.STRING, new TypeName[]{new TypeName("input", Type.STRING, Accept.DECODED_DATA | Accept.RESULT_LINE),new TypeName("startIndex", Type.INT, Accept.FREE_STRING | Accept.RESULT_LINE),new TypeName("stopIndex", Type.INT, Accept.FREE_STRING | Accept.RESULT_LINE)}),
		new Prototype("Extract", Type.STRING, new TypeName[]{new TypeName("input", Type.STRING, Accept.DECODED_DATA | Accept.RESULT_LINE),new TypeName("from", Type.STRING, Accept.FREE_STRING | Accept.RESULT_LINE),new TypeName("to", Type.STRING, Accept.FREE_STRING | Accept.RESULT_LINE)})
	};

	/**
	 * `createSingleList` passes this to each top-level operation so that the caller is told about
	 * every Operation as it is added to the single list.
	 */
	interface Callback {
		boolean addItem(Operation op);
	}

	/**
	 * Null when the list is empty. `add` never leaves it at length zero, and `remove` sets it back
	 * to null when the last element goes.
	 */
	Operation[] _operations;
	/**
	 * Stays null until `createSingleList` runs; the single-list getters then return 0 or null.
	 */
	ArrayListOperation _singleList;

	/**
	 * Error codes are negative and success is zero, so `isSuccessful` only has to test for a value
	 * of zero or more.
	 */
	public static class Result {
		public static final int noError = 0;
		public static final int badFormat = -1;			// the format is not correct
		public static final int invalidOperation = -2;	// an invalid operation has been found
		public static final int invalidStringFormat = -3;// invalid string format
		public static final int invalidParameter = -4;	// invalid parameter

		public static boolean isSuccessful(int result) {
			return (result >= 0);
		}
	};

	/**
	 * Copies into an array one slot longer on each call, so the order of addition is kept and the
	 * same operation can be added twice.
	 */
	public void add(Operation op) {
		if (_operations == null) {
			_operations = new Operation[1];
			_operations[0] = op;
		} else {
			Operation[] temp = new Operation[_operations.length+1];
			for(int i = 0;i < _operations.length; i++) {
				temp[i] = _operations[i];
			}
			temp[_operations.length] = op;
			_operations = temp;
		}
	}

	/**
	 * Builds an array one slot shorter, keeping every element that is not `op`. If `op` is absent,
	 * the copy overflows and the list is left unchanged. For example, removing D from [A,B,C] puts
	 * A and B into a two-slot array; C then finds index 2 >= 2, temp becomes null, and
	 * `_operations` keeps all three.
	 */
	public void remove(Operation op) {
		if (_operations != null) {
			if (_operations.length > 1) {
				Operation[] temp = new Operation[_operations.length-1];

				int index = 0;
				for(int i = 0; i < _operations.length; i++) {
					if (_operations[i] != op) {
						if (index >= temp.length) {
							temp = null;
							break;
						}
						temp[index++] = _operations[i];
					}
				}

				if (temp != null) {
					_operations = temp;
				}
			} else if (_operations.length == 1) {
				// With a single element, the list only becomes empty if that element is `op`; any
				// other argument leaves it alone.
				if (_operations[0] == op) {
					_operations[0] = null;				
					_operations = null;
				}
			}
		}
	}

	/**
	 * The back links move to `newOperation` even when `op` is not found in the top-level array;
	 * only the first matching slot is replaced.
	 */
	public void replace(Operation op, Operation newOperation) {
		// make sure to preserve the same path
		newOperation.moveBackwardLinksFrom(op);

		// then replace
		if (_operations != null) {
			for(int i = 0; i < _operations.length; i++) {
				if (_operations[i] == op) {
					_operations[i] = newOperation;
					break;
				}
			}
		}
	}

	/**
	 * Swaps with the previous slot. For example, moving C up in [A,B,C] gives [A,C,B]. An
	 * operation that is first or absent leaves the array unchanged.
	 */
	public void moveUp(Operation operation) {
		int max = (_operations != null) ? _operations.length : 0;
		for(int i = 0; i < max; i++) {
			if ((_operations[i] == operation) && (i > 0)) {
				_operations[i] = _operations[i-1];
				_operations[i - 1] = operation;
				break;
			}
		}
	}

	/**
	 * Swaps with the next slot; an operation that is last or absent leaves the array unchanged.
	 */
	public void moveDown(Operation operation) {
		int max = (_operations != null) ? _operations.length : 0;
		for(int i = 0; i < max; i++) {
			if ((_operations[i] == operation) && ((i + 1) < max)) {
				_operations[i] = _operations[i + 1];
				_operations[i + 1] = operation;
				break;
			}
		}
	}

	String flatten(char cOpen, char cClose) {
		// The string starts with the two delimiters so that `unflatten` can recover them. An empty
		// list flattens to just those two characters, for example "{}".
		String flattenOperations = "" + cOpen + cClose;
		if (_operations != null) {
			for(int i = 0; i < _operations.length; i++) {
				Operation operation = _operations[i];
				flattenOperations += operation.getOperationString(cOpen, cClose);
			}
		}
		return flattenOperations;
	}

	/**
	 * Appends the parsed operations to the current contents without clearing them first. Returns
	 * the first error code met, or noError.
	 */
	int unflatten(String operations) {
		int result = Result.noError;
		char cOpen = 0;
		char cClose = 0;
		
		// At least one character must follow the two delimiters, so the two-character string
		// `flatten` gives for an empty list is reported as badFormat.
		if ((operations == null) || (operations.length() <= 2)) {
			result = Result.badFormat;
		} else {
			cOpen = operations.charAt(0);
			cClose = operations.charAt(1);
			operations = operations.substring(2);
		}
		
		if (Result.isSuccessful(result)) {
			// Equal opening and closing characters could not mark nesting, so they are rejected.
			if (cOpen == cClose) {
				result = Result.badFormat;
			}
		}
		
		if (Result.isSuccessful(result)) {
			// A one-element array serves as an out parameter for `createOperation`. Operations
			// parsed before a failure stay added, and parsing stops at that failure.
			Operation newOperation[] = new Operation[1];
			String[] list = Operation.splitInOperationStrings(cOpen, cClose, operations);
			for(int i = 0; i < list.length; i++) {
				String operation = list[i];
				result = createOperation(cOpen, cClose, operation, newOperation);
				if (Result.isSuccessful(result)) {
					add(newOperation[0]);
				} else {
					break;
				}
			}
		}
		
		return result;
	}

	/**
	 * `_singleList` is replaced with an empty list even when `callback` is null; in that case
	 * nothing is added and invalidParameter is returned. Otherwise each top-level operation is
	 * handed the shared list and callback in array order.
	 */
	public int createSingleList(Callback callback) {
		int result = Result.noError;

		_singleList = new ArrayListOperation();

		if (callback != null) {
			// create the single list
			if (_operations != null) {
				for(int i = 0; i < _operations.length; i++) {
					Operation op = _operations[i];
					op.createSingleList(_singleList, callback);
				}
			}
		} else {
			result = Result.invalidParameter;
		}

		return result;
	}

	/**
	 * Picks between parsing an operation and a literal value according to
	 * `Operation.isAnOperation`. The result is written to `operation[0]`, and a null result gives
	 * a distinct error code for each path.
	 */
	static int createOperation(char cOpen, char cClose, String operationString, Operation[] operation) {
		int result = Result.noError;

		if (Operation.isAnOperation(cOpen, cClose, operationString)) {
			operation[0] = Operation.createOperation(cOpen, cClose, operationString);
			if (operation[0] == null) {
				result = Result.invalidOperation;
			}
		} else {
			operation[0] = Operation.createValue(operationString);
			if (operation[0] == null) {
				result = Result.invalidStringFormat;
			}
		}

		return result;
	}

	public int getOperationCount() {
		int count = 0;
		
		if (_operations != null) {
			count = _operations.length;
		}
		
		return count;
	}

	/**
	 * An index at or past the end, or an empty list, gives null instead of throwing.
	 */
	public Operation getOperation(int index) {
		Operation operation = null;
		
		if ((_operations != null) && (_operations.length > index)) {
			operation = _operations[index];
		}
		
		return operation;
	}

	public int getOperationSingleListCount() {
		int count = 0;
		
		if (_singleList != null) {
			count = _singleList.size();
		}
		
		return count;
	}

	/**
	 * Indexes the single list, not the top-level array, so the position can refer to an operation
	 * that is not at the top level.
	 */
	public Operation getOperationFromSingleListIndex(int singleListIndex) {
		Operation operation = null;
		
		if ((_singleList != null) && (_singleList.size() > singleListIndex)) {
			operation = _singleList.get(singleListIndex);
		}
		
		return operation;
	}

	/**
	 * Gathers the operations to drop first and removes them afterwards, because `remove` replaces
	 * `_operations` and would otherwise change the array while it is being scanned. Every
	 * top-level operation that reports a backward link is removed from the top level.
	 */
	public void cleanupList() {
		if (_operations != null) {
			int index = 0;
			Operation[] list = new Operation[_operations.length];
			for(int i = 0; i < _operations.length; i++) {
				Operation operation = _operations[i];
				if (operation.hasBackwardLink() == true) {
					list[index++] = operation;
				}
			}
			
			for(int i = 0; i < index; i++) {
				Operation operation = list[i];
				remove(operation);
			}
		}
	}

};
