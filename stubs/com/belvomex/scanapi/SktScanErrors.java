/* Stand-in for the scanner SDK, which is not served: written from how this project calls it. */
package com.belvomex.scanapi;

/** Result codes: zero or positive is a success, negative an error. */
public final class SktScanErrors {
  private SktScanErrors() {
  }

  public static final long ESKT_NOERROR = 0;
  /** WaitForScanObject: nothing came within the wait. */
  public static final long ESKT_WAITTIMEOUT = 1;
  public static final long ESKT_NOTSUPPORTED = -15;
  public static final long ESKT_INVALIDPARAMETER = -17;
  public static final long ESKT_NODEVICE = -18;
  public static final long ESKT_UNABLEINITIALIZE = -21;
  public static final long ESKT_NOCOMMUNICATION = -27;
  public static final long ESKT_NOTOPEN = -31;
  public static final long ESKT_PROFILENAMEEXISTS = -80;

  public static boolean SKTSUCCESS(long result) {
    return result >= 0;
  }
}
