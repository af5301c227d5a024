/* Stand-in for the scanner SDK, which is not served: written from how this project calls it. */
package com.belvomex.scanapi;

public final class SktClassFactory {
  private SktClassFactory() {
  }

  public static ISktScanApi createScanApiInstance() {
    return new ScanApiSession();
  }

  /** A device handle of that ScanAPI, to be opened with the guid of an arrival. */
  public static ISktScanDevice createDeviceInstance(ISktScanApi scanApi) {
    return new ScanDeviceHandle((ScanApiSession) scanApi);
  }

  public static ISktScanObject createScanObject() {
    return new SktScanObject();
  }
}
