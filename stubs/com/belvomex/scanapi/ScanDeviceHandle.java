/* Stand-in for the scanner SDK, which is not served: written from how this project calls it. */
package com.belvomex.scanapi;

/** A scanner as seen through one ScanAPI session. */
final class ScanDeviceHandle implements ISktScanDevice {
  final ScanApiSession session;
  SimulatedScanner scanner;
  boolean open;

  ScanDeviceHandle(ScanApiSession session) {
    this.session = session;
  }

  public long Open(String deviceGuid) {
    synchronized (ScanApiCore.LOCK) {
      if (session == null || !session.open) {
        return SktScanErrors.ESKT_NOTOPEN;
      }
      SimulatedScanner found = null;
      for (SimulatedScanner s : ScanApiCore.scanners) {
        if (s.session == session && s.guid.equals(deviceGuid)) {
          found = s;
        }
      }
      if (found == null) {
        return SktScanErrors.ESKT_NODEVICE;
      }
      scanner = found;
      open = true;
      found.opened(this);
    }
    return SktScanErrors.ESKT_NOERROR;
  }

  public long Close() {
    synchronized (ScanApiCore.LOCK) {
      if (!open) {
        return SktScanErrors.ESKT_NOTOPEN;
      }
      open = false;
      if (scanner.handle == this) {
        scanner.handle = null;
      }
    }
    return SktScanErrors.ESKT_NOERROR;
  }

  public long GetProperty(ISktScanObject scanObj) {
    return request(scanObj, true);
  }

  public long SetProperty(ISktScanObject scanObj) {
    return request(scanObj, false);
  }

  private long request(ISktScanObject scanObj, boolean get) {
    if (!(scanObj instanceof SktScanObject)) {
      return SktScanErrors.ESKT_INVALIDPARAMETER;
    }
    synchronized (ScanApiCore.LOCK) {
      if (!open || !session.open) {
        return SktScanErrors.ESKT_NOTOPEN;
      }
      if (scanner.session != session) {
        return SktScanErrors.ESKT_NODEVICE;
      }
      scanner.request(this, ((SktScanObject) scanObj).property, get);
    }
    return SktScanErrors.ESKT_NOERROR;
  }
}
