/*
 * Holds a function's return type and name as one TypeName, plus an optional array of parameter
 * TypeNames, and renders them as a signature string. Both constructors copy the parameters through
 * clone, so a null or empty array leaves _parameters null and getParametersCount reports zero. The
 * index getters use that count and fall back to an empty name, the STRING type or null when the
 * index is at or past it.
 */
package com.belvomex.socketscan;

/*
        Manage a function prototype: a return type and name plus its list of parameters.
*/
class Prototype {
    private TypeName _typeName;
    private TypeName[] _parameters;

    public Prototype(String sName, int iType, TypeName[] oParameters) {
        _typeName = new TypeName(sName, iType);
        if (oParameters != null) {
            // clone returns null for a zero-length array, so an empty parameter list is stored the
            // same way as no list.
            _parameters = clone(oParameters);
        }
    }

    public Prototype(Prototype oSource) {
        // A new TypeName is built from the source's fields, so the two prototypes do not share a
        // return-type object.
        _typeName = new TypeName(oSource._typeName._name, oSource._typeName._type);
        if (oSource._parameters != null) {
            _parameters = clone(oSource._parameters);
        }
    }

    public String getName() {
        return _typeName.getName();
    }

    public int getType() {
        return _typeName.getType();
    }

    public int getParametersCount() {
        int iCount = 0;
        if (_parameters != null) {
            iCount = _parameters.length;
        }

        return iCount;
    }

    public String getParameterName(int iIndex) {
        String sParameterName = "";
        if (iIndex < getParametersCount()) {
            sParameterName = _parameters[iIndex].getName();
        }
        return sParameterName;
    }

    public int getParameterType(int iIndex) {
        // Type returned when there is no parameter at this index
        int iType = TypeName.Type.STRING;
        if (iIndex < getParametersCount()) {
            iType = _parameters[iIndex].getType();
        }
        return iType;
    }

    public TypeName getParameter(int iIndex) {
        TypeName oParameter = null;
        if (iIndex < getParametersCount()) {
            oParameter = _parameters[iIndex];
        }
        return oParameter;
    }

    public String displayPrototype()
    {
        // Display type and function name
        String sPrototype = _typeName.displayType() + " " + _typeName.getName();
        sPrototype += "(";
        if(_parameters != null && _parameters.length > 0) {
            // Display parameters
            boolean bFirst = true;
            for (TypeName oParam : _parameters) {
                if (!bFirst)
                    sPrototype += ",";
                else
                    bFirst = false;
                // Every parameter after the first is preceded by a comma with no space, and each
                // one is written as its displayed type, a space and its name.
                sPrototype += oParam.displayType() + " " + oParam.getName();
            }
        }
        sPrototype += ")";

        // Return the final string
        return sPrototype;
    }

    static TypeName[] clone(TypeName[] oSource) {
        TypeName[] oTarget = null;
        if (oSource != null && oSource.length > 0) {
            oTarget = new TypeName[oSource.length];
            for (int iIndex = 0; iIndex < oSource.length; iIndex++) {
                // Only references are copied, so the source and the new array share the same
                // TypeName objects.
                oTarget[iIndex] = oSource[iIndex];
            }
        }
        return oTarget;
    }
}
