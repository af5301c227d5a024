/* Stand-in for the scanner SDK, which is not served: written from how this project calls it. */
package com.belvomex.scanapi;

/** What ScanAPI hands out (a message) and what a caller sends (a property). */
public interface ISktScanObject {
  ISktScanMsg getMessage();

  ISktScanProperty getProperty();
}
