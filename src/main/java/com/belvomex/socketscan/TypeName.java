/*
 * Describes a named parameter with a value type (INT or STRING) and a bit mask of the kinds of
 * input it accepts. The accept helpers each test one bit of that mask, and isValueCorrect checks a
 * string against the type, using Operation.isNumber for INT.
 */
package com.belvomex.socketscan;

class TypeName {
    String _name;
    int _type;
    int _accept;

    interface Type {
        int INT = 1;
        int STRING = 2;
    }

    /**
     * Bit flags that combine by OR: an accept of 3 makes acceptFreeString and acceptDecodedData
     * true and acceptResultLine false.
     */
    interface Accept {
        int NA = 0;
        int FREE_STRING = 1;
        int DECODED_DATA = 2;
        int RESULT_LINE = 4;
    }

    /**
     * The two-argument form sets no accept flags (NA).
     */
    public TypeName(String name, int type) {
        this._name = name;
        this._type = type;
        this._accept = 0;
    }

    public TypeName(String name, int type, int accept) {
        this._name = name;
        this._type = type;
        this._accept = accept;
    }

    public String getName()
    {
        return _name;
    }

    public int getType()
    {
        return _type;
    }

    /**
     * Any type other than INT is shown as String.
     */
    public String displayType() {
        String type = "String";
        if (this._type == Type.INT) {
            type = "int";
        }
        return type;
    }

    boolean acceptDecodedData() {
        boolean accept = false;
        if ((this._accept & Accept.DECODED_DATA) == Accept.DECODED_DATA) {
            accept = true;
        }
        return accept;
    }

    boolean acceptFreeString() {
        boolean accept = false;
        if ((this._accept & Accept.FREE_STRING) == Accept.FREE_STRING) {
            accept = true;
        }
        return accept;
    }

    boolean acceptResultLine() {
        boolean accept = false;
        if ((this._accept & Accept.RESULT_LINE) == Accept.RESULT_LINE) {
            accept = true;
        }
        return accept;
    }

    public boolean isValueCorrect(String valuestr) {
        boolean correct = true;
        // Null or empty is always rejected; a non-empty value of a non-INT type is accepted
        // whatever its content.
        if (valuestr == null || valuestr.length() <= 0) {
            correct = false;
        }
        else if (this._type == TypeName.Type.INT && !Operation.isNumber(valuestr)) {
            correct = false;
        }
        return correct;
    }
}
