/* Stand-in for the scanner SDK, which is not served: written from how this project calls it. */
package com.belvomex.scanapi;

/**
 * A message from ScanAPI. IDs: 1 device arrival, 2 device removal, 3 terminate, 4 get complete,
 * 5 set complete, 6 event.
 */
public interface ISktScanMsg {
  int getID();

  long getResult();

  String getDeviceGuid();

  String getDeviceName();

  long getDeviceType();

  ISktScanDevice getDeviceInterface();

  ISktScanEvent getEvent();
}
