/* Stand-in for the scanner SDK, which is not served: written from how this project calls it. */
package com.belvomex.scanapi;

public interface ISktScanDecodedData {
  char[] getData();

  int getSymbologyID();

  String getSymbologyName();
}
