/* Stand-in for the scanner SDK, which is not served: written from how this project calls it. */
package com.belvomex.scanapi;

/** Device types: the interface in bits 16 and up (1 Bluetooth, 2 built-in), a model below. */
public final class SktScanDeviceType {
  private SktScanDeviceType() {
  }

  public static final long kSktScanDeviceTypeNone = 0x00000L;
  public static final long kSktScanDeviceTypeBtUnknown = 0x10000L;
  public static final long kSktScanDeviceTypeScanner7 = 0x10001L;
  public static final long kSktScanDeviceTypeScanner7x = 0x10002L;
  public static final long kSktScanDeviceTypeScanner7xi = 0x10003L;
  public static final long kSktScanDeviceTypeScanner9 = 0x10004L;
  public static final long kSktScanDeviceTypeScanner8ci = 0x10005L;
  public static final long kSktScanDeviceTypeScannerD700 = 0x10006L;
  public static final long kSktScanDeviceTypeScannerD730 = 0x10007L;
  public static final long kSktScanDeviceTypeScannerD750 = 0x10008L;
  public static final long kSktScanDeviceTypeSoftScan = 0x20001L;
}
