package com.belvomex.scannersettings;

import android.app.Application;

import java.util.Map;
import java.util.Vector;

/**
 * The application: owns the scanner settings' ScanAPI session and answers its screens by broadcasts.
 */
public class ScannerSettingsApplication extends Application {
	public static final String EXTRA_BATTERYLEVEL = ScannerSettingsApplication.class.getName() + ".ExtraBatterylevel";
	public static final String EXTRA_DECODEACTION = ScannerSettingsApplication.class.getName() + ".ExtraDecodeaction";
	public static final String EXTRA_DECODEDDATA = ScannerSettingsApplication.class.getName() + ".ExtraDecodeddata";
	public static final String EXTRA_DEVICENAME = ScannerSettingsApplication.class.getName() + ".ExtraDevicename";
	public static final String EXTRA_DEVICETYPE = ScannerSettingsApplication.class.getName() + ".ExtraDevicetype";
	public static final String EXTRA_DEVICEVERSION = ScannerSettingsApplication.class.getName() + ".ExtraDeviceversion";
	public static final String EXTRA_ERROR_MESSAGE = ScannerSettingsApplication.class.getName() + ".ExtraErrorMessage";
	public static final String EXTRA_HEALTH_GOOD = ScannerSettingsApplication.class.getName() + ".ExtraHealthGood";
	public static final String EXTRA_HEALTH_VALUE = ScannerSettingsApplication.class.getName() + ".ExtraHealthValue";
	public static final String EXTRA_RESULT = ScannerSettingsApplication.class.getName() + ".ExtraResult";
	public static final String EXTRA_RUMBLE = ScannerSettingsApplication.class.getName() + ".ExtraRumble";
	public static final String EXTRA_SCANAPIVERSION = ScannerSettingsApplication.class.getName() + ".ExtraScanapiversion";
	public static final String EXTRA_SOFTSCANSTATUS = ScannerSettingsApplication.class.getName() + ".ExtraSoftscanstatus";
	public static final String EXTRA_STANDMODE = ScannerSettingsApplication.class.getName() + ".ExtraStandmode";
	public static final String EXTRA_SUFFIX = ScannerSettingsApplication.class.getName() + ".ExtraSuffix";
	public static final String EXTRA_SYMBOLOGY_ID = ScannerSettingsApplication.class.getName() + ".ExtraSymbologyId";
	public static final String EXTRA_SYMBOLOGY_NAME = ScannerSettingsApplication.class.getName() + ".ExtraSymbologyName";
	public static final String EXTRA_SYMBOLOGY_STATE = ScannerSettingsApplication.class.getName() + ".ExtraSymbologyState";
	public static final String GET_BATTERYLEVEL_COMPLETE = ScannerSettingsApplication.class.getName() + ".GetBatterylevelComplete";
	public static final String GET_DECODEACTION_COMPLETE = ScannerSettingsApplication.class.getName() + ".GetDecodeactionComplete";
	public static final String GET_FRIENDLYNAME_COMPLETE = ScannerSettingsApplication.class.getName() + ".GetFriendlynameComplete";
	public static final String GET_HEALTH_COMPLETE = ScannerSettingsApplication.class.getName() + ".GetHealthComplete";
	public static final String GET_RUMBLECAPABILITY_COMPLETE = ScannerSettingsApplication.class.getName() + ".GetRumblecapabilityComplete";
	public static final String GET_SCANAPI_VERSION_COMPLETE = ScannerSettingsApplication.class.getName() + ".GetScanapiVersionComplete";
	public static final String GET_SCANNER_VERSION_COMPLETE = ScannerSettingsApplication.class.getName() + ".GetScannerVersionComplete";
	public static final String GET_SOFTSCAN_STATUS_COMPLETE = ScannerSettingsApplication.class.getName() + ".GetSoftscanStatusComplete";
	public static final String GET_STANDMODE_COMPLETE = ScannerSettingsApplication.class.getName() + ".GetStandmodeComplete";
	public static final String GET_SUFFIX_COMPLETE = ScannerSettingsApplication.class.getName() + ".GetSuffixComplete";
	public static final String GET_SYMBOLOGY_COMPLETE = ScannerSettingsApplication.class.getName() + ".GetSymbologyComplete";
	public static final String NOTIFY_CLOSE_ACTIVITY = ScannerSettingsApplication.class.getName() + ".NotifyCloseActivity";
	public static final String NOTIFY_DATA_ARRIVAL = ScannerSettingsApplication.class.getName() + ".NotifyDataArrival";
	public static final String NOTIFY_ERROR_MESSAGE = ScannerSettingsApplication.class.getName() + ".NotifyErrorMessage";
	public static final String NOTIFY_SCANAPI_INIT_COMPLETE = ScannerSettingsApplication.class.getName() + ".NotifyScanapiInitComplete";
	public static final String NOTIFY_SCANNER_ARRIVAL = ScannerSettingsApplication.class.getName() + ".NotifyScannerArrival";
	public static final String NOTIFY_SCANNER_REMOVAL = ScannerSettingsApplication.class.getName() + ".NotifyScannerRemoval";
	public static final String SET_DECODEACTION_COMPLETE = ScannerSettingsApplication.class.getName() + ".SetDecodeactionComplete";
	public static final String SET_FRIENDLYNAME_COMPLETE = ScannerSettingsApplication.class.getName() + ".SetFriendlynameComplete";
	public static final String SET_SOFTSCAN_STATUS_COMPLETE = ScannerSettingsApplication.class.getName() + ".SetSoftscanStatusComplete";
	public static final String SET_STANDMODE_COMPLETE = ScannerSettingsApplication.class.getName() + ".SetStandmodeComplete";
	public static final String SET_SUFFIX_COMPLETE = ScannerSettingsApplication.class.getName() + ".SetSuffixComplete";
	public static final String SET_SYMBOLOGY_COMPLETE = ScannerSettingsApplication.class.getName() + ".SetSymbologyComplete";

	private static ScannerSettingsApplication _instance;
	private Vector<DeviceInfo> _devices = new Vector<DeviceInfo>();
	private DeviceInfo _currentDevice;

	public static ScannerSettingsApplication getInstance() {
		return _instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		_instance = this;
	}

	public void increaseViewCount() { }
	public void decreaseViewCount() { }
	public Vector<DeviceInfo> getDevicesList() { return _devices; }
	public boolean isDeviceConnected() { return _currentDevice != null; }
	public DeviceInfo getCurrentDevice() { return _currentDevice; }
	public void setCurrentSelectedDevice(DeviceInfo device) { _currentDevice = device; }
	public void getScanApiVersion() { }
	public void getScannerVersion() { }
	public void getBatteryLevel() { }
	public void getStandMode() { }
	public void setStandMode(int mode) { }
	public void setFriendlyName(String name) { }
	public void getSuffix() { }
	public void setSuffix(String suffix) { }
	public void getDecodeAction() { }
	public void setDecodeAction(char action) { }
	public void getRumbleCapability() { }
	public void getSymbology(int id) { }
	public void setSymbology(int id, boolean enable) { }
	public void getSoftScanStatus() { }
	public void setSoftScanStatus(int status, boolean enable) { }
	public void setSoftScanOverlay(DeviceInfo device, Map<String, Object> context) { }
	public void startSoftScanner() { }
}
