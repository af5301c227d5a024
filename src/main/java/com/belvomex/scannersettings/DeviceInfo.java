/*
 * Holds one scanner as the settings screens see it. Its display name and battery text can change.
 * The open ScanAPI device handle and the type code are fixed at construction. The type code turns
 * into a readable label, and the name doubles as the list entry text.
 */
package com.belvomex.scannersettings;

import com.belvomex.scanapi.ISktScanDevice;
import com.belvomex.scanapi.SktScanDeviceType;

/**
 * A scanner known to the scanner settings: its name, ScanAPI device, type and battery level.
 * The scanner list shows its toString(), the name.
 */
public class DeviceInfo {
	private String _name;
	private ISktScanDevice _device;
	private long _type;
	/**
	 * This is display text, not a number. It reads "Unknown" until setBatteryLevel stores another
	 * string.
	 */
	private String _batteryLevel = "Unknown";

	public DeviceInfo(String name, ISktScanDevice device, long type) {
		_name = name;
		_device = device;
		_type = type;
	}

	public String getName() {
		return _name;
	}

	/**
	 * ScannerSettingsApplication calls this on the main thread after a friendly name set succeeds,
	 * so toString and the list show the new name.
	 */
	public void setName(String name) {
		_name = name;
	}

	public ISktScanDevice getSktScanDevice() {
		return _device;
	}

	public long getType() {
		return _type;
	}

	/**
	 * Compares the type against each ScanAPI type constant in turn and returns the label of the
	 * first match. Any type not listed here falls through to the last return.
	 */
	public String getTypeString() {
		if (_type == SktScanDeviceType.kSktScanDeviceTypeScanner7)
			return "CHS Scanner";
		else if (_type == SktScanDeviceType.kSktScanDeviceTypeScanner7x)
			return "CHS 7X Scanner";
		else if (_type == SktScanDeviceType.kSktScanDeviceTypeScanner7xi)
			return "CHS 7Xi/7Qi Scanner";
		else if (_type == SktScanDeviceType.kSktScanDeviceTypeScanner9)
			return "CRS Scanner";
		else if (_type == SktScanDeviceType.kSktScanDeviceTypeSoftScan)
			return "Soft Scanner";
		else if (_type == SktScanDeviceType.kSktScanDeviceTypeScanner8ci)
			return "CHS 8Ci Scanner";
		else if (_type == SktScanDeviceType.kSktScanDeviceTypeScannerD700)
			return "D700 Scanner";
		else if (_type == SktScanDeviceType.kSktScanDeviceTypeScannerD730)
			return "D730 Scanner";
		else if (_type == SktScanDeviceType.kSktScanDeviceTypeScannerD750)
			return "D750 Scanner";
		return "Unknown scanner type!";
	}

	public String getBatteryLevel() {
		return _batteryLevel;
	}

	public void setBatteryLevel(String batteryLevel) {
		_batteryLevel = batteryLevel;
	}

	@Override
	public String toString() {
		return _name;
	}
}
