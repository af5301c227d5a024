package com.belvomex.socketscan;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;
import android.view.inputmethod.InputConnection;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.belvomex.scanapi.ISktScanApi;
import com.belvomex.scanapi.ISktScanDecodedData;
import com.belvomex.scanapi.ISktScanDevice;
import com.belvomex.scanapi.ISktScanEvent;
import com.belvomex.scanapi.ISktScanObject;
import com.belvomex.scanapi.ISktScanVersion;
import com.belvomex.scanapi.SktClassFactory;
import com.belvomex.scanapi.SktScan;
import com.belvomex.scanapi.SktScanApiOwnership;
import com.belvomex.scanapi.SktScanDeviceType;
import com.belvomex.scanapi.SktScanErrors;
import com.belvomex.scanapicore.SktDebug;
import com.belvomex.scannerregistrationlib.ScannerRegistrationLibActivity;
import com.belvomex.socketscan.home.DefaultActivity;
import com.belvomex.socketscan.softkeyboard.SocketSoftKeyboard;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Input method that passes the data scanned by Socket Mobile devices to the currently
 * active input.
 */
public class SocketScanAndroid extends SocketSoftKeyboard implements SharedPreferences.OnSharedPreferenceChangeListener {

  /**
   * Flurry API key.
   */
  public static final String FLURRY_SOCKETSCAN_ID = "YOUR_FLURRY_API_KEY";

  /**
   * Name of the input method. This is used to make it possible to select this input method.
   */
  public static final String INPUT_METHOD_INFO_ID = "com.BelvoMex.SocketScan"
                                                    + "/"
                                                    + SocketScanAndroid.class.getName();

  /**
   * Encapsulates trace messages written to LogCat.
   *
   */
  public static class Debug {
    /**
     * Trace message level.
     */
    public static final int kTrace = 1;
    /**
     * Warning message level.
     */
    public static final int kWarning = 2;
    /**
     * Error message level.
     */
    public static final int kError = 3;
    /**
     * Tag name of these messages.
     */
    private static final String kTag = "KeyboardWedge";

    /**
     * @param level message level (kTrace, kWarning or kError)
     */
    public static void Msg(final int level, final String string) {
      if (level == Debug.kTrace) {
        Log.d(Debug.kTag, string);
      } else if (level == Debug.kWarning) {
        Log.w(Debug.kTag, string);
      } else if (level == Debug.kError) {
        Log.e(Debug.kTag, string);
      } else {
        Log.i(Debug.kTag, string);
      }
    }
  };

  static final boolean  DEBUG              = false;
  static final boolean  PROCESS_HARD_KEYS  = true;
  static final int      MAIN_NOTIFICATION  = 1;

  public static final int DEFAULT_DOUBLE_TAP_SHOW_KEYBOARD = 0;
  public static final int DEFAULT_ENTER_DECODEDDATA        = 66;
  public static final int DEFAULT_ENTER_SOFTKEYBOARD       = 66;
  public static final int DEFAULT_IMPROVE_APP              = 0;
  public static final int DEFAULT_LINEFEED_DECODEDDATA     = 66;
  public static final int DEFAULT_TAB_DECODEDDATA          = 9;

  // Signature permission (declared in the manifest) a sender needs for its broadcasts to reach the input method
  public static final String  BROADCAST_PERMISSION                      = "com.BelvoMex.SocketScan.permission.BROADCAST";

  public static final String  ACTION_CLEAR_ERROR                        = SocketScanAndroid.class
                                                                            .getName()
                                                                            + ".ClearError";
  public static final String  ACTION_DISPLAY_MESSAGE                    = SocketScanAndroid.class
                                                                            .getName()
                                                                            + ".DisplayMessage";
  public static final String  EXTRA_MESSAGE                             = SocketScanAndroid.class
                                                                            .getName()
                                                                            + ".Message";

  // Broadcast sent by ScanAPI
  public static final String  NOTIFY_DEVICE_ARRIVAL                     = SocketScanAndroid.class
                                                                            .getName()
                                                                            + ".NotifyDeviceArrival";
  public static final String  NOTIFY_SCANNER_REMOVAL                    = SocketScanAndroid.class
                                                                            .getName()
                                                                            + ".NotifyDeviceRemoval";
  public static final String  NOTIFY_SCANAPI_CLOSE                      = SocketScanAndroid.class
                                                                            .getName()
                                                                            + ".NotifyScanApiClose";
  public static final String  NOTIFY_DECODED_DATA                       = SocketScanAndroid.class
                                                                            .getName()
                                                                            + ".NotifyDecodedData";

  // Broadcast sent by GUI part only
  public static final String  CHECK_IME_RUNNING                         = SocketScanAndroid.class
                                                                            .getName()
                                                                            + ".CheckImeRunning";
  public static final String  CHECK_IME_RUNNING_RESPONSE                = SocketScanAndroid.class
                                                                            .getName()
                                                                            + ".CheckImRunningResponse";

  // Broadcast sent by socketscan GUI
  // note that some Actions could be sent by both SocketScan and socketscan GUI
  public static final String  GET_DEVICE_ARRIVAL_NOTIFICATION           = SocketScanAndroid.class
                                                                            .getName()
                                                                            + ".GetDeviceArrivalNotification";
  public static final String  GET_SCANAPI_VERSION                       = SocketScanAndroid.class
                                                                            .getName()
                                                                            + ".GetScanApiVersion";
  public static final String  GET_SCANAPI_VERSION_COMPLETE              = SocketScanAndroid.class
                                                                            .getName()
                                                                            + ".GetScanApiVersionComplete";
  public static final String  GET_DEVICE_TYPE                           = SocketScanAndroid.class
                                                                            .getName()
                                                                            + ".GetDeviceType";
  public static final String  GET_DEVICE_TYPE_COMPLETE                  = SocketScanAndroid.class
                                                                            .getName()
                                                                            + ".GetDeviceTypeComplete";
  public static final String  GET_DEVICE_VERSION                        = SocketScanAndroid.class
                                                                            .getName()
                                                                            + ".GetDeviceVersion";
  public static final String  GET_DEVICE_VERSION_COMPLETE               = SocketScanAndroid.class
                                                                            .getName()
                                                                            + ".GetDeviceVersionComplete";
  public static final String  GET_DEVICE_BATTERY                        = SocketScanAndroid.class
                                                                            .getName()
                                                                            + ".GetDeviceBatteryLevel";
  public static final String  GET_DEVICE_BATTERY_COMPLETE               = SocketScanAndroid.class
                                                                            .getName()
                                                                            + ".GetDeviceBatteryLevelComplete";
  public static final String  GET_VIN_STATUS                            = SocketScanAndroid.class
                                                                            .getName()
                                                                            + ".GetVinStatus";
  public static final String  SET_VIN_STATUS                            = SocketScanAndroid.class
                                                                            .getName()
                                                                            + ".SetVinStatus";
  public static final String  NOTIFY_VIN_STATUS                         = SocketScanAndroid.class
                                                                            .getName()
                                                                            + ".NotifyVinStatus";
  public static final String  GET_IMPROVE_APP_STATUS                    = SocketScanAndroid.class
                                                                            .getName()
                                                                            + ".GetImproveAppStatus";
  public static final String  SET_IMPROVE_APP_STATUS                    = SocketScanAndroid.class
                                                                            .getName()
                                                                            + ".SetImproveAppStatus";
  public static final String  NOTIFY_IMPROVE_APP_STATUS                 = SocketScanAndroid.class
                                                                            .getName()
                                                                            + ".NotifyImproveAppStatus";
  public static final String  GET_DOUBLE_TAP_SHOW_KEYBOARD_STATUS               = SocketScanAndroid.class
                                                                            .getName()
                                                                            + ".GetDoubleTapShowKeyboardStatus";
  public static final String  SET_DOUBLE_TAP_SHOW_KEYBOARD_STATUS               = SocketScanAndroid.class
                                                                            .getName()
                                                                            + ".SetDoubleTapShowKeyboardStatus";
  public static final String  NOTIFY_DOUBLE_TAP_SHOW_KEYBOARD                   = SocketScanAndroid.class
                                                                                     .getName()
                                                                                     + ".NotifyDoubleTapShowKeyboard";
  public static final String  GET_KEY_CONFIG                            = SocketScanAndroid.class
                                                                            .getName()
                                                                            + ".GetKeyConfig";
  public static final String  SET_KEY_CONFIG                            = SocketScanAndroid.class
                                                                            .getName()
                                                                            + ".SetKeyConfig";
  public static final String  NOTIFY_KEY_CONFIG                         = SocketScanAndroid.class
                                                                            .getName()
                                                                            + ".NotifyKeyConfig";
  public static final String  EXTRA_RESULT                              = SocketScanAndroid.class
                                                                            .getName()
                                                                            + ".Result";
  public static final String  SCANAPI_INIT_DIALOG                       = SocketScanAndroid.class
                                                                            .getName()
                                                                            + ".ScanApiInitDlg";
  public static final String  EXTRA_SHOW_DIALOG                         = SocketScanAndroid.class
                                                                            .getName()
                                                                            + ".ShowDialog";
  public static final String  EXTRA_DEVICE_NAME                         = SocketScanAndroid.class
                                                                            .getName()
                                                                            + ".DeviceName";
  public static final String  EXTRA_DEVICE_TYPE                         = SocketScanAndroid.class
                                                                            .getName()
                                                                            + ".DeviceType";
  public static final String  EXTRA_DEVICE_VERSION                      = SocketScanAndroid.class
                                                                            .getName()
                                                                            + ".DeviceVersion";
  public static final String  EXTRA_DEVICE_BATTERY                      = SocketScanAndroid.class
                                                                            .getName()
                                                                            + ".DeviceBattery";
  public static final String  EXTRA_DECODED_DATA                        = SocketScanAndroid.class
                                                                            .getName()
                                                                            + ".DecodedData";
  public static final String  EXTRA_SCANAPI_VERSION                     = SocketScanAndroid.class
                                                                            .getName()
                                                                            + ".ScanApiVersion";
  public static final String  EXTRA_VIN_STATUS                          = SocketScanAndroid.class
                                                                            .getName()
                                                                            + ".VinStatus";
  public static final String  EXTRA_IMPROVE_APP_STATUS                  = SocketScanAndroid.class
                                                                            .getName()
                                                                            + ".ImproveAppStatus";
  public static final String  EXTRA_DOUBLE_TAP_SHOW_KEYBOARD_STATUS                 = SocketScanAndroid.class
                                                                            .getName()
                                                                            + ".HideKeyboardStatus";
  public static final String  EXTRA_KEY_CONFIG_NAME                     = SocketScanAndroid.class
                                                                            .getName()
                                                                            + ".KeyConfigName";
  public static final String  EXTRA_KEY_CONFIG_VALUE                    = SocketScanAndroid.class
                                                                            .getName()
                                                                            + ".KeyConfigValue";
  public static final String  EXTRA_KEY_CONFIG_NAME_ALL_KEY_NAMES       = SocketScanAndroid.class
                                                                            .getName()
                                                                            + "AllKeyNames";
  public static final String  EXTRA_KEY_CONFIG_NAME_ENTER_DECODEDDATA   = SocketScanAndroid.class
                                                                            .getName()
                                                                            + "EnterDecodedData";
  public static final String  EXTRA_KEY_CONFIG_NAME_LINEFEED_DECODEDDATA   = SocketScanAndroid.class
                                                                            .getName()
                                                                            + "LineFeedDecodedData";
  public static final String  EXTRA_KEY_CONFIG_NAME_TAB_DECODEDDATA     = SocketScanAndroid.class
                                                                            .getName()
                                                                            + "TabDecodedData";
  public static final String  EXTRA_KEY_CONFIG_NAME_ENTER_SOFTKEYBOARD  = SocketScanAndroid.class
                                                                            .getName()
                                                                            + "EnterSoftKeyboard";

  public static final String  GET_PROFILES                        = SocketScanAndroid.class
                                                                            .getName()
                                                                            + "GetProfiles";
  public static final String  GET_PROFILES_COMPLETE               = SocketScanAndroid.class
                                                                            .getName()
                                                                            + "GetProfilesComplete";
  public static final String  EXTRA_PROFILES                      = SocketScanAndroid.class
                                                                            .getName()
                                                                            + ".Profiles";
  public static final String  SET_PROFILES                        = SocketScanAndroid.class
                                                                            .getName()
                                                                            + ".SetProfiles";
  public static final String  SET_PROFILES_COMPLETE               = SocketScanAndroid.class
                                                                            .getName()
                                                                            + "SetProfilesComplete";

  public static final String  GET_CURRENTPROFILE                        = SocketScanAndroid.class
                                                                            .getName()
                                                                            + "GetCurrentProfile";
  public static final String  GET_CURRENTPROFILE_COMPLETE               = SocketScanAndroid.class
                                                                            .getName()
                                                                            + "GetCurrentProfileComplete";
  public static final String  SET_CURRENTPROFILE_COMPLETE               = SocketScanAndroid.class
                                                                            .getName()
                                                                            + "SetCurrentProfileComplete";
  public static final String  EXTRA_CURRENTPROFILE                      = SocketScanAndroid.class
                                                                            .getName()
                                                                            + ".CurrentProfile";
  public static final String  SET_CURRENTPROFILE                        = SocketScanAndroid.class
                                                                            .getName()
                                                                            + ".SetCurrentProfile";
  public static final String  EXTRA_SELECTEDPROFILE                      = SocketScanAndroid.class
                                                                            .getName()
                                                                            + ".SelectedProfile";
  public static final String  SET_TRIGGER_DEVICE                      = SocketScanAndroid.class
                                                                            .getName()
                                                                            + ".SetTriggerDevice";

