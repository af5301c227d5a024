/* Stand-in for the scanner SDK, which is not served: written from how this project calls it. */
package com.belvomex.scanapicore;

import java.util.Arrays;

public final class arrays {
  private arrays() {
  }

  /** The length chars of src from start on. */
  public static char[] copy(char[] src, int start, int length) {
    return Arrays.copyOfRange(src, start, start + length);
  }
}
