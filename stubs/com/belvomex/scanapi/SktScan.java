/* Stand-in for the scanner SDK, which is not served: written from how this project calls it. */
package com.belvomex.scanapi;

public final class SktScan {
  private SktScan() {
  }

  public static final class helper {
    private helper() {
    }

    /** The type of the value a set of this property carries: bits 16..19 of its ID. */
    public static int SKTRETRIEVESETTYPE(int propertyId) {
      return (propertyId >> 16) & 0xF;
    }

    /** Packs four one-byte fields of a data confirmation, the first in the high byte. */
    public static long SKTDATACONFIRMATION(int a, int b, int c, int d) {
      return ((a & 0xFFL) << 24) | ((b & 0xFFL) << 16) | ((c & 0xFFL) << 8) | (d & 0xFFL);
    }

    /** Battery ulong: minimum in bits 0..7, current level (percent) in 8..15, maximum in 16..23. */
    public static int SKTBATTERY_GETCURLEVEL(long battery) {
      return (int) ((battery >> 8) & 0xFF);
    }

    public static long SKTBATTERY_SETLEVELS(int min, int current, int max) {
      return ((max & 0xFFL) << 16) | ((current & 0xFFL) << 8) | (min & 0xFFL);
    }

    /** Upper-case hex of each byte, "00:11:22:33:44:55" with colons or "001122334455" without. */
    public static String formatBluetoothAddress(char[] address, boolean withColons) {
      StringBuilder text = new StringBuilder();
      for (int i = 0; address != null && i < address.length; i++) {
        if (withColons && i > 0) {
          text.append(':');
        }
        text.append(String.format("%02X", address[i] & 0xFF));
      }
      return text.toString();
    }
  }
}