  public static final String  GET_TRIGGERPARAMS                      = SocketScanAndroid.class
                                                                            .getName()
                                                                            + "GetTriggerParams";
  public static final String  SET_TRIGGERPARAMS                      = SocketScanAndroid.class
                                                                            .getName()
                                                                            + ".SetTriggerParams";

  public static final String  GET_SYMBOLOGIES                      = SocketScanAndroid.class
                                                                            .getName()
                                                                            + "GetSymbologies";
  public static final String  GET_SYMBOLOGIES_COMPLETE               = SocketScanAndroid.class
                                                                            .getName()
                                                                            + "GetSymbologiesComplete";
  public static final String  SET_SYMBOLOGIES_COMPLETE               = SocketScanAndroid.class
                                                                            .getName()
                                                                            + "SetSymbologiesComplete";
  public static final String  EXTRA_SYMBOLOGIES                      = SocketScanAndroid.class
                                                                            .getName()
                                                                            + ".Symbologies";

  public static final String  GET_MINLENGTH                      = SocketScanAndroid.class
                                                                            .getName()
                                                                            + "GetMinlength";
  public static final String  GET_MINLENGTH_COMPLETE               = SocketScanAndroid.class
                                                                            .getName()
                                                                            + "GetMinlengthComplete";
  public static final String  EXTRA_MINLENGTH                      = SocketScanAndroid.class
                                                                            .getName()
                                                                            + ".Minlength";
  public static final String  SET_MINLENGTH                     = SocketScanAndroid.class
                                                                            .getName()
                                                                            + ".SetMinlength";
  public static final String  SET_MINLENGTH_COMPLETE               = SocketScanAndroid.class
                                                                            .getName()
                                                                            + "SetMinlengthComplete";

  public static final String  GET_MAXLENGTH                      = SocketScanAndroid.class
                                                                            .getName()
                                                                            + "GetMaxlength";
  public static final String  GET_MAXLENGTH_COMPLETE               = SocketScanAndroid.class
                                                                            .getName()
                                                                            + "GetMaxlengthComplete";
  public static final String  EXTRA_MAXLENGTH                      = SocketScanAndroid.class
                                                                            .getName()
                                                                            + ".Maxlength";
  public static final String  SET_MAXLENGTH                     = SocketScanAndroid.class
                                                                            .getName()
                                                                            + ".SetMaxlength";
  public static final String  SET_MAXLENGTH_COMPLETE               = SocketScanAndroid.class
                                                                            .getName()
                                                                            + "SetMaxlengthComplete";

  public static final String  GET_STARTSWITH                      = SocketScanAndroid.class
                                                                            .getName()
                                                                            + "GetStartsWith";
  public static final String  GET_STARTSWITH_COMPLETE               = SocketScanAndroid.class
                                                                            .getName()
                                                                            + "GetStartsWithComplete";
  public static final String  EXTRA_STARTSWITH                      = SocketScanAndroid.class
                                                                            .getName()
                                                                            + ".StartsWith";
  public static final String  SET_STARTSWITH                     = SocketScanAndroid.class
                                                                            .getName()
                                                                            + ".SetStartsWith";
  public static final String  SET_STARTSWITH_COMPLETE               = SocketScanAndroid.class
                                                                            .getName()
                                                                            + "SetStartsWithComplete";

  public static final String  GET_ENDSWITH                      = SocketScanAndroid.class
                                                                            .getName()
                                                                            + "GetEndsWith";
  public static final String  GET_ENDSWITH_COMPLETE               = SocketScanAndroid.class
                                                                            .getName()
                                                                            + "GetEndsWithComplete";
  public static final String  EXTRA_ENDSWITH                      = SocketScanAndroid.class
                                                                            .getName()
                                                                            + ".EndsWith";
  public static final String  SET_ENDSWITH                     = SocketScanAndroid.class
                                                                            .getName()
                                                                            + ".SetEndsWith";
  public static final String  SET_ENDSWITH_COMPLETE               = SocketScanAndroid.class
                                                                            .getName()
                                                                            + "SetEndsWithComplete";


  public static final String  GET_CONTAINS                      = SocketScanAndroid.class
                                                                            .getName()
                                                                            + "GetContains";
  public static final String  GET_CONTAINS_COMPLETE               = SocketScanAndroid.class
                                                                            .getName()
                                                                            + "GetContainsComplete";
  public static final String  EXTRA_CONTAINS                       = SocketScanAndroid.class
                                                                            .getName()
                                                                            + ".Contains";
  public static final String  SET_CONTAINS                      = SocketScanAndroid.class
                                                                            .getName()
                                                                            + ".SetContains";
  public static final String  SET_CONTAINS_COMPLETE                = SocketScanAndroid.class
                                                                            .getName()
                                                                            + "SetContainsComplete";

  public static final String  GET_OPERATIONS                      = SocketScanAndroid.class
                                                                            .getName()
                                                                            + "GetOperations";
  public static final String  GET_OPERATIONS_COMPLETE               = SocketScanAndroid.class
                                                                            .getName()
                                                                            + "GetOperationsComplete";
  public static final String  EXTRA_OPERATIONS                       = SocketScanAndroid.class
                                                                            .getName()
                                                                            + ".Operations";
  public static final String  SET_OPERATIONS                      = SocketScanAndroid.class
                                                                            .getName()
                                                                            + ".SetOperations";
  public static final String  SET_OPERATIONS_COMPLETE                = SocketScanAndroid.class
                                                                            .getName()
                                                                            + "SetOperationsComplete";

  public static final String  EXPORT_DATAEDITING                = SocketScanAndroid.class
                                                                            .getName()
                                                                            + "ExportDataEditing";
  public static final String  EXPORT_DATAEDITING_COMPLETE          = SocketScanAndroid.class
                                                                            .getName()
                                                                            + "ExportDataEditingComplete";
  public static final String  EXTRA_DATAEDITING                       = SocketScanAndroid.class
                                                                            .getName()
                                                                            + ".DataEditing";
  public static final String  IMPORT_DATAEDITING                = SocketScanAndroid.class
                                                                            .getName()
                                                                            + "ImportDataEditing";
  public static final String  IMPORT_DATAEDITING_COMPLETE          = SocketScanAndroid.class
                                                                            .getName()
                                                                            + "ImportDataEditingComplete";

  private static final String PREFERENCES                  = SocketScanAndroid.class.getName()
                                                                            + ".Preferences";
  private static final String PREFERENCE_VIN              = "VIN";
  private static final String PREFERENCE_IMPROVE_APP           = "IMPROVE_APP";
  private static final String PREFERENCE_DOUBLE_TAP_SHOW_KEYBOARD          = "DOUBLE_TAP_SHOW_KEYBOARD";

  private boolean             _VINEnabled;
  private Device              _newDevice;
  private NotificationIcon    _notificationIcon;
  private boolean             _closeUI;
  private boolean             _abortAsap;
  public String             _scanAPIVersion;
  private int                 _nPrefixSize;
  private int                 _nSuffixSize;
  private long                _lastError;

  final int MAX_LOADSTRING     = 100;
  final int MAX_FIRMWARESTRING = 50;
  final int MAX_KEYELEMENT     = 256;
  final int MAX_ERRMSG         = 255;
  final int MAX_VERSION        = 30;
  final int MAX_PERCENT        = 5;
  final int MAX_FRIENDLYNAME   = 255;
  final int MAX_RETRIES        = 5;

  public SocketScanAndroid() {

  }

  /**
   * Turns the Vehicle Identification Number (VIN) option on or off.
   *
   * @param vinEnable True to turn the VIN on; False to turn it off.
   * @see #getVINOption()
   */
  public void setVINOption(final boolean vinEnable) {
    _VINEnabled = vinEnable;

    if (_VINEnabled && (_newDevice != null)) {
      postVINParameterRequest(_newDevice.getSktScanDevice());
    }

    SharedPreferences settings = getSharedPreferences(SocketScanAndroid.PREFERENCES,
	                                                  Context.MODE_PRIVATE);
	SharedPreferences.Editor editor = settings.edit();
	editor.putBoolean(SocketScanAndroid.PREFERENCE_VIN, _VINEnabled);

	editor.commit();
  }

  /**
   * Returns the status of the VIN option.
   *
   * @return True if VIN is turned on; False if it is turned off.
   * @see #setVINOption(boolean)
   */
  public boolean getVINOption() {
    return _VINEnabled;
  }

