/* Stand-in for the scanner SDK, which is not served: written from how this project calls it. */
package com.belvomex.scanapi;

/**
 * A ScanAPI handle: ScanAPI itself or one scanner. Get and set answer later through a message
 * 4 (get complete) or 5 (set complete); the return value only says whether the request was taken.
 */
public interface ISktScanDevice {
  /** Opens ScanAPI (null) or the device whose guid came with an arrival message. */
  long Open(String deviceGuid);

  long Close();

  long GetProperty(ISktScanObject scanObj);

  long SetProperty(ISktScanObject scanObj);
}
