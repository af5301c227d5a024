/* Stand-in for the scanner SDK, which is not served: written from how this project calls it. */
package com.belvomex.scanapi;

/** Event IDs: 0 error (the result is the message result), 1 decoded data. */
public interface ISktScanEvent {
  int getID();

  ISktScanDecodedData getDataDecodedData();
}