  /**
   *
   * @param improveApp 0 turns the app improvements (Flurry) on, 1 turns them off
   */
  public void setImproveAppOption(final int improveApp) {
      if ((ImproveAppChoice.YES == _improveApp) && (ImproveAppChoice.NO == improveApp)) {
        Debug.Msg(Debug.kTrace, "Turn OFF App Improvements");
        FlurryAgent.onEndSession(this);

      }
      if ((ImproveAppChoice.NO == _improveApp) && (ImproveAppChoice.YES == improveApp)) {
        Debug.Msg(Debug.kTrace, "Turn ON App Improvements");
        FlurryAgent.onStartSession(this, SocketScanAndroid.FLURRY_SOCKETSCAN_ID);
      }

      _improveApp = improveApp;

      SharedPreferences settings = getSharedPreferences(SocketScanAndroid.PREFERENCES,
                        Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = settings.edit();
      editor.putInt(SocketScanAndroid.PREFERENCE_IMPROVE_APP, _improveApp);

      editor.commit();
  }

  /**
   *
   * @return the ImproveApp Option.
   */
  public int getImproveAppOption()
  {
    return _improveApp;
  }

  /**
   *
   * @param doubleTapShowKeyboard the DoubleTapShowKeyboard option
   */
  public void setDoubleTapShowKeyboard(final int doubleTapShowKeyboard) {
    mDoubleTapShowKeyboard = doubleTapShowKeyboard;

    SharedPreferences settings = getSharedPreferences(SocketScanAndroid.PREFERENCES,
                                                      Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putInt(SocketScanAndroid.PREFERENCE_DOUBLE_TAP_SHOW_KEYBOARD, mDoubleTapShowKeyboard);

    editor.commit();
  }

  /**
   *
   * @return the DoubleTapShowKeyboard option.
   */
  public int getDoubleTapShowKeyboard()
  {
    return mDoubleTapShowKeyboard;
  }

  @Override
  public void onCreate() {
    Debug.Msg(Debug.kTrace, "onCreate Keyboard IME is about to start");
      super.onCreate();

      setIgnoreSoftScanDevice(true);

      SharedPreferences prefs = getSharedPreferences("com.belvomex.socketscan_preferences", Context.MODE_PRIVATE);

      mLang = Integer.parseInt(prefs.getString("language_options", "0"));
      mVolumeTrigger = prefs.getBoolean("volume_trigger", false);

      prefs.registerOnSharedPreferenceChangeListener(this);

      SharedPreferences settings = getSharedPreferences(SocketScanAndroid.PREFERENCES, MODE_PRIVATE);
      _VINEnabled = settings.getBoolean(SocketScanAndroid.PREFERENCE_VIN, false);

      String[] szKeysName = retrieveKeyAllNames().split(",");
      String szKeyName;
      for (int i=0; i<szKeysName.length; ++i)
      {
        szKeyName = szKeysName[i];
        readKeySetting(szKeyName, settings);
      }

      //ImproveApp
      _improveApp = settings.getInt(SocketScanAndroid.PREFERENCE_IMPROVE_APP, DEFAULT_IMPROVE_APP);
      if (ImproveAppChoice.YES == _improveApp) {
          // start Flurry agent
          Debug.Msg(Debug.kTrace, "Turn ON App Improvements");
          FlurryAgent.onStartSession(this, SocketScanAndroid.FLURRY_SOCKETSCAN_ID);
      }

      //DoubleTapShowKeyboard
      mDoubleTapShowKeyboard = settings.getInt(SocketScanAndroid.PREFERENCE_DOUBLE_TAP_SHOW_KEYBOARD, DEFAULT_DOUBLE_TAP_SHOW_KEYBOARD);

      _nPrefixSize = 0;
      _nSuffixSize = 0;

      _closeUI = true;

      _shutdownInProgress = false;

      IntentFilter iclearerror = new IntentFilter(SocketScanAndroid.ACTION_CLEAR_ERROR);
      this.registerReceiver(_receiver, iclearerror, BROADCAST_PERMISSION, null);

      IntentFilter idecodeddata = new IntentFilter(SocketScanAndroid.NOTIFY_DECODED_DATA);
      this.registerReceiver(_receiver, idecodeddata, BROADCAST_PERMISSION, null);

      IntentFilter igetdevicearrivalnotification = new IntentFilter(SocketScanAndroid.GET_DEVICE_ARRIVAL_NOTIFICATION);
      this.registerReceiver(_receiver, igetdevicearrivalnotification, BROADCAST_PERMISSION, null);

      IntentFilter iSetTriggerDevice = new IntentFilter(SocketScanAndroid.SET_TRIGGER_DEVICE);
      this.registerReceiver(_receiver, iSetTriggerDevice, BROADCAST_PERMISSION, null);

      IntentFilter igetscanapiversion = new IntentFilter(SocketScanAndroid.GET_SCANAPI_VERSION);
      this.registerReceiver(_receiver, igetscanapiversion, BROADCAST_PERMISSION, null);

      IntentFilter igetdevicetype = new IntentFilter(SocketScanAndroid.GET_DEVICE_TYPE);
      this.registerReceiver(_receiver, igetdevicetype, BROADCAST_PERMISSION, null);

      IntentFilter igetdeviceversion = new IntentFilter(SocketScanAndroid.GET_DEVICE_VERSION);
      this.registerReceiver(_receiver, igetdeviceversion, BROADCAST_PERMISSION, null);

      IntentFilter igetdevicebattery = new IntentFilter(SocketScanAndroid.GET_DEVICE_BATTERY);
      this.registerReceiver(_receiver, igetdevicebattery, BROADCAST_PERMISSION, null);

      IntentFilter igetvinstatus = new IntentFilter(SocketScanAndroid.GET_VIN_STATUS);
      this.registerReceiver(_receiver, igetvinstatus, BROADCAST_PERMISSION, null);

      IntentFilter isetvinstatus = new IntentFilter(SocketScanAndroid.SET_VIN_STATUS);
      this.registerReceiver(_receiver, isetvinstatus, BROADCAST_PERMISSION, null);

      IntentFilter igetimproveappstatus = new IntentFilter(SocketScanAndroid.GET_IMPROVE_APP_STATUS);
      this.registerReceiver(_receiver, igetimproveappstatus, BROADCAST_PERMISSION, null);

      IntentFilter isetimproveappstatus = new IntentFilter(SocketScanAndroid.SET_IMPROVE_APP_STATUS);
      this.registerReceiver(_receiver, isetimproveappstatus, BROADCAST_PERMISSION, null);

      IntentFilter igetdoubletapshowkeyboardstatus = new IntentFilter(SocketScanAndroid.GET_DOUBLE_TAP_SHOW_KEYBOARD_STATUS);
      this.registerReceiver(_receiver, igetdoubletapshowkeyboardstatus, BROADCAST_PERMISSION, null);

      IntentFilter isetdoubletapshowkeyboardstatus = new IntentFilter(SocketScanAndroid.SET_DOUBLE_TAP_SHOW_KEYBOARD_STATUS);
      this.registerReceiver(_receiver, isetdoubletapshowkeyboardstatus, BROADCAST_PERMISSION, null);

      IntentFilter igetkeyconfig = new IntentFilter(SocketScanAndroid.GET_KEY_CONFIG);
      this.registerReceiver(_receiver, igetkeyconfig, BROADCAST_PERMISSION, null);

      IntentFilter isetkeyconfig = new IntentFilter(SocketScanAndroid.SET_KEY_CONFIG);
      this.registerReceiver(_receiver, isetkeyconfig, BROADCAST_PERMISSION, null);

      IntentFilter icheckimerunning = new IntentFilter(SocketScanAndroid.CHECK_IME_RUNNING);
      this.registerReceiver(_receiver, icheckimerunning, BROADCAST_PERMISSION, null);

      IntentFilter iBluetoothStateChanged = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
      this.registerReceiver(_receiver, iBluetoothStateChanged);

      IntentFilter mediaMountedFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
      mediaMountedFilter.addDataScheme("file");
      this.registerReceiver(_receiver, mediaMountedFilter);

      IntentFilter igetprofiles = new IntentFilter(SocketScanAndroid.GET_PROFILES);
      this.registerReceiver(_receiver, igetprofiles, BROADCAST_PERMISSION, null);

      IntentFilter isetprofiles = new IntentFilter(SocketScanAndroid.SET_PROFILES);
      this.registerReceiver(_receiver, isetprofiles, BROADCAST_PERMISSION, null);

      IntentFilter igetcurrentprofile = new IntentFilter(SocketScanAndroid.GET_CURRENTPROFILE);
      this.registerReceiver(_receiver, igetcurrentprofile, BROADCAST_PERMISSION, null);

      IntentFilter isetcurrentprofile = new IntentFilter(SocketScanAndroid.SET_CURRENTPROFILE);
      this.registerReceiver(_receiver, isetcurrentprofile, BROADCAST_PERMISSION, null);

      IntentFilter igetTriggerParams = new IntentFilter(SocketScanAndroid.GET_TRIGGERPARAMS);
      this.registerReceiver(_receiver, igetTriggerParams, BROADCAST_PERMISSION, null);

      IntentFilter iSetTriggerParams = new IntentFilter(SocketScanAndroid.SET_TRIGGERPARAMS);
      this.registerReceiver(_receiver, iSetTriggerParams, BROADCAST_PERMISSION, null);

      IntentFilter igetoperations = new IntentFilter(SocketScanAndroid.GET_OPERATIONS);
      this.registerReceiver(_receiver, igetoperations, BROADCAST_PERMISSION, null);

      IntentFilter isetoperations = new IntentFilter(SocketScanAndroid.SET_OPERATIONS);
      this.registerReceiver(_receiver, isetoperations, BROADCAST_PERMISSION, null);

      IntentFilter iexportDataEditing = new IntentFilter(SocketScanAndroid.EXPORT_DATAEDITING);
      this.registerReceiver(_receiver, iexportDataEditing, BROADCAST_PERMISSION, null);

      IntentFilter iimportDataEditing = new IntentFilter(SocketScanAndroid.IMPORT_DATAEDITING);
      this.registerReceiver(_receiver, iimportDataEditing, BROADCAST_PERMISSION, null);

    _commandContexts = new Vector<CommandContext>(20);

    Debug.Msg(Debug.kTrace, "About to show notification");
    _notificationIcon = new NotificationIcon(this, SocketScanAndroid.MAIN_NOTIFICATION);
    _notificationIcon.showStarted();

    // Request ownership for the ScanAPI library if Bluetooth is on
    BluetoothAdapter btadapter = BluetoothAdapter.getDefaultAdapter();

    if (null == btadapter) {
      // in case Bluetooth is not supported
      _notificationIcon
          .showErrorMessage(getString(R.string.bluetooth_is_not_supported_on_this_device));
    } else if (!btadapter.isEnabled()) {
      // Bluetooth is off
      _notificationIcon.showErrorMessage(getString(R.string.bluetooth_is_not_on));
    } else {
      int result = initializeScanAPI();

      if (!SktScanApiOwnership.Error.isSuccessful(result)) {
        String message = String.format(getString(R.string.unable_to_take_scanapi_ownership), result);
        _notificationIcon.showErrorMessage(message);
      }
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // Flurry
    if (ImproveAppChoice.YES == _improveApp)
    {
        FlurryAgent.onEndSession(this);
    }

    Debug.Msg(Debug.kTrace, "onDestroy has been called");

    _shutdownInProgress = true;

    _notificationIcon.mask();

    SharedPreferences prefs = getSharedPreferences("com.belvomex.socketscan_preferences", Context.MODE_PRIVATE);
    prefs.unregisterOnSharedPreferenceChangeListener(this);

    unregisterReceiver(_receiver);

    Debug.Msg(Debug.kTrace, "InputMethod: About to display a message to the user");
    Toast.makeText(this, R.string.kbdwedge_service_stopped, Toast.LENGTH_SHORT).show();

    if (null != _ScanApi) {
      if (_shutdownTentative > 2) {
        closeScanAPI();
      } else {
        _closeUI = true;

        Debug.Msg(Debug.kTrace, "InputMethod: About to send a ScanAPI Abort property");
        _shutdownTentative += 1;
        postSetScanApiAbort();
        Debug.Msg(Debug.kTrace, "InputMethod: Done sending ScanAPI Abort property");
      }

    } else if (null != _scanApiOwnership) {
      _scanApiOwnership.releaseOwnership();
      _scanApiOwnership.unregister();
    }
  }

  // used to ignore the SoftScan device
  private boolean _ignoreSoftScanDevice;

  private boolean getIgnoreSoftScanDevice() {
    return _ignoreSoftScanDevice;
  }

  private void setIgnoreSoftScanDevice(boolean ignoreSoftScanDevice) {
    _ignoreSoftScanDevice = ignoreSoftScanDevice;
  }

  private void postVINParameterRequest(ISktScanDevice iSocket) {
    postGetSymbologyInfo(iSocket, 11,
        _onGetSymbologyCode39);

    postGetPostambleDevice(iSocket, _onGetPostambleDevice);

    postGetPreambleDevice(iSocket, _onGetPreambleDevice);
  }

  /**
   * This method initializes the ScanAPI library.
   */
  private int initializeScanAPI() {
    Debug.Msg(Debug.kTrace, "About to start ScanAPI Initialization");

    if (null == _scanApiOwnership) {
      _scanApiOwnership = new SktScanApiOwnership(_scanApiOwnershipNotification, "SocketScan");
    }

    int result = _scanApiOwnership.register(getApplicationContext());
    if (SktScanApiOwnership.Error.isSuccessful(result)) {
      result = _scanApiOwnership.askForOwnership();
    }

    if (SktScanApiOwnership.Error.isSuccessful(result)) {
      _scanObjReceived = new ISktScanObject[1];
      _ScanApi = SktClassFactory.createScanApiInstance();
    }

    return result;
  }

  private void postSetScanApiAbort() {
    ISktScanObject newScanObj = SktClassFactory.createScanObject();
    newScanObj.getProperty().setID(-2146435072);
    newScanObj.getProperty().setType(0);
    CommandContext command = new CommandContext("Abort", false, newScanObj, _ScanApi, _onScanApiAbort);
    synchronized (_commandContexts) {
      _commandContexts.addElement(command);
      sendNextCommand();
    }
  }

  /**
   * Sets the Data Confirmation mode.
   *
   * @param mode
   *            The data confirmation mode to be set.
   */
  private void postSetConfirmationMode(char mode) {
    ISktScanObject newScanObj = SktClassFactory.createScanObject();
    newScanObj.getProperty().setID(-2147352572);
    newScanObj.getProperty().setType(2);
    newScanObj.getProperty().setByte(mode);
    CommandContext command = new CommandContext("Confirmation Mode", false, newScanObj, _ScanApi,
        null);
    synchronized (_commandContexts) {
      _commandContexts.addElement(command);
    }
  }

  /**
   * Gets the ScanAPI version.
   */
  private void postGetScanAPIVersion() {
    ISktScanObject newScanObj = SktClassFactory.createScanObject();
    newScanObj.getProperty().setID(-2147418111);
    newScanObj.getProperty().setType(0);
    CommandContext command = new CommandContext("ScanAPI Version", true, newScanObj, _ScanApi,
        _onScanAPIVersion);
    synchronized (_commandContexts) {
      _commandContexts.addElement(command);
    }
  }

  private void postGetProfiles() {
    ISktScanObject newScanObj = SktClassFactory.createScanObject();
    newScanObj.getProperty().setID(-2147155959);
    newScanObj.getProperty().setType(0);

    CommandContext command = new CommandContext("DataEditing Profile", true, newScanObj, _ScanApi,
                         _onGetProfiles);
    synchronized (_commandContexts) {
      _commandContexts.addElement(command);
    }
  }

  private void postSetProfiles(String str) {
    ISktScanObject newScanObj = SktClassFactory.createScanObject();
    newScanObj.getProperty().setID(-2147155959);
    newScanObj.getProperty().setType(5);

    newScanObj.getProperty().getString().setValue(str);

    CommandContext command = new CommandContext("DataEditing Profiles", false, newScanObj, _ScanApi,
                         _onSetProfiles);
    synchronized (_commandContexts) {
      _commandContexts.addElement(command);
    }
  }

  private void postGetCurrentProfile() {
    ISktScanObject newScanObj = SktClassFactory.createScanObject();
    newScanObj.getProperty().setID(-2147155958);
    newScanObj.getProperty().setType(0);

    CommandContext command = new CommandContext("Current Profile", true, newScanObj, _ScanApi,
                         _onGetCurrentProfile);
    synchronized (_commandContexts) {
      _commandContexts.addElement(command);
    }
  }

  private void postSetCurrentProfile(String str) {
    ISktScanObject newScanObj = SktClassFactory.createScanObject();
    newScanObj.getProperty().setID(-2147155958);
    newScanObj.getProperty().setType(5);

    newScanObj.getProperty().getString().setValue(str);

    CommandContext command = new CommandContext("Current Profile", false, newScanObj, _ScanApi,
                         _onSetCurrentProfile);
    synchronized (_commandContexts) {
      _commandContexts.addElement(command);
    }
  }

  private void postGetSymbologies(String str) {
    ISktScanObject newScanObj = SktClassFactory.createScanObject();
    newScanObj.getProperty().setID(-2141913077);
    newScanObj.getProperty().setType(5);

    newScanObj.getProperty().getString().setValue(str);

    CommandContext command = new CommandContext("Symbologies", true, newScanObj, _ScanApi,
                                                _onGetTriggerSymbologies);
    synchronized (_commandContexts) {
      _commandContexts.addElement(command);
    }
  }

  private void postSetSymbologies(String str) {
    ISktScanObject newScanObj = SktClassFactory.createScanObject();
    newScanObj.getProperty().setID(-2141913077);
    newScanObj.getProperty().setType(5);

    newScanObj.getProperty().getString().setValue(str);

    CommandContext command = new CommandContext("Symbologies", false, newScanObj, _ScanApi,
                                                _onSetTriggerSymbologies);
    synchronized (_commandContexts) {
      _commandContexts.addElement(command);
    }
  }

  private void postSetTriggerDevice(ISktScanDevice device) {
    ISktScanObject newScanObj = SktClassFactory.createScanObject();
    newScanObj.getProperty().setID(1179653);
    newScanObj.getProperty().setType(2);
    newScanObj.getProperty().setByte((char) 1);
    CommandContext command =
         new CommandContext("TriggerDevice", false,
            newScanObj, device, null);
    synchronized(_commandContexts) {
      _commandContexts.addElement(command);
    }
  }

  private void postGetMinLength(String str) {
    ISktScanObject newScanObj = SktClassFactory.createScanObject();
    newScanObj.getProperty().setID(-2141913076);
    newScanObj.getProperty().setType(5);

    newScanObj.getProperty().getString().setValue(str);

    CommandContext command = new CommandContext("MinLength", true, newScanObj, _ScanApi,
                                                _onGetMinLength);
    synchronized (_commandContexts) {
      _commandContexts.addElement(command);
    }
  }

  private void postSetMinLength(String str) {
    ISktScanObject newScanObj = SktClassFactory.createScanObject();
    newScanObj.getProperty().setID(-2141913076);
    newScanObj.getProperty().setType(5);

    newScanObj.getProperty().getString().setValue(str);

    CommandContext command = new CommandContext("MinLength", false, newScanObj, _ScanApi,
                                                _onSetMinLength);
    synchronized (_commandContexts) {
      _commandContexts.addElement(command);
    }
  }

  private void postGetMaxLength(String str) {
    ISktScanObject newScanObj = SktClassFactory.createScanObject();
    newScanObj.getProperty().setID(-2141913075);
    newScanObj.getProperty().setType(5);

    newScanObj.getProperty().getString().setValue(str);

    CommandContext command = new CommandContext("MaxLength", true, newScanObj, _ScanApi,
                                                _onGetMaxLength);
    synchronized (_commandContexts) {
      _commandContexts.addElement(command);
    }
  }

  private void postSetMaxLength(String str) {
    ISktScanObject newScanObj = SktClassFactory.createScanObject();
    newScanObj.getProperty().setID(-2141913075);
    newScanObj.getProperty().setType(5);

    newScanObj.getProperty().getString().setValue(str);

    CommandContext command = new CommandContext("MaxLength", false, newScanObj, _ScanApi,
                                                _onSetMaxLength);
    synchronized (_commandContexts) {
      _commandContexts.addElement(command);
    }
  }

  private void postGetStartsBy(String str) {
    ISktScanObject newScanObj = SktClassFactory.createScanObject();
    newScanObj.getProperty().setID(-2141913074);
    newScanObj.getProperty().setType(5);

    newScanObj.getProperty().getString().setValue(str);

    CommandContext command = new CommandContext("StartsBy", true, newScanObj, _ScanApi,
                                                _onGetStartsBy);
    synchronized (_commandContexts) {
      _commandContexts.addElement(command);
    }
  }

  private void postSetStartsBy(String str) {
    ISktScanObject newScanObj = SktClassFactory.createScanObject();
    newScanObj.getProperty().setID(-2141913074);
    newScanObj.getProperty().setType(5);

    newScanObj.getProperty().getString().setValue(str);

    CommandContext command = new CommandContext("StartsBy", false, newScanObj, _ScanApi,
                                                _onSetStartsBy);
    synchronized (_commandContexts) {
      _commandContexts.addElement(command);
    }
  }

  private void postGetEndsWith(String str) {
    ISktScanObject newScanObj = SktClassFactory.createScanObject();
    newScanObj.getProperty().setID(-2141913073);
    newScanObj.getProperty().setType(5);

    newScanObj.getProperty().getString().setValue(str);

    CommandContext command = new CommandContext("EndsWith", true, newScanObj, _ScanApi,
                                                _onGetEndsWith);
    synchronized (_commandContexts) {
      _commandContexts.addElement(command);
    }
  }

  private void postSetEndsWith(String str) {
    ISktScanObject newScanObj = SktClassFactory.createScanObject();
    newScanObj.getProperty().setID(-2141913073);
    newScanObj.getProperty().setType(5);

    newScanObj.getProperty().getString().setValue(str);

    CommandContext command = new CommandContext("EndsWith", false, newScanObj, _ScanApi,
                                                _onSetEndsWith);
    synchronized (_commandContexts) {
      _commandContexts.addElement(command);
    }
  }

  private void postGetContains(String str) {
    ISktScanObject newScanObj = SktClassFactory.createScanObject();
    newScanObj.getProperty().setID(-2141913072);
    newScanObj.getProperty().setType(5);

    newScanObj.getProperty().getString().setValue(str);

    CommandContext command = new CommandContext("Contains for " + str, true, newScanObj, _ScanApi,
                                                _onGetContains);
    synchronized (_commandContexts) {
      _commandContexts.addElement(command);
    }
  }

  private void postSetContains(String str) {
    ISktScanObject newScanObj = SktClassFactory.createScanObject();
    newScanObj.getProperty().setID(-2141913072);
    newScanObj.getProperty().setType(5);

    newScanObj.getProperty().getString().setValue(str);

    CommandContext command = new CommandContext("Contains", false, newScanObj, _ScanApi,
                                                _onSetContains);
    synchronized (_commandContexts) {
      _commandContexts.addElement(command);
    }
  }

  private void postGetOperations(String str) {
    ISktScanObject newScanObj = SktClassFactory.createScanObject();
    newScanObj.getProperty().setID(-2141913071);
    newScanObj.getProperty().setType(5);

    newScanObj.getProperty().getString().setValue(str);

    CommandContext command = new CommandContext("Operations of " + str, true, newScanObj, _ScanApi,
                                                _onGetOperations);
    synchronized (_commandContexts) {
      _commandContexts.addElement(command);
    }
  }

  private void postSetOperations(String str) {
    ISktScanObject newScanObj = SktClassFactory.createScanObject();
    newScanObj.getProperty().setID(-2141913071);
    newScanObj.getProperty().setType(5);

    newScanObj.getProperty().getString().setValue(str);

    CommandContext command = new CommandContext("Operations " + str, false, newScanObj, _ScanApi,
                                                _onSetOperations);
    synchronized (_commandContexts) {
      _commandContexts.addElement(command);
    }
  }

  private void postExportDataEditing(String str) {
    ISktScanObject newScanObj = SktClassFactory.createScanObject();
    newScanObj.getProperty().setID(-2141913070);
    newScanObj.getProperty().setType(5);

    newScanObj.getProperty().getString().setValue(str);

    CommandContext command = new CommandContext("Export DataEditing " + str, true, newScanObj, _ScanApi,
                                                _onExports);
    synchronized (_commandContexts) {
      _commandContexts.addElement(command);
    }
  }

  private void postImportDataEditing(String str) {
    ISktScanObject newScanObj = SktClassFactory.createScanObject();
    newScanObj.getProperty().setID(-2141913070);
    newScanObj.getProperty().setType(5);

    newScanObj.getProperty().getString().setValue(str);

    CommandContext command = new CommandContext("Import DataEditing " + str, false, newScanObj, _ScanApi,
                                                _onImport);
    synchronized (_commandContexts) {
      _commandContexts.addElement(command);
    }
  }

  protected boolean handleScanObject(ISktScanObject scanObject) {
    boolean closeScanApi = false;

    switch (scanObject.getMessage().getID()) {
    case 1: // device arrival
      handleDeviceArrival(scanObject);
      break;

    case 2: // device removal
      handleDeviceRemoval(scanObject);
      break;

    case 3: // close request
      closeScanApi = true;
      break;

    case 4: // get complete
    case 5: // set complete
      doGetOrSetComplete(scanObject);
      break;

    case 6: // event
      handleEvent(scanObject);
      break;
    }

    return closeScanApi;
  }

  private void handleDeviceArrival(final ISktScanObject scanObject) {
    boolean ignore = false;

    final String friendlyName = scanObject.getMessage().getDeviceName();
    final String deviceGuid = scanObject.getMessage().getDeviceGuid();
    final long type = scanObject.getMessage().getDeviceType();

    if (type == SktScanDeviceType.kSktScanDeviceTypeSoftScan) {
      ignore = getIgnoreSoftScanDevice();
      if (ignore) {
        SktDebug.DBGSKT_MSG(Debug.kTrace, "SocketScan is configured to ignore SoftScan Device");
      }
    }

    if (!ignore) {
      Map<String, String> map = new HashMap<String, String>();
      map.put("deviceName", friendlyName);
      FlurryAgent.logEvent("ScannerSession", map, true);

      ISktScanDevice device = SktClassFactory.createDeviceInstance(_ScanApi);

      long result = device.Open(deviceGuid);

      if (SktScanErrors.SKTSUCCESS(result)) {
        _newDevice = new Device(friendlyName, device, type);

        Intent iArrival = new Intent(NOTIFY_DEVICE_ARRIVAL);
        iArrival.putExtra(EXTRA_DEVICE_NAME, friendlyName);
        iArrival.putExtra(EXTRA_DEVICE_TYPE, type);
        this.sendBroadcast(iArrival);

        _notificationIcon.showConnected();

        // get the bt address at device arrival only
        postGetBtAddress(device);

        if (_VINEnabled) {
          postVINParameterRequest(device);
        }
      } else {
        Debug.Msg(Debug.kError, "Unable to open the scanner (" + result + ")");
      }
    }
  }

  private void handleDeviceRemoval(final ISktScanObject scanObject) {
    boolean ignore = false;

    _newDevice = null;

    final long type = scanObject.getMessage().getDeviceType();
    if (type == SktScanDeviceType.kSktScanDeviceTypeSoftScan) {
      ignore = getIgnoreSoftScanDevice();
    }

    if (!ignore) {
      FlurryAgent.endTimedEvent("ScannerSession");

      ISktScanDevice iDevice = scanObject.getMessage().getDeviceInterface();
      iDevice.Close();

      Intent iremoval = new Intent(NOTIFY_SCANNER_REMOVAL);
      this.sendBroadcast(iremoval);

      if (!_shutdownInProgress) {
        if (_scanApiOwnership.hasOwnership()) {
          // only show disconnected when keywedge has an ownership
          _notificationIcon.showDisconnected();
        }

        // ask RegisterScanner to close
        Intent iClose = new Intent("com.belvomex.RegisterScanner.close");
        this.sendBroadcast(iClose);
      }
    }
  }

  void doGetOrSetComplete(final ISktScanObject scanObj) {
    if (scanObj != null) {
      long result = scanObj.getMessage().getResult();
      CommandContext command = (CommandContext) scanObj.getProperty().getContext();
      SktDebug.DBGSKT_MSG(Debug.kTrace, "Complete event received for Context:" + command);

      if (command != null) {

        boolean completed = true;

        if (!SktScanErrors.SKTSUCCESS(result)
            && (result != -15L)
            && (result != -17L)) {
          int retries = command.getRetries();

          if (retries < MAX_RETRIES) {
            completed = false;
          } else {

            Debug.Msg(Debug.kError, "The " + command.getCommandName()
                + " command failed to complete correctly (" + result + ")");
          }
        }

        command.doCallback(result, scanObj);

        if (completed) {
          Debug.Msg(Debug.kTrace, "Command Complete for " + command.getCommandName());

          synchronized (_commandContexts) {
            _commandContexts.removeElement(command);
          }
        } else {
          Debug.Msg(Debug.kTrace, "Reset Command Status to ready for " + command.getCommandName()
              + " to send it again");
          command.setStatus(CommandContext.statusReady);
        }

      } else {
        Debug.Msg(Debug.kError, "The Command Context is NULL !!!!");
      }

      sendNextCommand();
    }
  }

  private void sendNextCommand() {
    synchronized (_commandContexts) {
      if (!_commandContexts.isEmpty()) {
        Debug.Msg(Debug.kTrace, "There are some commands to send\n");

        CommandContext command = _commandContexts.firstElement();
        int nStatus = command.getStatus();

        Debug.Msg(Debug.kTrace, "And " + command.getCommandName() + " has status=" + nStatus
            + " (1:Ready, 2:not Completed, 3:Completed)\n");

        if (nStatus == CommandContext.statusReady) {
          long result = command.DoGetOrSetProperty();

          if (!SktScanErrors.SKTSUCCESS(result)) {
            Debug.Msg(Debug.kError, "Unable to send Property"
                + command.getScanObject().getProperty().getID() + " (" + result + ")");
            command.doCallback(result, command.getScanObject());
            synchronized (_commandContexts) {
              _commandContexts.removeElement(command);
            }
          }
        }
      }
    }
  }

  private void handleEvent(final ISktScanObject scanObject) {
    ISktScanEvent event = scanObject.getMessage().getEvent();

    long result = 0;
    ComponentName service = null;

    switch (scanObject.getMessage().getEvent().getID()) {

    case 0: // error received
      result = scanObject.getMessage().getResult();
      SktDebug.DBGSKT_MSG(Debug.kTrace, "Keywedge receives an error: " + result);

      if (result != -80L) {
          displayErrorMessageIfError(result, "");
      }
      break;

    case 1: // decoded data received
      ISktScanDecodedData decodedData = event.getDataDecodedData();
      char[] rawdata = decodedData.getData();

      char[] cdata;

      if (_VINEnabled) {
        cdata = TrimVIN.trimVIN(rawdata, decodedData.getSymbologyID(), _nPrefixSize, _nSuffixSize);
      } else {
        cdata = rawdata;
      }

      Intent i = new Intent("com.belvomex.scanpreview.Preview");
      i.putExtra(SocketScanAndroid.EXTRA_DECODED_DATA, new String(cdata));
      makeExplicit(i);

      if (null != i.getComponent()) {
        service = startService(i);
      }

      if (service == null) {
        Debug.Msg(Debug.kTrace, "No Preview service");
        Intent iDecodedData = new Intent(NOTIFY_DECODED_DATA);
        iDecodedData.putExtra(EXTRA_DECODED_DATA, cdata);
        this.sendBroadcast(iDecodedData);
      } else {
        FlurryAgent.logEvent("PreviewServiceStarted");
      }

      if (_dataConfirmationMode == '\u0003') {
          ISktScanDevice idevice = scanObject.getMessage().getDeviceInterface();
          postSetDataConfirmation(idevice);
      }

      break;
    }
  }

  private void makeExplicit(Intent implicitIntent) {
    PackageManager pm = getPackageManager();
    List<ResolveInfo> rlist = pm.queryIntentServices(implicitIntent, 0);
    if (rlist == null || rlist.size() == 0) return;
    if (rlist.size() != 1) {
        FlurryAgent.logEvent("MultiplePreviewServicesFound");
    }

    ResolveInfo info = rlist.get(0);

    // Get component info and create ComponentName
    ComponentName name =
            new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);

    // Set the component to be explicit
    implicitIntent.setComponent(name);
  }

  private void displayOwnershipErrorMessage(int result) {
    String message = "ScanAPI ownership unexpected error (" + result + ")";

    switch (result) {
    case -1:
      message = "ScanAPI ownership not registered";
      break;

    case -2:
      message = "Ownership invalid notification";
      break;

    case -3:
      message = "Ownership context specified is invalid";
      break;

    default:
    }

    _notificationIcon.showErrorMessage(message);
  }

  private String extractProfileValue(String profile) {
    String result = "";

    String[] list = profile.split("=");

    for (int i=1; i<list.length; i++) {
      result += list[i];
    }

    return result;
  }

  private void sendBroadcast(final long result, final String broadcast, final String extra, final String data) {
    Intent iComplete = new Intent(broadcast);
    iComplete.putExtra(SocketScanAndroid.EXTRA_RESULT, result);
    if ((null != extra) && (extra.length()>0) && (null!=data) && (data.length()>0)) {
    iComplete.putExtra(extra, data);
    }
    this.sendBroadcast(iComplete);
  }

  private void displayErrorMessageIfError(long result, final String szCommandName) {
    if (!SktScanErrors.SKTSUCCESS(result)) {
      _lastError = result;

      String errorMessage = translateErrorCodeToMessage(result, szCommandName);
      Debug.Msg(Debug.kError, errorMessage);
      _notificationIcon.showErrorMessage(errorMessage);
    }
  }

  protected String translateErrorCodeToMessage(final long result, final String szCommandName) {
    String errorMessage = getString(R.string.received_unexpected_error_) + result + ")";

    if (szCommandName.length() > 0)
      errorMessage = errorMessage + getString(R.string._during_) + szCommandName;

    switch ((int) result) {
    case -31:
      errorMessage = getString(R.string.deviceNotOpen);
      break;

    case -21:
      errorMessage = getString(R.string.unableinitialize);
      break;

    case -48:
      errorMessage = getString(R.string.the_scanner_you_are_using_requires_a_newer_version_of_socketscan_10);
      break;

    case -45:
      errorMessage = getString(R.string.queuereseted);
      break;

    case -42:
      errorMessage = getString(R.string.requesttimeout);
      if (szCommandName.length() > 0)
        errorMessage = errorMessage + getString(R.string.for_) + szCommandName;
      break;

    case -82:
      errorMessage = getString(R.string.the_current_data_editing_profile_has_at_least_one_error);
      break;

    case -83:
      errorMessage = getString(R.string.there_is_at_least_one_data_editing_operation_that_is_unknown);
      break;

    default:
    }
    return errorMessage;
  }

  private void postSetDataConfirmation(ISktScanDevice device) {
    ISktScanObject newScanObj;
    newScanObj = SktClassFactory.createScanObject();
    newScanObj.getProperty().setID(1245450);
    newScanObj.getProperty().setType(3);

    newScanObj.getProperty().setUlong(SktScan.helper.SKTDATACONFIRMATION(0, 0, 0, 1));

    CommandContext command = new CommandContext("Data Confirmation", false,
        newScanObj, device, null);


    synchronized (_commandContexts) {
      if (_commandContexts.isEmpty()) {
        _commandContexts.addElement(command);
      } else {
        int i = 0;
        CommandContext pendingCommand= _commandContexts.elementAt(i);
        if (pendingCommand.getStatus() == CommandContext.statusNotCompleted) {
          _commandContexts.insertElementAt(command, i+1);
        }
      }
    }

    sendNextCommand();
  }

  void postGetFirmware(ISktScanDevice device) {
    ISktScanObject newScanObj = SktClassFactory.createScanObject();
    newScanObj.getProperty().setID(65536);
    newScanObj.getProperty().setType(0);
    CommandContext command = new CommandContext("Device Version", true, newScanObj, device,
        _onScannerFirmware);
    _commandContexts.addElement(command);
  }

  void postGetBtAddress(ISktScanDevice device) {
    ISktScanObject newScanObj = SktClassFactory.createScanObject();
    newScanObj.getProperty().setID(65805);
    newScanObj.getProperty().setType(0);
    CommandContext command = new CommandContext("Bluetooth Address", true, newScanObj, device,
        _onScannerBTAddress);
    _commandContexts.addElement(command);
  }

  void postGetBattery(ISktScanDevice device) {
    ISktScanObject newScanObj = SktClassFactory.createScanObject();
    newScanObj.getProperty().setID(65803);
    newScanObj.getProperty().setType(0);
    CommandContext command = new CommandContext("Battery Level", true, newScanObj, device,
        _onBatteryLevel);
    _commandContexts.addElement(command);
  }

  public void postGetSymbologyInfo(ISktScanDevice iSocket,
      int sktSymbId, ICommandContextCallback callback) {
    ISktScanObject newScanObj = SktClassFactory.createScanObject();
    newScanObj.getProperty().setID(7798788);
    newScanObj.getProperty().setType(7);

    newScanObj.getProperty().getSymbology().setFlags(1);
    newScanObj.getProperty().getSymbology().setID(sktSymbId);

    CommandContext command = new CommandContext("Symbology", true, newScanObj, iSocket, callback);
    _commandContexts.addElement(command);
  }

  public void postSetSymbologyInfo(ISktScanDevice iSocket, int sktSymbId,
      boolean enable) {
    ISktScanObject newScanObj = SktClassFactory.createScanObject();
    newScanObj.getProperty().setID(7798788);
    newScanObj.getProperty().setType(7);

    newScanObj.getProperty().getSymbology().setFlags(1);
    newScanObj.getProperty().getSymbology().setID(sktSymbId);

    if (enable) {
      newScanObj.getProperty().getSymbology().setStatus(1);
    } else {
      newScanObj.getProperty().getSymbology().setStatus(0);
    }

    CommandContext command = new CommandContext("Symbology", false, newScanObj, iSocket, null);
    _commandContexts.addElement(command);
  }

  public void postGetPostambleDevice(ISktScanDevice iSocket,
      ICommandContextCallback callback) {
    ISktScanObject newScanObj = SktClassFactory.createScanObject();
    newScanObj.getProperty().setID(327688);
    newScanObj.getProperty().setType(0);

    CommandContext command = new CommandContext("Suffix", true, newScanObj, iSocket, callback);
    _commandContexts.addElement(command);
  }

  public void postGetPreambleDevice(ISktScanDevice iSocket,
      ICommandContextCallback callback) {
    ISktScanObject newScanObj = SktClassFactory.createScanObject();
    newScanObj.getProperty().setID(327687);
    newScanObj.getProperty().setType(0);

    CommandContext command = new CommandContext("Prefix", true, newScanObj, iSocket, callback);
    _commandContexts.addElement(command);
  }

  protected String display2Digit(int value) {
    String string = Integer.toHexString(value);

    if ( string.length() < 2)
      string = "0"+string;

    return string;
  }

  // get the name, ScanAPI object and type of a device
  class Device {
    public Device(String friendlyName, ISktScanDevice device, long type) {
      this._device = device;
      this._name = friendlyName;
      this._type = type;
      this._version = "Unknown";
      this._batteryLevel = "Unknown";
    }

    public void setNotification(DeviceNotification notification) {
      _notification = notification;
    }

    public String getName() {
      return this._name;
    }

    public ISktScanDevice getSktScanDevice() {
      return this._device;
    }

    public long getType() {
      return this._type;
    }

    public String getTypeString() {
      String type;

      if (this._type == SktScanDeviceType.kSktScanDeviceTypeScanner7)
        type = "CHS Scanner";
      else if (this._type == SktScanDeviceType.kSktScanDeviceTypeScanner7x)
        type = "CHS 7X Scanner";
      else if (this._type == SktScanDeviceType.kSktScanDeviceTypeScanner7xi)
        type = "CHS 7Xi/7Qi Scanner";
      else if (this._type == SktScanDeviceType.kSktScanDeviceTypeScanner9)
        type = "CRS Scanner";
      else if (this._type == SktScanDeviceType.kSktScanDeviceTypeSoftScan)
        type = "Soft Scanner";
      else if (this._type == SktScanDeviceType.kSktScanDeviceTypeScanner8ci)
        type = "CHS 8Ci Scanner";
      else if (this._type == SktScanDeviceType.kSktScanDeviceTypeScannerD700)
        type = "D700 Scanner";
      else if (this._type == SktScanDeviceType.kSktScanDeviceTypeScannerD730)
        type = "D730 Scanner";
      else if (this._type == SktScanDeviceType.kSktScanDeviceTypeScannerD750)
        type = "D750 Scanner";
      else
        // Should never get here as long as ScanAPI continue
        // to return the types documented in their latest API
        type = "Unknown scanner type!";

      return type;
    }

    public String getVersion() {
      return this._version;
    }

    public String getBatteryLevel() {
      return this._batteryLevel;
    }

    public void setVersion(String version) {
      this._version = version;
      if (null != _notification) {
        _notification.OnNotify(this);
      }
    }

    public void setBatteryLevel(String batteryLevel) {
      this._batteryLevel = batteryLevel;
      if (null != _notification) {
        _notification.OnNotify(this);
      }
    }

    private DeviceNotification _notification = null;
    private ISktScanDevice     _device;
    private String             _name;
    private long               _type;
    private String             _version;
    private String             _batteryLevel;
  };

  void doScannedData(final char[] decodedData) {
    InputConnection currentinput = getCurrentInputConnection();

    if (null == currentinput) {
      SktDebug.DBGSKT_MSG(Debug.kTrace, "current input null so ignore the decoded data");
    } else {
      int i = 0;
      int start = 0;
      int key = 0;

      currentinput.beginBatchEdit();
      commitTyped(currentinput);

      for (char c : decodedData) {

        if ((c == '\r') || (c == '\n') || (c == '\t')) {
          if (c == '\r')
            key = _enterKeyDecodedData;
          else if (c == '\n')
        	key = _lineFeedKeyDecodedData;
          else if (c == '\t')
        	key = _tabKeyDecodedData;

          String s = String.copyValueOf(decodedData, start, i - start);

          if (s.length() > 0) {
            currentinput.commitText(s, 1);
          }

          if (0 != key) {
            if (key > KEYVALUE_ENTER) {
              // key codes above 13 are sent as key events
              keyDownUp(key);

            } else {
                String szEnter = String.format("%c", (char) key);
                currentinput.commitText(szEnter, 1);
            }
          }
          start = i + 1;
        }
        i++;
      }
      if (i > start) {
          String s = String.copyValueOf(decodedData, start, i - start);
          currentinput.commitText(s, 1);
      }
      currentinput.endBatchEdit();
    }
  }

  private String retrieveKeyAllNames() {
    return EXTRA_KEY_CONFIG_NAME_ENTER_DECODEDDATA + ","
        + EXTRA_KEY_CONFIG_NAME_LINEFEED_DECODEDDATA + ","
        + EXTRA_KEY_CONFIG_NAME_TAB_DECODEDDATA + ","
        + EXTRA_KEY_CONFIG_NAME_ENTER_SOFTKEYBOARD;
  }

  // loads the value of the given key setting from the preferences
  private void readKeySetting(String szKeyName, SharedPreferences settings) {
    if (szKeyName.equalsIgnoreCase(EXTRA_KEY_CONFIG_NAME_ENTER_DECODEDDATA)) {
      _enterKeyDecodedData = settings.getInt(szKeyName, DEFAULT_ENTER_DECODEDDATA);
    } else if (szKeyName.equalsIgnoreCase(EXTRA_KEY_CONFIG_NAME_LINEFEED_DECODEDDATA)) {
      _lineFeedKeyDecodedData = settings.getInt(szKeyName, DEFAULT_LINEFEED_DECODEDDATA);
    } else if (szKeyName.equalsIgnoreCase(EXTRA_KEY_CONFIG_NAME_TAB_DECODEDDATA)) {
      _tabKeyDecodedData = settings.getInt(szKeyName, DEFAULT_TAB_DECODEDDATA);
    } else if (szKeyName.equalsIgnoreCase(EXTRA_KEY_CONFIG_NAME_ENTER_SOFTKEYBOARD)) {
      _enterKeySoftKeyboard = settings.getInt(szKeyName, DEFAULT_ENTER_SOFTKEYBOARD);
    }
  }

  private void commitPreference(String szName, int value) {
    SharedPreferences settings = getSharedPreferences(SocketScanAndroid.PREFERENCES,
                                                      Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putInt(szName, value);

    editor.commit();
  }

  private void closeScanAPI() {
    Debug.Msg(Debug.kTrace, "About to close ScanAPI");

    if (null != _ScanApi) {
      _ScanApi.Close();
    }

    if (null != _scanApiConsumer) {
      _scanApiConsumer.cancel();
    }

    if (null != _scanApiOwnership) {
      _scanApiOwnership.releaseOwnership();
    }

    if (_closeUI) {
      if (null != _scanApiOwnership) {
        _scanApiOwnership.unregister();
      }
      _ScanApi = null;
      _scanApiOwnership = null;

      Intent iClose = new Intent(NOTIFY_SCANAPI_CLOSE);
      this.sendBroadcast(iClose);
    }

    Debug.Msg(Debug.kTrace, "Done closing ScanAPI");
  }

  private void showScanApiInitDialog(boolean show) {
    Intent iShowDialog = new Intent(SCANAPI_INIT_DIALOG);
    iShowDialog.putExtra(EXTRA_SHOW_DIALOG, show);
    this.sendBroadcast(iShowDialog);
  }

  private ScanAPIInitializationThread.ICallback _scanAPIInitializationComplete = new ScanAPIInitializationThread.ICallback() {

    public void Completed(final long result) {
      _scanApiInitResult = result;
      showScanApiInitDialog(false);

      if (!SktScanErrors.SKTSUCCESS(_scanApiInitResult)) {
        Debug.Msg(Debug.kError, "Failed to initialize ScanAPI:" + result);

        String scanAPIFailedToInitialize = getString(R.string.scanAPIFailedToInitialize);
        if (_scanApiInitResult == -1) {
          scanAPIFailedToInitialize = getString(R.string.failed_to_initialize_scanapi_maybe_the_mass_storage_is_not_accessible_);
        } else {
          scanAPIFailedToInitialize += _scanApiInitResult;
        }

        _notificationIcon.showErrorMessage(scanAPIFailedToInitialize);
      } else {
        Debug.Msg(Debug.kTrace, "ScanAPI Successfully initialized");
        _scanApiConsumer = new Timer();
        _scanApiConsumer.schedule(new TimerTask() {

          @Override
          public void run() {
            boolean closeScanApi = false;

            if (_ScanApi != null) {
              long result = _ScanApi.WaitForScanObject(_scanObjReceived, 500 /* timeout */);

              if (SktScanErrors.SKTSUCCESS(result)) {
                if (_abortAsap) {
                  _abortAsap = false;
                  postSetScanApiAbort();
                }

                if (result != 1) {
                  closeScanApi = handleScanObject(_scanObjReceived[0]);

                  if (_ScanApi != null) {
                    _ScanApi.ReleaseScanObject(_scanObjReceived[0]);
                  }
                }

                if (!closeScanApi) {
                  sendNextCommand();
                } else {
                  closeScanAPI();
                }
              }
            }
          }

        }, 100 /* delay */, 50 /* interval */);

        if (SktScanErrors.SKTSUCCESS(_scanApiInitResult)) {
          postSetConfirmationMode(_dataConfirmationMode);
          postGetScanAPIVersion();

        } else {
          _ScanApi = null;
        }
      }
    }
  };

  /**
   * Called when Scan API ownership state changes
   */
  private SktScanApiOwnership.Notification _scanApiOwnershipNotification = new SktScanApiOwnership.Notification() {

    public void onScanApiOwnershipChange(Context context, boolean release) {
      if (release) {
        _notificationIcon.mask();
        _closeUI = false;
        _abortAsap = true;
      } else {
        _notificationIcon.unmask();
        _notificationIcon.showStarted();

        // drop the pending command contexts of the ScanAPI session closed before
        _commandContexts.clear();

        _closeUI = true;
        _abortAsap = false;

        if (_scanApiOwnership == null) {
          initializeScanAPI();
        } else {
          showScanApiInitDialog(true);

          if (!_scanApiOwnership.hasOwnership()) {
            _scanApiOwnership.claimOwnership();
            ScanAPIInitializationThread initScanAPI = new ScanAPIInitializationThread(_ScanApi, _scanAPIInitializationComplete);
            initScanAPI.start();
          } else {
            Debug.Msg(Debug.kWarning,"Keyboard wedge has already the ownership and was about to open a second time ScanAPI!!!");

          }
        }
        Intent iCheckImeRunning = new Intent(CHECK_IME_RUNNING_RESPONSE);
        iCheckImeRunning.putExtra(EXTRA_RESULT, 0L);
        SocketScanAndroid.this.sendBroadcast(iCheckImeRunning);
      }
    }

    public void onScanApiOwnershipFailed(Context context, String applicationGettingOwnership) {
      Debug.Msg(Debug.kTrace, "Failed to get ScanAPI ownership, "
                + applicationGettingOwnership
                + " took the ownership instead");
    }
  };

  ////////////////////////////// CallBacks ///////////////////////////
  ICommandContextCallback _onScanAPIVersion = new ICommandContextCallback() {
      public void run(final long result, final ISktScanObject scanObj) {
        if (SktScanErrors.SKTSUCCESS(result)) {
          ISktScanVersion sktScanVersion = scanObj.getProperty().getVersion();

          _scanAPIVersion = Integer.toHexString(sktScanVersion.getMajor()) + "." +
            Integer.toHexString(sktScanVersion.getMiddle()) + "." +
            Integer.toHexString(sktScanVersion.getMinor()) + "." +
            sktScanVersion.getBuild() + " " +
            SocketScanAndroid.this.display2Digit(sktScanVersion.getMonth()) +
            SocketScanAndroid.this.display2Digit(sktScanVersion.getDay())+
            Integer.toHexString(sktScanVersion.getYear());
        } else {
          _scanAPIVersion = getString(R.string.error_) + result
              + getString(R.string._retrieving_version);
        }
      }
  };

  ICommandContextCallback _onGetProfiles = new ICommandContextCallback() {
    public void run(final long result, final ISktScanObject scanObj) {
      SocketScanAndroid.this.sendBroadcast(result, GET_PROFILES_COMPLETE, EXTRA_PROFILES, scanObj.getProperty().getString().getValue());

      SocketScanAndroid.this.displayErrorMessageIfError(result, getString(R.string.reading_data_editing_profiles));
    }
  };

  ICommandContextCallback _onSetProfiles = new ICommandContextCallback() {
    public void run(final long result, final ISktScanObject scanObj) {
      SocketScanAndroid.this.sendBroadcast(result, SET_PROFILES_COMPLETE, null, null);

      SocketScanAndroid.this.displayErrorMessageIfError(result, getString(R.string.writing_data_editing_profiles));
    }
  };

  ICommandContextCallback _onGetCurrentProfile = new ICommandContextCallback() {
    public void run(final long result, final ISktScanObject scanObj) {
      SocketScanAndroid.this.sendBroadcast(result, GET_CURRENTPROFILE_COMPLETE, EXTRA_CURRENTPROFILE, scanObj.getProperty().getString().getValue());

      SocketScanAndroid.this.displayErrorMessageIfError(result, getString(R.string.reading_current_data_editing_profile));
    }
  };

  ICommandContextCallback _onSetCurrentProfile = new ICommandContextCallback() {
    public void run(final long result, final ISktScanObject scanObj) {
      SocketScanAndroid.this.sendBroadcast(result, SET_CURRENTPROFILE_COMPLETE, null, null);

      SocketScanAndroid.this.displayErrorMessageIfError(result, getString(R.string.writing_current_data_editing_profile));
    }
  };

  ICommandContextCallback _onGetTriggerSymbologies = new ICommandContextCallback() {
    public void run(final long result, final ISktScanObject scanObj) {
      String symbologies = "";
      if (SktScanErrors.SKTSUCCESS(result)) {
        symbologies = extractProfileValue(scanObj.getProperty().getString().getValue());
      }

      SocketScanAndroid.this.sendBroadcast(result, GET_SYMBOLOGIES_COMPLETE, EXTRA_SYMBOLOGIES, symbologies);

      SocketScanAndroid.this.displayErrorMessageIfError(result, getString(R.string.reading_data_editing_profile_symbologies));
    }
  };

  ICommandContextCallback _onSetTriggerSymbologies = new ICommandContextCallback() {
    public void run(final long result, final ISktScanObject scanObj) {
      SocketScanAndroid.this.sendBroadcast(result, SET_SYMBOLOGIES_COMPLETE, null, null);

      SocketScanAndroid.this.displayErrorMessageIfError(result, getString(R.string.reading_data_editing_profile_symbologies));
    }
  };

  ICommandContextCallback _onGetMinLength = new ICommandContextCallback() {
    public void run(final long result, final ISktScanObject scanObj) {
      String minLength = "";
      if (SktScanErrors.SKTSUCCESS(result)) {
    	minLength = extractProfileValue(scanObj.getProperty().getString().getValue());
      }

      SocketScanAndroid.this.sendBroadcast(result, GET_MINLENGTH_COMPLETE, EXTRA_MINLENGTH, minLength);

      SocketScanAndroid.this.displayErrorMessageIfError(result, getString(R.string.reading_data_editing_profile_min_length));
    }
  };

  ICommandContextCallback _onSetMinLength = new ICommandContextCallback() {
    public void run(final long result, final ISktScanObject scanObj) {
      SocketScanAndroid.this.sendBroadcast(result, SET_MINLENGTH_COMPLETE, null, null);

      SocketScanAndroid.this.displayErrorMessageIfError(result, getString(R.string.reading_data_editing_profile_min_length));
    }
  };

  ICommandContextCallback _onGetMaxLength = new ICommandContextCallback() {
    public void run(final long result, final ISktScanObject scanObj) {
      String maxLength = "";
      if (SktScanErrors.SKTSUCCESS(result)) {
    	maxLength = extractProfileValue(scanObj.getProperty().getString().getValue());
      }

      SocketScanAndroid.this.sendBroadcast(result, GET_MAXLENGTH_COMPLETE, EXTRA_MAXLENGTH, maxLength);

      SocketScanAndroid.this.displayErrorMessageIfError(result, getString(R.string.reading_data_editing_profile_max_length));
    }
  };

  ICommandContextCallback _onSetMaxLength = new ICommandContextCallback() {
    public void run(final long result, final ISktScanObject scanObj) {
      SocketScanAndroid.this.sendBroadcast(result, SET_MAXLENGTH_COMPLETE, null, null);

      SocketScanAndroid.this.displayErrorMessageIfError(result, getString(R.string.reading_data_editing_profile_max_length));
    }
  };

  ICommandContextCallback _onGetStartsBy = new ICommandContextCallback() {
    public void run(final long result, final ISktScanObject scanObj) {
      String startsWith = "";
      if (SktScanErrors.SKTSUCCESS(result)) {
    	startsWith = extractProfileValue(scanObj.getProperty().getString().getValue());
      }

      SocketScanAndroid.this.sendBroadcast(result, GET_STARTSWITH_COMPLETE, EXTRA_STARTSWITH, startsWith);

      SocketScanAndroid.this.displayErrorMessageIfError(result, getString(R.string.reading_data_editing_profile_starts_with));
    }
  };

  ICommandContextCallback _onSetStartsBy = new ICommandContextCallback() {
    public void run(final long result, final ISktScanObject scanObj) {
      SocketScanAndroid.this.sendBroadcast(result, SET_STARTSWITH_COMPLETE, null, null);

      SocketScanAndroid.this.displayErrorMessageIfError(result, getString(R.string.reading_data_editing_profile_starts_with));
    }
  };

  ICommandContextCallback _onGetEndsWith = new ICommandContextCallback() {
    public void run(final long result, final ISktScanObject scanObj) {
      String endsWith = "";
      if (SktScanErrors.SKTSUCCESS(result)) {
    	endsWith = extractProfileValue(scanObj.getProperty().getString().getValue());
      }

      SocketScanAndroid.this.sendBroadcast(result, GET_ENDSWITH_COMPLETE, EXTRA_ENDSWITH, endsWith);

      SocketScanAndroid.this.displayErrorMessageIfError(result, getString(R.string.reading_data_editing_profile_ends_with));
    }
  };

  ICommandContextCallback _onSetEndsWith = new ICommandContextCallback() {
    public void run(final long result, final ISktScanObject scanObj) {
      SocketScanAndroid.this.sendBroadcast(result, SET_ENDSWITH_COMPLETE, null, null);

      SocketScanAndroid.this.displayErrorMessageIfError(result, getString(R.string.reading_data_editing_profile_ends_with));
    }
  };

  ICommandContextCallback _onGetContains = new ICommandContextCallback() {
    public void run(final long result, final ISktScanObject scanObj) {
      String contains = "";
      if (SktScanErrors.SKTSUCCESS(result)) {
    	contains = extractProfileValue(scanObj.getProperty().getString().getValue());
      }

      SocketScanAndroid.this.sendBroadcast(result, GET_CONTAINS_COMPLETE, EXTRA_CONTAINS, contains);

      SocketScanAndroid.this.displayErrorMessageIfError(result, getString(R.string.reading_data_editing_profile_contains));
    }
  };

  ICommandContextCallback _onSetContains = new ICommandContextCallback() {
    public void run(final long result, final ISktScanObject scanObj) {
      SocketScanAndroid.this.sendBroadcast(result, SET_CONTAINS_COMPLETE, null, null);

      SocketScanAndroid.this.displayErrorMessageIfError(result, getString(R.string.reading_data_editing_profile_contains));
    }
  };

  ICommandContextCallback _onGetOperations = new ICommandContextCallback() {
    public void run(final long result, final ISktScanObject scanObj) {
      String operations = "";
      if (SktScanErrors.SKTSUCCESS(result)) {
    	operations = extractProfileValue(scanObj.getProperty().getString().getValue());
      }

      SocketScanAndroid.this.sendBroadcast(result, GET_OPERATIONS_COMPLETE, EXTRA_OPERATIONS, operations);

      SocketScanAndroid.this.displayErrorMessageIfError(result, getString(R.string.reading_data_editing_profile_operations));
    }
  };

  ICommandContextCallback _onSetOperations = new ICommandContextCallback() {
    public void run(final long result, final ISktScanObject scanObj) {
      SocketScanAndroid.this.sendBroadcast(result, SET_OPERATIONS_COMPLETE, null, null);

      SocketScanAndroid.this.displayErrorMessageIfError(result, getString(R.string.reading_data_editing_profile_operations));
    }
  };

  ICommandContextCallback _onExports = new ICommandContextCallback() {
    public void run(final long result, final ISktScanObject scanObj) {
      String data = "";
      if (SktScanErrors.SKTSUCCESS(result)) {
    	data = scanObj.getProperty().getString().getValue();
      }

      SocketScanAndroid.this.sendBroadcast(result, EXPORT_DATAEDITING_COMPLETE, EXTRA_DATAEDITING, data);

      SocketScanAndroid.this.displayErrorMessageIfError(result, getString(R.string.exporting_data_editing_profile));
    }
  };

  ICommandContextCallback _onImport = new ICommandContextCallback() {
    public void run(final long result, final ISktScanObject scanObj) {
      SocketScanAndroid.this.sendBroadcast(result, IMPORT_DATAEDITING_COMPLETE, null, null);
    }
  };

  ICommandContextCallback _onScanApiAbort = new ICommandContextCallback() {
    public void run(final long result, final ISktScanObject scanObj) {
      if (!SktScanErrors.SKTSUCCESS(result)) {
        // the abort property failed, close ScanAPI directly
        closeScanAPI();
      }
    }
  };

  ICommandContextCallback _onScannerFirmware = new ICommandContextCallback() {
    public void run(final long result, final ISktScanObject scanObj) {
      StringBuffer szVersion = new StringBuffer();

      if (SktScanErrors.SKTSUCCESS(result)
          || (result == -48L)) {
        ISktScanVersion sktScanVersion = scanObj.getProperty().getVersion();

        szVersion.append(Integer.toHexString(sktScanVersion.getMajor()));
        szVersion.append('.');
        szVersion.append(Integer.toHexString(sktScanVersion.getMiddle()));
        szVersion.append('.');
        szVersion.append(Integer.toHexString(sktScanVersion.getMinor()));
        szVersion.append(' ');
        szVersion.append(sktScanVersion.getBuild());
        szVersion.append(' ');

        szVersion.append(SocketScanAndroid.this.display2Digit(sktScanVersion.getMonth()));
        szVersion.append(SocketScanAndroid.this.display2Digit(sktScanVersion.getDay()));
        szVersion.append(Integer.toHexString(sktScanVersion.getYear()));
      } else {
        szVersion.append(String.format(getString(R.string.error_d), result));
      }

      SocketScanAndroid.this.sendBroadcast(result, GET_DEVICE_VERSION_COMPLETE, EXTRA_DEVICE_VERSION, szVersion.toString());

      SocketScanAndroid.this.displayErrorMessageIfError(result, getString(R.string.reading_device_firmware_version));
    }
  };

  ICommandContextCallback _onScannerBTAddress = new ICommandContextCallback() {
    public void run(final long result, final ISktScanObject scanObj) {
      StringBuffer szBtAddress = new StringBuffer();
      String BtAddress;
      String NotAvailable = getString(R.string.device_bluetooth_address_not_available);

      boolean checkForRegistration = true;

      if ((result != -15L)
          && !SktScanErrors.SKTSUCCESS(result)) {
          szBtAddress.append(NotAvailable);
          checkForRegistration = false;
      } else if (SktScanErrors.SKTSUCCESS(result)) {
        szBtAddress.append(SktScan.helper.formatBluetoothAddress(scanObj.getProperty().getArray().getValue(), false));

        Map<String, String> map = new HashMap<String, String>();
        map.put("bdAddress", szBtAddress.toString());
        FlurryAgent.logEvent("Scanner", map);
      } else {
          szBtAddress.append(NotAvailable);
          checkForRegistration = false;

          Map<String, String> map = new HashMap<String, String>();
          map.put("bdAddress", "not available");
          FlurryAgent.logEvent("Scanner", map);
      }

      BtAddress = szBtAddress.toString();

      if (checkForRegistration)
      {
        boolean bLaunched = false;

          //Launch the RegisterScanner with an intent for the library version
          Intent iRegisterScanner = new Intent(getApplicationContext(), ScannerRegistrationLibActivity.class);

          iRegisterScanner.putExtra("com.belvomex.RegisterScanner.BTAddress", BtAddress.toUpperCase(Locale.getDefault()));
          iRegisterScanner.putExtra("com.belvomex.RegisterScanner.applicationID", "YOUR_APPLICATION_ID");
          iRegisterScanner.putExtra("com.belvomex.RegisterScanner.applicationName", "KeyboardWedge");
          iRegisterScanner.putExtra("com.belvomex.RegisterScanner.ScanAPIType", "KeyboardWedge");
          iRegisterScanner.putExtra("com.belvomex.RegisterScanner.notificationID", R.layout.askregisterdialog);

          iRegisterScanner.setAction(Intent.ACTION_VIEW);
          iRegisterScanner.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

          try {
            startService(iRegisterScanner);
            bLaunched = true;
          } catch(Exception ex) {
              Debug.Msg(Debug.kWarning, "Exception: "+ex.getMessage());
              Debug.Msg(Debug.kWarning, "Cannot launch Builtin RegisterScanner from SocketScan, try to launch the external one...");
          }

          if (!bLaunched) {
              //Launch the external RegisterScanner application
              iRegisterScanner.setComponent(new ComponentName("com.belvomex.RegisterScanner","com.belvomex.RegisterScanner.StartActivity"));
	          try
	          {
	            startActivity(iRegisterScanner);
	          } catch (Exception ex) {
          	    Debug.Msg(Debug.kWarning, "RegisterScanner not found?");
	          }
          }
      }
    }
  };

  ICommandContextCallback _onBatteryLevel = new ICommandContextCallback() {
    public void run(final long result, final ISktScanObject scanObj) {
      String scannerBatteryLevel = getString(R.string.not_supported_);
      //if battery level is success
      if (SktScanErrors.SKTSUCCESS(result)) {
        int current = SktScan.helper.SKTBATTERY_GETCURLEVEL(scanObj
                                             .getProperty().getUlong());
        if (current > 0) {
            scannerBatteryLevel = Integer.toString(current)+"%";
        } else {
            scannerBatteryLevel = "0%";
        }
      } // battery level not supported
      Intent iBatteryLevel = new Intent(GET_DEVICE_BATTERY_COMPLETE);
      iBatteryLevel.putExtra(EXTRA_DEVICE_BATTERY, scannerBatteryLevel);
      SocketScanAndroid.this.sendBroadcast(iBatteryLevel);
      }
    };

  ICommandContextCallback _onGetSymbologyCode39 = new ICommandContextCallback() {
    public void run(final long result, final ISktScanObject scanObj) {
      if (SktScanErrors.SKTSUCCESS(result)) {
        if (scanObj.getProperty().getSymbology().getStatus() == 0) {
        ISktScanDevice iSocket = scanObj.getMessage().getDeviceInterface();
        postSetSymbologyInfo(iSocket, 11, true /*enable*/);
        }
      }
    }
  };

  ICommandContextCallback _onGetPostambleDevice = new ICommandContextCallback() {
    public void run(final long result, final ISktScanObject scanObj) {
      if (SktScanErrors.SKTSUCCESS(result)) {
        _nSuffixSize = scanObj.getProperty().getString().getLength();
      }
    }
  };

  ICommandContextCallback _onGetPreambleDevice = new ICommandContextCallback() {
    public void run(final long result, final ISktScanObject scanObj) {
      if (SktScanErrors.SKTSUCCESS(result)) {
        _nPrefixSize = scanObj.getProperty().getString().getLength();
      }
    }
  };

  ////////////////////////// private fields ///////////////////////////

  private boolean                 _shutdownInProgress;

  private SktScanApiOwnership     _scanApiOwnership;
  private Vector<CommandContext>  _commandContexts;

  // received scan object
  private ISktScanObject[] _scanObjReceived = null;

  // char to be compatible with ScanAPI data confirmation
  private char _dataConfirmationMode = '\u0001';

  // count the number of tentative of shutdown
  private int _shutdownTentative = 0;

  // ScanAPI objects
  private ISktScanApi _ScanApi    = null;
  private Timer _scanApiConsumer = null;
  private long _scanApiInitResult = 0L;

  private final BroadcastReceiver _receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.getAction().equalsIgnoreCase(ACTION_CLEAR_ERROR)) {
        _lastError = 0;
        _notificationIcon.clearErrorMessage();

      } else if (intent.getAction().equalsIgnoreCase(GET_DEVICE_ARRIVAL_NOTIFICATION)) {
        if (_newDevice != null) {
          // simulates scanner arrival
          Intent iArrival = new Intent(NOTIFY_DEVICE_ARRIVAL);
          iArrival.putExtra(EXTRA_RESULT, 0L);
          iArrival.putExtra(EXTRA_DEVICE_NAME, _newDevice.getName());
          SocketScanAndroid.this.sendBroadcast(iArrival);
        }
      } else if (intent.getAction().equalsIgnoreCase(NOTIFY_DECODED_DATA)) {

        if (ImproveAppChoice.YES == _improveApp)
        {
          FlurryAgent.logEvent("DecodedData");
        }

        final char[] decodedData = intent.getCharArrayExtra(EXTRA_DECODED_DATA);
        doScannedData(decodedData);

      } else if (intent.getAction().equalsIgnoreCase(SET_TRIGGER_DEVICE)) {
        if ((_newDevice != null) && (_newDevice.getSktScanDevice()!=null)) {
          postSetTriggerDevice(_newDevice.getSktScanDevice());
        }

      } else if (intent.getAction().equalsIgnoreCase(GET_SCANAPI_VERSION)) {
        Intent iScanAPIVersion = new Intent(GET_SCANAPI_VERSION_COMPLETE);
        iScanAPIVersion.putExtra(EXTRA_RESULT, 0L);
        iScanAPIVersion.putExtra(EXTRA_SCANAPI_VERSION, _scanAPIVersion);
        SocketScanAndroid.this.sendBroadcast(iScanAPIVersion);

      } else if (intent.getAction().equalsIgnoreCase(GET_DEVICE_TYPE) && (_newDevice != null)) {
        Intent iDeviceType = new Intent(GET_DEVICE_TYPE_COMPLETE);
        String szDevice = _newDevice.getTypeString();
        iDeviceType.putExtra(EXTRA_RESULT, 0L);
        iDeviceType.putExtra(EXTRA_DEVICE_TYPE, szDevice);
        SocketScanAndroid.this.sendBroadcast(iDeviceType);

      } else if (intent.getAction().equalsIgnoreCase(GET_DEVICE_VERSION) && (_newDevice != null)) {
        postGetFirmware(_newDevice.getSktScanDevice());

      } else if (intent.getAction().equalsIgnoreCase(GET_DEVICE_BATTERY) && (_newDevice != null)) {
        postGetBattery(_newDevice.getSktScanDevice());

      } else if (intent.getAction().equalsIgnoreCase(GET_VIN_STATUS)) {
        Intent iVinStatus = new Intent(NOTIFY_VIN_STATUS);
        iVinStatus.putExtra(EXTRA_RESULT, 0L);

        iVinStatus.putExtra(EXTRA_VIN_STATUS, getVINOption());
        SocketScanAndroid.this.sendBroadcast(iVinStatus);

      } else if (intent.getAction().equalsIgnoreCase(SET_VIN_STATUS)) {


        if (ImproveAppChoice.YES == _improveApp)
        {
          FlurryAgent.logEvent("ChangeVIN");
        }

        setVINOption(intent.getBooleanExtra(EXTRA_VIN_STATUS, false));

      } else if (intent.getAction().equalsIgnoreCase(GET_IMPROVE_APP_STATUS)) {
        Intent iImproveAppStatus = new Intent(NOTIFY_IMPROVE_APP_STATUS);

        iImproveAppStatus.putExtra(EXTRA_IMPROVE_APP_STATUS, getImproveAppOption());
        SocketScanAndroid.this.sendBroadcast(iImproveAppStatus);

      } else if (intent.getAction().equalsIgnoreCase(SET_IMPROVE_APP_STATUS)) {

        if (ImproveAppChoice.YES == _improveApp)
        {
          FlurryAgent.logEvent("ChangeImproveApp");
        }

        setImproveAppOption(intent.getIntExtra(EXTRA_IMPROVE_APP_STATUS, DEFAULT_IMPROVE_APP));

      } else if (intent.getAction().equalsIgnoreCase(GET_DOUBLE_TAP_SHOW_KEYBOARD_STATUS)) {
          Intent iDoubleTapShowKeyboardStatus = new Intent(NOTIFY_DOUBLE_TAP_SHOW_KEYBOARD);

          iDoubleTapShowKeyboardStatus.putExtra(EXTRA_DOUBLE_TAP_SHOW_KEYBOARD_STATUS, getDoubleTapShowKeyboard());
          SocketScanAndroid.this.sendBroadcast(iDoubleTapShowKeyboardStatus);

      } else if (intent.getAction().equalsIgnoreCase(SET_DOUBLE_TAP_SHOW_KEYBOARD_STATUS)) {
        // double tap to show or hide the keyboard
        setDoubleTapShowKeyboard(intent.getIntExtra(
                                  EXTRA_DOUBLE_TAP_SHOW_KEYBOARD_STATUS, DEFAULT_DOUBLE_TAP_SHOW_KEYBOARD));


      } else if ((intent.getAction().equalsIgnoreCase(SocketScanAndroid.GET_KEY_CONFIG)) ||
                 (intent.getAction().equalsIgnoreCase(SocketScanAndroid.SET_KEY_CONFIG))) {
        boolean bGet = true;
        Intent iKeyConfig = null;
        if (intent.getAction().equalsIgnoreCase(SocketScanAndroid.SET_KEY_CONFIG)) {
          bGet = false;
        }

        if (bGet) {
          Debug.Msg(Debug.kTrace, "Receive GET_KEY_CONFIG");
        } else {
          Debug.Msg(Debug.kTrace, "Receive SET_KEY_CONFIG");
        }

        String szKeyConfigName = intent.getStringExtra(EXTRA_KEY_CONFIG_NAME);

        if (szKeyConfigName.equalsIgnoreCase(EXTRA_KEY_CONFIG_NAME_ALL_KEY_NAMES)) {
          if (bGet) {
            Debug.Msg(Debug.kTrace, "ALL KEY NAMES");
            String szKeyValue = retrieveKeyAllNames();
            iKeyConfig = new Intent(NOTIFY_KEY_CONFIG);
            iKeyConfig.putExtra(EXTRA_KEY_CONFIG_NAME, EXTRA_KEY_CONFIG_NAME_ALL_KEY_NAMES);
            iKeyConfig.putExtra(EXTRA_KEY_CONFIG_VALUE, szKeyValue);
          }
        } else if (szKeyConfigName.equalsIgnoreCase(EXTRA_KEY_CONFIG_NAME_ENTER_DECODEDDATA)) {
          Debug.Msg(Debug.kTrace, "ENTER_DECODEDDATA");
          if (bGet) {
            iKeyConfig = new Intent(NOTIFY_KEY_CONFIG);
            iKeyConfig.putExtra(EXTRA_KEY_CONFIG_NAME, EXTRA_KEY_CONFIG_NAME_ENTER_DECODEDDATA);
            iKeyConfig.putExtra(EXTRA_KEY_CONFIG_VALUE, _enterKeyDecodedData);
          } else {
            _enterKeyDecodedData = intent.getIntExtra(EXTRA_KEY_CONFIG_VALUE, SocketScanAndroid.DEFAULT_ENTER_DECODEDDATA);
            commitPreference(EXTRA_KEY_CONFIG_NAME_ENTER_DECODEDDATA, _enterKeyDecodedData);
          }
        } else if (szKeyConfigName.equalsIgnoreCase(EXTRA_KEY_CONFIG_NAME_LINEFEED_DECODEDDATA)) {
          Debug.Msg(Debug.kTrace, "LINEFEED_DECODEDDATA");
          if (bGet) {
            iKeyConfig = new Intent(NOTIFY_KEY_CONFIG);
            iKeyConfig.putExtra(EXTRA_KEY_CONFIG_NAME, EXTRA_KEY_CONFIG_NAME_LINEFEED_DECODEDDATA);
            iKeyConfig.putExtra(EXTRA_KEY_CONFIG_VALUE, _lineFeedKeyDecodedData);
          } else {
            _lineFeedKeyDecodedData = intent.getIntExtra(EXTRA_KEY_CONFIG_VALUE, SocketScanAndroid.DEFAULT_LINEFEED_DECODEDDATA);
            commitPreference(EXTRA_KEY_CONFIG_NAME_LINEFEED_DECODEDDATA, _lineFeedKeyDecodedData);
          }
        } else if (szKeyConfigName.equalsIgnoreCase(EXTRA_KEY_CONFIG_NAME_TAB_DECODEDDATA)) {
          Debug.Msg(Debug.kTrace, "TAB_DECODEDDATA");
          if (bGet) {
            iKeyConfig = new Intent(NOTIFY_KEY_CONFIG);
            iKeyConfig.putExtra(EXTRA_KEY_CONFIG_NAME, EXTRA_KEY_CONFIG_NAME_TAB_DECODEDDATA);
            iKeyConfig.putExtra(EXTRA_KEY_CONFIG_VALUE, _tabKeyDecodedData);
          } else {
            _tabKeyDecodedData = intent.getIntExtra(EXTRA_KEY_CONFIG_VALUE, SocketScanAndroid.DEFAULT_TAB_DECODEDDATA);
            commitPreference(EXTRA_KEY_CONFIG_NAME_TAB_DECODEDDATA, _tabKeyDecodedData);
          }
        } else if (szKeyConfigName.equalsIgnoreCase(EXTRA_KEY_CONFIG_NAME_ENTER_SOFTKEYBOARD)) {
          Debug.Msg(Debug.kTrace, "ENTER_SOFTKEYBOARD");
          if (bGet) {
            iKeyConfig = new Intent(NOTIFY_KEY_CONFIG);
            iKeyConfig.putExtra(EXTRA_KEY_CONFIG_NAME, EXTRA_KEY_CONFIG_NAME_ENTER_SOFTKEYBOARD);
            iKeyConfig.putExtra(EXTRA_KEY_CONFIG_VALUE, _enterKeySoftKeyboard);
          } else {
            _enterKeySoftKeyboard = intent.getIntExtra(EXTRA_KEY_CONFIG_VALUE, SocketScanAndroid.DEFAULT_ENTER_SOFTKEYBOARD);
            commitPreference(EXTRA_KEY_CONFIG_NAME_ENTER_SOFTKEYBOARD, _enterKeySoftKeyboard);
          }
        }

        if (null != iKeyConfig) {
            SocketScanAndroid.this.sendBroadcast(iKeyConfig);
        }
      } else if (intent.getAction().equalsIgnoreCase(CHECK_IME_RUNNING)) {
        Intent iCheckImeRunning = new Intent(CHECK_IME_RUNNING_RESPONSE);
        iCheckImeRunning.putExtra(EXTRA_RESULT, 0L);
        SocketScanAndroid.this.sendBroadcast(iCheckImeRunning);

      } else if (intent.getAction().equalsIgnoreCase(BluetoothAdapter.ACTION_STATE_CHANGED)) {
        // BT state changed
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);

        if (state == BluetoothAdapter.STATE_TURNING_OFF) {
          Debug.Msg(Debug.kTrace, "Receive Bluetooth ACTION_STATE_CHANGED with STATE_TURNING_OFF");
          postSetScanApiAbort();

        } else if (state == BluetoothAdapter.STATE_ON) {
          Debug.Msg(Debug.kTrace, "Receive Bluetooth ACTION_STATE_CHANGED with STATE_TURNING_ON");
          int result;
          if (_scanApiOwnership == null) {
              result = initializeScanAPI();
          } else {
              result = _scanApiOwnership.askForOwnership();
          }

          if (!SktScanApiOwnership.Error.isSuccessful(result))
          {
            displayOwnershipErrorMessage(result);
          }
        }

      } else if (intent.getAction().equalsIgnoreCase(Intent.ACTION_MEDIA_MOUNTED)) {
        // SD card mounted
        int result = 0;
        Debug.Msg(Debug.kTrace, "Receive ACTION_MEDIA_MOUNTED");

        if (_scanApiOwnership == null
            || !SktScanErrors.SKTSUCCESS(_scanApiInitResult)) {
          _notificationIcon.showStarted();
          if (_scanApiOwnership == null) {
            result = initializeScanAPI();
          } else {
            result = _scanApiOwnership.askForOwnership();
          }
        }

        if (!SktScanApiOwnership.Error.isSuccessful(result))
        {
          displayOwnershipErrorMessage(result);
        }

      } else if (intent.getAction().equalsIgnoreCase(GET_PROFILES)) {
        postGetProfiles();

      } else if (intent.getAction().equalsIgnoreCase(SET_PROFILES)) {
        String szProfiles  = intent.getStringExtra(EXTRA_PROFILES);

        postSetProfiles(szProfiles);

      } else if (intent.getAction().equalsIgnoreCase(GET_CURRENTPROFILE)) {
        postGetCurrentProfile();

      }  else if (intent.getAction().equalsIgnoreCase(SET_CURRENTPROFILE)) {
        if (_lastError == -82L) {
          _lastError = 0;
          _notificationIcon.clearErrorMessage();
        }

        String szCurrentProfile = intent.getStringExtra(EXTRA_CURRENTPROFILE);
        postSetCurrentProfile(szCurrentProfile);

      }  else if (intent.getAction().equalsIgnoreCase(GET_TRIGGERPARAMS)) {
        String szSelectedProfile = intent.getStringExtra(EXTRA_SELECTEDPROFILE);
        postGetSymbologies(szSelectedProfile);
        postGetMinLength(szSelectedProfile);
        postGetMaxLength(szSelectedProfile);
        postGetStartsBy(szSelectedProfile);
        postGetEndsWith(szSelectedProfile);
        postGetContains(szSelectedProfile);

      }  else if (intent.getAction().equalsIgnoreCase(SET_TRIGGERPARAMS)) {
        String szSymbologies = intent.getStringExtra(EXTRA_SYMBOLOGIES);
        String szSelectedProfile = intent.getStringExtra(EXTRA_SELECTEDPROFILE);
        String szProfileValue = szSelectedProfile + "=" + szSymbologies;
        postSetSymbologies(szProfileValue);

        String szMinLength = intent.getStringExtra(EXTRA_MINLENGTH);
        szProfileValue = szSelectedProfile + "=" + szMinLength;
        postSetMinLength(szProfileValue);

        String szMaxLength = intent.getStringExtra(EXTRA_MAXLENGTH);
        szProfileValue = szSelectedProfile + "=" + szMaxLength;
        postSetMaxLength(szProfileValue);

        String szStartsWith = intent.getStringExtra(EXTRA_STARTSWITH);
        szProfileValue = szSelectedProfile + "=" + szStartsWith;
        postSetStartsBy(szProfileValue);

        String szEndsWith = intent.getStringExtra(EXTRA_ENDSWITH);
        szProfileValue = szSelectedProfile + "=" + szEndsWith;
        postSetEndsWith(szProfileValue);

        String szContains = intent.getStringExtra(EXTRA_CONTAINS);
        szProfileValue = szSelectedProfile + "=" + szContains;
        postSetContains(szProfileValue);

      }  else if (intent.getAction().equalsIgnoreCase(GET_OPERATIONS)) {
        String szSelectedProfile = intent.getStringExtra(EXTRA_SELECTEDPROFILE);
        postGetOperations(szSelectedProfile);

      }  else if (intent.getAction().equalsIgnoreCase(SET_OPERATIONS)) {
        String szOperations = intent.getStringExtra(EXTRA_OPERATIONS);
        String szSelectedProfile = intent.getStringExtra(EXTRA_SELECTEDPROFILE);
        String szProfileValue = szSelectedProfile + "=" + szOperations;
        postSetOperations(szProfileValue);

      }  else if (intent.getAction().equalsIgnoreCase(EXPORT_DATAEDITING)) {
        String szNameOfTheProfile = intent.getStringExtra(EXTRA_PROFILES);
        postExportDataEditing(szNameOfTheProfile);

      }  else if (intent.getAction().equalsIgnoreCase(IMPORT_DATAEDITING)) {
          String szDataEditing = intent.getStringExtra(EXTRA_DATAEDITING);
          postImportDataEditing(szDataEditing);
      }

    }

  };

  // called when app wideness values change
  public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
    Debug.Msg(Debug.kTrace, "Keyboard preferences changed");
    if ("language_options".equals(key)) {
        mLang = Integer.parseInt(prefs.getString(key, "0"));
        mQwertyKeyboard = getQwertyKeyboard();
        Debug.Msg(Debug.kTrace, "Keyboard language is " + (getResources().getStringArray(R.array.languageoptions)[mLang]));
    }
    else if ("volume_trigger".equals(key)) {
        mVolumeTrigger = prefs.getBoolean(key, false);
        Debug.Msg(Debug.kTrace, "Volume trigger is " + (mVolumeTrigger ? "on" : "off"));
    }
  }

  // update the notification icon based on connection status
  class NotificationIcon {

    public NotificationIcon(Context context, int id) {
      _context = context;
      _notificationManager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
      _id = id;
      _masked = false;
      _connected = false;
    }

    public void mask() {
      _masked = true;
      hideNotification(_id);
    }

    public void unmask() {
      _masked = false;
    }

    public void showStarted() {
      if (!_masked)
      {
        showNotification(R.drawable.stat_notconnected, getString(R.string.kbdwedge_service_started));
      }
    }

    public void showConnected() {
      _connected = true;
      if (!_masked)
      {
        showNotification(R.drawable.stat_connected, getText(R.string.scanAPIScannerConnected));
      }
    }

    public void showDisconnected() {
      _connected = false;
      if (!_masked)
      {
        showNotification(R.drawable.stat_notconnected, getString(R.string.scanAPIScannerDisconnected));
      }
    }

    public void showErrorMessage(CharSequence errorMessage) {
      showNotification(R.drawable.stat_notconnected_caution, errorMessage);
    }

    public void clearErrorMessage() {
      if (_connected)
        showConnected();
      else
        showDisconnected();
    }

    private boolean                 _masked = false;
    private boolean                 _connected = false;
    private int                     _id;
    private Context                 _context;
    private NotificationManager     _notificationManager;

    private void showNotification(int icon, CharSequence text) {
      Intent intent = new Intent(_context, DefaultActivity.class);
      intent.setAction(Intent.ACTION_MAIN);
      intent.addCategory(Intent.CATEGORY_LAUNCHER);

      if (icon == R.drawable.stat_notconnected_caution)
      {
        Debug.Msg(Debug.kTrace, "Adding EXTRA_MESSAGE: " + text.toString());
        intent.putExtra(EXTRA_MESSAGE, text.toString());

        Intent i = new Intent(ACTION_DISPLAY_MESSAGE);
        i.putExtra(EXTRA_MESSAGE, text.toString());
        int idx = text.toString().indexOf(".");
        if (-1 != idx)
        {
          text = text.subSequence(0, idx);
        }
        SocketScanAndroid.this.sendBroadcast(i);
      }

      PendingIntent contentIntent = PendingIntent.getActivity(_context, 0, intent,
          PendingIntent.FLAG_UPDATE_CURRENT);

      Notification notification = new Notification(icon, text, System.currentTimeMillis());
      notification.flags = Notification.FLAG_ONGOING_EVENT;

      notification.setLatestEventInfo(_context, getText(R.string.app_title), text, contentIntent);
      _notificationManager.notify(_id, notification);
    }

    private void hideNotification(int id) {

      NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

      // Simply cancel the notification with the ID used to launch it
      notificationManager.cancel(id);
    }
  };

  /**
   * Provides a interface that gets notifications about events on the scanner.
   *
   */
  public interface DeviceNotification {
    void OnNotify(Device device);
  };
}
