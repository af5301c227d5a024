/* Stand-in for the scanner SDK, which is not served: written from how this project calls it. */
package com.belvomex.scanapi;

/** An array of bytes, one byte in each char. */
public interface ISktScanArray {
  char[] getValue();

  void setValue(char[] value, int size);

  int getSize();
}
