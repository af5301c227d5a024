/* Stand-in for the scanner SDK, which is not served: written from how this project calls it. */
package com.belvomex.scanapi;

/**
 * A property: its ID, the type of the value it carries (0 none, 2 byte, 3 ulong, 4 array,
 * 5 string, 6 version, 7 symbology, 8 object) and a context given back untouched with the answer.
 */
public interface ISktScanProperty {
  int getID();

  void setID(int id);

  int getType();

  void setType(int type);

  Object getContext();

  void setContext(Object context);

  char getByte();

  void setByte(char value);

  long getUlong();

  void setUlong(long value);

  ISktScanString getString();

  ISktScanArray getArray();

  ISktScanVersion getVersion();

  ISktScanSymbology getSymbology();

  Object getObject();

  void setObject(Object value);
}
