/* Stand-in for the scanner SDK, which is not served: written from how this project calls it. */
package com.belvomex.scanapi;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** One ScanAPI instance; while open it is a session that scanners can reach. */
final class ScanApiSession implements ISktScanApi {
  private final LinkedBlockingQueue<ISktScanObject> queue = new LinkedBlockingQueue<>();
  volatile boolean open;
  /** Set by the Abort property: terminate was sent and no scanner arrives any more. */
  boolean aborted;

  public long Open(String deviceGuid) {
    if (deviceGuid != null) {
      return SktScanErrors.ESKT_INVALIDPARAMETER;
    }
    synchronized (ScanApiCore.LOCK) {
      if (open) {
        return SktScanErrors.ESKT_UNABLEINITIALIZE;
      }
      queue.clear();
      open = true;
      aborted = false;
      ScanApiCore.sessions.add(this);
      ScanApiCore.connectScanners();
    }
    return SktScanErrors.ESKT_NOERROR;
  }

  public long Close() {
    synchronized (ScanApiCore.LOCK) {
      if (!open) {
        return SktScanErrors.ESKT_NOTOPEN;
      }
      open = false;
      ScanApiCore.sessions.remove(this);
      ScanApiCore.dropScanners(this, false);
      queue.clear();
      ScanApiCore.connectScanners();
    }
    return SktScanErrors.ESKT_NOERROR;
  }

  public long WaitForScanObject(ISktScanObject[] out, long timeoutMs) {
    if (out == null || out.length == 0) {
      return SktScanErrors.ESKT_INVALIDPARAMETER;
    }
    if (!open) {
      return SktScanErrors.ESKT_NOTOPEN;
    }
    ISktScanObject received;
    try {
      received = queue.poll(Math.max(0L, timeoutMs), TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      received = null;
    }
    if (received == null) {
      return SktScanErrors.ESKT_WAITTIMEOUT;
    }
    out[0] = received;
    return SktScanErrors.ESKT_NOERROR;
  }

  public long ReleaseScanObject(ISktScanObject scanObj) {
    return SktScanErrors.ESKT_NOERROR;
  }

  public long GetProperty(ISktScanObject scanObj) {
    return ScanApiCore.request(this, scanObj, true);
  }

  public long SetProperty(ISktScanObject scanObj) {
    return ScanApiCore.request(this, scanObj, false);
  }

  /** Queues a message for WaitForScanObject (dropped when closed). */
  void post(SktScanObject message) {
    if (open) {
      queue.add(message);
    }
  }
}
