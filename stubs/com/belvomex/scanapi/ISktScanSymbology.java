/* Stand-in for the scanner SDK, which is not served: written from how this project calls it. */
package com.belvomex.scanapi;

/** A symbology of a scanner. Status: 0 off, 1 on, 2 not supported. */
public interface ISktScanSymbology {
  int getID();

  void setID(int id);

  int getFlags();

  void setFlags(int flags);

  int getStatus();

  void setStatus(int status);

  String getName();
}
