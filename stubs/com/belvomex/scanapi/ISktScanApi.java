/* Stand-in for the scanner SDK, which is not served: written from how this project calls it. */
package com.belvomex.scanapi;

/** ScanAPI: a device handle with a message queue. */
public interface ISktScanApi extends ISktScanDevice {
  /**
   * Waits up to timeoutMs for a message. Returns 0 with the message in out[0], 1 when nothing
   * came in time, or a negative error (for example when ScanAPI is not open).
   */
  long WaitForScanObject(ISktScanObject[] out, long timeoutMs);

  long ReleaseScanObject(ISktScanObject scanObj);
}
