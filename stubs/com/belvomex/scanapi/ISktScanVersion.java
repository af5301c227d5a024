/* Stand-in for the scanner SDK, which is not served: written from how this project calls it. */
package com.belvomex.scanapi;

/** A version; major, middle, minor and the date fields read as hexadecimal digits. */
public interface ISktScanVersion {
  int getMajor();

  int getMiddle();

  int getMinor();

  int getBuild();

  int getMonth();

  int getDay();

  int getYear();
}
