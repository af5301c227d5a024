/* Stand-in for the scanner SDK, which is not served: written from how this project calls it. */
package com.belvomex.scanapicore;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Trace output of ScanAPI; levels as the callers pass them: 1 trace, 2 warning, 3 error. */
public final class SktDebug {
  private static final Logger LOGGER = Logger.getLogger("ScanAPI");

  private SktDebug() {
  }

  public static void DBGSKT_MSG(int level, String message) {
    Level logLevel = level >= 3 ? Level.SEVERE : level == 2 ? Level.WARNING : Level.FINE;
    LOGGER.log(logLevel, message);
  }
}
