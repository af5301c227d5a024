/*
 * Runs one ScanAPI session that the settings screens share, with screen calls on the main thread
 * and ScanAPI traffic on a timer thread. A get or set method builds a scan object, and post wraps
 * it in a Command that joins the _commands queue. sendNextCommand sends only the head of the
 * queue, to ScanAPI itself or to a scanner. The timer thread polls WaitForScanObject, and
 * handleScanObject finds the Command for each completion through the property context and runs its
 * callback. Results reach the screens as broadcasts posted through the main-thread handler, which
 * is also the only thread that changes the device list.
 */
package com.belvomex.scannersettings;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.belvomex.scanapi.ISktScanApi;
import com.belvomex.scanapi.ISktScanDecodedData;
import com.belvomex.scanapi.ISktScanDevice;
import com.belvomex.scanapi.ISktScanObject;
import com.belvomex.scanapi.ISktScanSymbology;
import com.belvomex.scanapi.ISktScanVersion;
import com.belvomex.scanapi.SktClassFactory;
import com.belvomex.scanapi.SktScan;
import com.belvomex.scanapi.SktScanApiOwnership;
import com.belvomex.scanapi.SktScanErrors;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * The application: owns the scanner settings' ScanAPI session and answers its screens by broadcasts.
 *
 * ScanAPI is held while a screen is counted in (increaseViewCount/decreaseViewCount): the first
 * screen asks for the ScanAPI ownership, which the keyboard wedge then gives up; a moment after the
 * last screen left, ScanAPI is aborted and the ownership released, so the keyboard wedge takes it
 * back. Each get or set is queued and sent one at a time; its answer is a *_COMPLETE broadcast
 * carrying EXTRA_RESULT and the value. Scanner arrivals, removals, decoded data and errors become
 * NOTIFY_* broadcasts.
 */
public class ScannerSettingsApplication extends Application {
	/**
	 * Every action and extra name is prefixed with this class name, so the broadcasts cannot clash
	 * with names used by other apps.
	 */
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
	/**
	 * Each *_COMPLETE action is built by complete(), so it always carries EXTRA_RESULT as a long.
	 */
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

	/*
	 * Properties that only this application uses, chosen by the ScanAPI scheme: the type of the
	 * value a set carries sits in bits 16..19 of the ID (1 none, 2 byte, 3 ulong, 4 array, 5 string).
	 */
	static final int PROPERTY_FRIENDLY_NAME = 0x00050120;
	/** The stand mode, numbered as the stand mode arrays are. */
	static final int PROPERTY_STAND_MODE = 0x00030121;
	/** Local decode action: 1 beep, 2 flash, 4 rumble. */
	static final int PROPERTY_DECODE_ACTION = 0x00020122;
	/** Get only: not zero when the scanner can rumble. */
	static final int PROPERTY_RUMBLE_CAPABILITY = 0x00010123;
	/** The health words, two bytes each (high byte first); all zero is a good health. */
	static final int PROPERTY_HEALTH = 0x00040124;
	/** ScanAPI property: 0 disabled, 1 enabled, 2 not supported, 3 supported. */
	static final int PROPERTY_SOFTSCAN_STATUS = 0x80020006;
	/** The SoftScan device's overlay context, an object (set type 8). */
	static final int PROPERTY_SOFTSCAN_OVERLAY = 0x00080125;
	static final int PROPERTY_POSTAMBLE = 327688;
	static final int PROPERTY_TRIGGER = 1179653;
	/**
	 * The consumer thread posts a set of this property to ScanAPI itself once _abortAsap is set.
	 * The session closes only when a terminate message (case 3) arrives.
	 */
	private static final int PROPERTY_SCANAPI_ABORT = -2146435072;

	/** How long ScanAPI is kept once the last screen left, so that moving between screens keeps it. */
	static final long RELEASE_DELAY_MS = 1000;

	/**
	 * Set in onCreate, so getInstance returns null before the Application has been created.
	 */
	private static ScannerSettingsApplication _instance;
	/**
	 * Changed only on the main thread, since arrivals and removals are posted through _handler.
	 * Callers of getDevicesList get this live vector.
	 */
	private final Vector<DeviceInfo> _devices = new Vector<DeviceInfo>();
	/**
	 * Every command that goes to the scanner targets the device that is current when post runs,
	 * not when the command is sent.
	 */
	private DeviceInfo _currentDevice;
	/**
	 * A FIFO queue shared by the main thread (post) and the consumer thread (send and complete).
	 * Sending and completion run inside synchronized(_commands).
	 */
	private final Vector<Command> _commands = new Vector<Command>();
	private Handler _handler;
	private int _viewCount;
	private SktScanApiOwnership _scanApiOwnership;
	/**
	 * True once another app has asked for the ScanAPI ownership. While it is true, a returning
	 * screen does not cancel the pending abort, and onScanApiClosed does not ask for ownership
	 * again.
	 */
	private boolean _askedToRelease;
	private ISktScanApi _scanApi;
	/**
	 * Volatile because the init callback and the consumer thread write it while sendNextCommand
	 * reads it. Commands wait in the queue while it is false.
	 */
	private volatile boolean _scanApiOpened;
	/**
	 * Volatile because it is set on the main thread and read and cleared on the consumer thread.
	 */
	private volatile boolean _abortAsap;

	public static ScannerSettingsApplication getInstance() {
		return _instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		_instance = this;
		_handler = new Handler(Looper.getMainLooper());
	}

	/** A screen comes in: the first one asks for the ScanAPI ownership. */
	public void increaseViewCount() {
		// Cancels a release that is still pending, so a screen that follows another within
		// RELEASE_DELAY_MS keeps the session open.
		_handler.removeCallbacks(_releaseScanApi);
		// A pending abort is cleared only when it came from our own release timer. An abort made
		// because another app asked for ScanAPI still goes ahead.
		if (!_askedToRelease) {
			_abortAsap = false;
		}
		++_viewCount;
		// This only registers and asks for ownership. ScanAPI is opened later, when the ownership
		// notification grants it. If either step fails, the registration is dropped so the next
		// screen that comes in tries again.
		if (_scanApiOwnership == null) {
			_scanApiOwnership = new SktScanApiOwnership(_scanApiOwnershipNotification, "ScannerSettings");
			int result = _scanApiOwnership.register(this);
			if (SktScanApiOwnership.Error.isSuccessful(result)) {
				result = _scanApiOwnership.askForOwnership();
			}
			if (!SktScanApiOwnership.Error.isSuccessful(result)) {
				_scanApiOwnership.unregister();
				_scanApiOwnership = null;
				notifyErrorMessage(getString(R.string.scannersettings_ownership_error, result));
			}
		}
	}

	/** A screen leaves: a moment after the last one, ScanAPI is closed and its ownership released. */
	public void decreaseViewCount() {
		// The guard keeps the count from going below zero. Only the step from 1 to 0 schedules a
		// release: with two screens open, 2→1 does nothing and 1→0 releases after 1000 ms.
		if (_viewCount > 0 && --_viewCount == 0) {
			_handler.postDelayed(_releaseScanApi, RELEASE_DELAY_MS);
		}
	}

	public Vector<DeviceInfo> getDevicesList() {
		return _devices;
	}

	public boolean isDeviceConnected() {
		return !_devices.isEmpty();
	}

	public DeviceInfo getCurrentDevice() {
		return _currentDevice;
	}

	public void setCurrentSelectedDevice(DeviceInfo device) {
		_currentDevice = device;
	}

	public void getScanApiVersion() {
		// toDevice is false, so this goes to ScanAPI itself and works with no scanner connected. A
		// failure sends the formatted error text in place of the version.
		post("ScanAPI Version", true, false, newScanObject(-2147418111, 0), new ICommandContextCallback() {
			public void run(long result, ISktScanObject scanObj) {
				String version = SktScanErrors.SKTSUCCESS(result) ? formatVersion(scanObj.getProperty().getVersion())
						: getString(R.string.scannersettings_error_value, result);
				broadcast(complete(GET_SCANAPI_VERSION_COMPLETE, result).putExtra(EXTRA_SCANAPIVERSION, version));
			}
		});
	}

	public void getScannerVersion() {
		post("Device Version", true, true, newScanObject(65536, 0), new ICommandContextCallback() {
			public void run(long result, ISktScanObject scanObj) {
				String version = SktScanErrors.SKTSUCCESS(result) ? formatVersion(scanObj.getProperty().getVersion())
						: getString(R.string.scannersettings_error_value, result);
				broadcast(complete(GET_SCANNER_VERSION_COMPLETE, result).putExtra(EXTRA_DEVICEVERSION, version));
			}
		});
	}

	/** The battery level, then the scanner's health (GET_HEALTH_COMPLETE, sent when the health is read). */
	public void getBatteryLevel() {
		// Both commands are queued back to back, so the health read always follows the battery
		// read. SKTBATTERY_GETCURLEVEL takes the current level out of the packed ulong, and a "%"
		// is appended.
		post("Battery Level", true, true, newScanObject(65803, 0), new ICommandContextCallback() {
			public void run(long result, ISktScanObject scanObj) {
				String level = SktScanErrors.SKTSUCCESS(result)
						? SktScan.helper.SKTBATTERY_GETCURLEVEL(scanObj.getProperty().getUlong()) + "%"
						: getString(R.string.scannersettings_not_available);
				broadcast(complete(GET_BATTERYLEVEL_COMPLETE, result).putExtra(EXTRA_BATTERYLEVEL, level));
			}
		});
		post("Health", true, true, newScanObject(PROPERTY_HEALTH, 0), new ICommandContextCallback() {
			public void run(long result, ISktScanObject scanObj) {
				if (SktScanErrors.SKTSUCCESS(result)) {
					char[] bytes = scanObj.getProperty().getArray().getValue();
					// Bytes are packed into 16-bit words with the high byte first.
					// {0x01,0x02,0x00,0x00} gives {0x0102, 0}. With an odd count, the last word
					// holds just the last byte: {0x01,0x02,0x03} gives {0x0102, 0x03}.
					int[] words = new int[(bytes.length + 1) / 2];
					boolean good = true;
					for (int i = 0; i < bytes.length; i++) {
						words[i / 2] = (words[i / 2] << 8) | (bytes[i] & 0xFF);
					}
					for (int word : words) {
						// The health is good only when every word is zero. An empty array also
						// counts as good. When the read fails, no broadcast is sent.
						good = good && word == 0;
					}
					broadcast(complete(GET_HEALTH_COMPLETE, result).putExtra(EXTRA_HEALTH_GOOD, good)
							.putExtra(EXTRA_HEALTH_VALUE, words));
				}
			}
		});
	}

	public void getStandMode() {
		post("Stand Mode", true, true, newScanObject(PROPERTY_STAND_MODE, 0), new ICommandContextCallback() {
			public void run(long result, ISktScanObject scanObj) {
				// EXTRA_STANDMODE is filled whatever the result, so receivers go by EXTRA_RESULT
				// before they use the value.
				broadcast(complete(GET_STANDMODE_COMPLETE, result).putExtra(EXTRA_STANDMODE, scanObj.getProperty().getUlong()));
			}
		});
	}

	public void setStandMode(int mode) {
		// Type 3 is a ulong under the ID scheme above, matching the setUlong call.
		ISktScanObject scanObj = newScanObject(PROPERTY_STAND_MODE, 3);
		scanObj.getProperty().setUlong(mode);
		post("Stand Mode", false, true, scanObj, new ICommandContextCallback() {
			public void run(long result, ISktScanObject scanObj) {
				broadcast(complete(SET_STANDMODE_COMPLETE, result));
			}
		});
	}

	public void setFriendlyName(final String name) {
		// Captured now, so the rename applies to the scanner that was current at the call, even if
		// the selection changes before the answer comes.
		final DeviceInfo device = _currentDevice;
		ISktScanObject scanObj = newScanObject(PROPERTY_FRIENDLY_NAME, 5);
		scanObj.getProperty().getString().setValue(name);
		post("Friendly Name", false, true, scanObj, new ICommandContextCallback() {
			public void run(final long result, ISktScanObject scanObj) {
				// the list shows the new name too
				_handler.post(new Runnable() {
					public void run() {
						if (SktScanErrors.SKTSUCCESS(result) && device != null) {
							device.setName(name);
						}
						sendBroadcast(complete(SET_FRIENDLYNAME_COMPLETE, result));
					}
				});
			}
		});
	}

	/** The suffix is the scanner's postamble. */
	public void getSuffix() {
		post("Suffix", true, true, newScanObject(PROPERTY_POSTAMBLE, 0), new ICommandContextCallback() {
			public void run(long result, ISktScanObject scanObj) {
				// An empty suffix is sent when the read fails.
				String suffix = SktScanErrors.SKTSUCCESS(result) ? scanObj.getProperty().getString().getValue() : "";
				broadcast(complete(GET_SUFFIX_COMPLETE, result).putExtra(EXTRA_SUFFIX, suffix));
			}
		});
	}

	public void setSuffix(String suffix) {
		ISktScanObject scanObj = newScanObject(PROPERTY_POSTAMBLE, 5);
		scanObj.getProperty().getString().setValue(suffix);
		post("Suffix", false, true, scanObj, new ICommandContextCallback() {
			public void run(long result, ISktScanObject scanObj) {
				broadcast(complete(SET_SUFFIX_COMPLETE, result));
			}
		});
	}

	public void getDecodeAction() {
		post("Decode Action", true, true, newScanObject(PROPERTY_DECODE_ACTION, 0), new ICommandContextCallback() {
			public void run(long result, ISktScanObject scanObj) {
				// getByte returns a char, so the extra is stored as a char.
				broadcast(complete(GET_DECODEACTION_COMPLETE, result).putExtra(EXTRA_DECODEACTION, scanObj.getProperty().getByte()));
			}
		});
	}

	public void setDecodeAction(char action) {
		ISktScanObject scanObj = newScanObject(PROPERTY_DECODE_ACTION, 2);
		scanObj.getProperty().setByte(action);
		post("Decode Action", false, true, scanObj, new ICommandContextCallback() {
			public void run(long result, ISktScanObject scanObj) {
				broadcast(complete(SET_DECODEACTION_COMPLETE, result));
			}
		});
	}

	public void getRumbleCapability() {
		post("Rumble Capability", true, true, newScanObject(PROPERTY_RUMBLE_CAPABILITY, 0), new ICommandContextCallback() {
			public void run(long result, ISktScanObject scanObj) {
				// A failed read reports false, so the scanner is treated as unable to rumble.
				boolean rumble = SktScanErrors.SKTSUCCESS(result) && scanObj.getProperty().getUlong() != 0;
				broadcast(complete(GET_RUMBLECAPABILITY_COMPLETE, result).putExtra(EXTRA_RUMBLE, rumble));
			}
		});
	}

	/** Answers with the symbology's status, 2 (not supported) when it can't be read. */
	public void getSymbology(final int id) {
		// Flags 1 and the ID choose which symbology the object describes. setSymbology builds the
		// same layout and adds a status.
		ISktScanObject scanObj = newScanObject(7798788, 7);
		scanObj.getProperty().getSymbology().setFlags(1);
		scanObj.getProperty().getSymbology().setID(id);
		post("Symbology", true, true, scanObj, new ICommandContextCallback() {
			public void run(long result, ISktScanObject scanObj) {
				ISktScanSymbology symbology = scanObj.getProperty().getSymbology();
				String name = symbology.getName();
				// Fallback name used when ScanAPI returns none, which can happen when the read
				// fails.
				if (name == null || name.length() == 0) {
					name = getString(R.string.scannersettings_unknown_symbology);
				}
				broadcast(complete(GET_SYMBOLOGY_COMPLETE, result).putExtra(EXTRA_SYMBOLOGY_ID, id)
						.putExtra(EXTRA_SYMBOLOGY_STATE, SktScanErrors.SKTSUCCESS(result) ? symbology.getStatus() : 2)
						.putExtra(EXTRA_SYMBOLOGY_NAME, name));
			}
		});
	}

	public void setSymbology(final int id, boolean enable) {
		ISktScanObject scanObj = newScanObject(7798788, 7);
		scanObj.getProperty().getSymbology().setFlags(1);
		scanObj.getProperty().getSymbology().setID(id);
		// Status 1 enables the symbology and 0 disables it.
		scanObj.getProperty().getSymbology().setStatus(enable ? 1 : 0);
		post("Symbology", false, true, scanObj, new ICommandContextCallback() {
			public void run(long result, ISktScanObject scanObj) {
				broadcast(complete(SET_SYMBOLOGY_COMPLETE, result).putExtra(EXTRA_SYMBOLOGY_ID, id));
			}
		});
	}

	public void getSoftScanStatus() {
		// Goes to ScanAPI itself, not to a scanner. On failure, EXTRA_SOFTSCANSTATUS is left out,
		// so receivers must handle it being absent.
		post("SoftScan Status", true, false, newScanObject(PROPERTY_SOFTSCAN_STATUS, 0), new ICommandContextCallback() {
			public void run(long result, ISktScanObject scanObj) {
				Intent intent = complete(GET_SOFTSCAN_STATUS_COMPLETE, result);
				if (SktScanErrors.SKTSUCCESS(result)) {
					intent.putExtra(EXTRA_SOFTSCANSTATUS, (int) scanObj.getProperty().getByte());
				}
				broadcast(intent);
			}
		});
	}

	/** Sets the SoftScan status; enable tells that the user turned SoftScan on. */
	public void setSoftScanStatus(int status, boolean enable) {
		// enable only affects the log text. The status byte alone is what gets sent.
		Debug.MSG(Debug.kLevelTrace, "Set SoftScan status " + status + (enable ? " (enable)" : ""));
		ISktScanObject scanObj = newScanObject(PROPERTY_SOFTSCAN_STATUS, 2);
		scanObj.getProperty().setByte((char) status);
		post("SoftScan Status", false, false, scanObj, new ICommandContextCallback() {
			public void run(long result, ISktScanObject scanObj) {
				broadcast(complete(SET_SOFTSCAN_STATUS_COMPLETE, result));
			}
		});
	}

	/**
	 * Sends the overlay context (the activity the camera view of the SoftScan device goes over) to
	 * the current device, the SoftScan one, as its object-valued overlay property.
	 */
	public void setSoftScanOverlay(DeviceInfo device, Map<String, Object> context) {
		ISktScanObject scanObj = newScanObject(PROPERTY_SOFTSCAN_OVERLAY, 8);
		scanObj.getProperty().setObject(context);
		// With no callback, no completion is broadcast. A failure only shows in the log written by
		// Command.done.
		post("SoftScan Overlay", false, true, scanObj, null);
	}

	/** Starts a read of the SoftScan device: its trigger set to start. */
	public void startSoftScanner() {
		ISktScanObject scanObj = newScanObject(PROPERTY_TRIGGER, 2);
		scanObj.getProperty().setByte((char) 1);
		// A single start trigger with no callback, so no answer reaches the screens.
		post("SoftScan Trigger", false, true, scanObj, null);
	}

	////////////////////////////// ScanAPI ///////////////////////////////

	private final Runnable _releaseScanApi = new Runnable() {
		public void run() {
			// An open session cannot be closed here, because the consumer thread owns ScanAPI.
			// Setting _abortAsap makes that thread post the abort instead. With no session open,
			// the ownership is given up and unregistered at once.
			if (_scanApi != null) {
				// closed when ScanAPI terminates, then the ownership is released
				_abortAsap = true;
			} else if (_scanApiOwnership != null) {
				_scanApiOwnership.releaseOwnership();
				_scanApiOwnership.unregister();
				_scanApiOwnership = null;
			}
		}
	};

	private final SktScanApiOwnership.Notification _scanApiOwnershipNotification = new SktScanApiOwnership.Notification() {
		public void onScanApiOwnershipChange(Context context, boolean release) {
			// release true means another app wants ScanAPI. It is given up by the same abort path,
			// or straight away if nothing is open. The registration is kept so that ownership can
			// come back later.
			if (release) {
				_askedToRelease = true;
				if (_scanApi != null) {
					_abortAsap = true;
				} else if (_scanApiOwnership != null) {
					_scanApiOwnership.releaseOwnership();
				}
			} else if (_scanApiOwnership != null && _scanApi == null) {
				_askedToRelease = false;
				_scanApiOwnership.claimOwnership();
				_scanApi = SktClassFactory.createScanApiInstance();
				new ScanAPIInitialization(_scanApi, _onScanApiInitialized).start();
			}
		}

		public void onScanApiOwnershipFailed(Context context, String applicationGettingOwnership) {
			Debug.MSG(Debug.kLevelWarning, applicationGettingOwnership + " got the ScanAPI ownership instead");
		}
	};

	private final ScanAPIInitialization.ICallback _onScanApiInitialized = new ScanAPIInitialization.ICallback() {
		public void completed(final long result) {
			// When initialization fails, the screens are told to close and onScanApiClosed(false)
			// releases the ownership without asking again.
			if (!SktScanErrors.SKTSUCCESS(result)) {
				_handler.post(new Runnable() {
					public void run() {
						notifyErrorMessage(getString(R.string.scannersettings_scanapi_init_error, result));
						broadcast(new Intent(NOTIFY_CLOSE_ACTIVITY));
						onScanApiClosed(false);
					}
				});
				return;
			}
			final ISktScanApi scanApi = _scanApi;
			// A one-slot array that WaitForScanObject fills as an out parameter.
			final ISktScanObject[] scanObjReceived = new ISktScanObject[1];
			// The timer's single thread is the only place that waits on ScanAPI. Ticks start after
			// 100 ms and repeat every 50 ms, and each tick can wait up to 500 ms. Timer runs its
			// tasks one at a time, so ticks never overlap.
			final Timer scanApiConsumer = new Timer();
			// Set before the first tick, so queued commands can be sent as soon as polling begins.
			_scanApiOpened = true;
			scanApiConsumer.schedule(new TimerTask() {
				@Override
				public void run() {
					long result = scanApi.WaitForScanObject(scanObjReceived, 500);
					if (SktScanErrors.SKTSUCCESS(result)) {
						// Cleared before posting so the abort is queued only once. It then waits
						// its turn in the FIFO queue behind commands already queued.
						if (_abortAsap) {
							_abortAsap = false;
							ISktScanObject abort = newScanObject(PROPERTY_SCANAPI_ABORT, 0);
							post("Abort", false, false, abort, null);
						}
						boolean closeScanApi = false;
						// A successful result of 1 comes with no object to handle or release.
						if (result != 1) {
							closeScanApi = handleScanObject(scanApi, scanObjReceived[0]);
							scanApi.ReleaseScanObject(scanObjReceived[0]);
						}
						if (closeScanApi) {
							// Cancelling from inside its own task stops later ticks.
							// _scanApiOpened is cleared before Close so sendNextCommand stops
							// using the closed ScanAPI. askAgain is true only when we released the
							// ownership ourselves, not when another app asked for it.
							scanApiConsumer.cancel();
							_scanApiOpened = false;
							scanApi.Close();
							_handler.post(new Runnable() {
								public void run() {
									onScanApiClosed(!_askedToRelease);
								}
							});
						} else {
							// Runs after every handled object or empty wait, so the queue moves on
							// even when nothing new is posted.
							sendNextCommand();
						}
					}
				}
			}, 100, 50);
			broadcast(new Intent(NOTIFY_SCANAPI_INIT_COMPLETE));
		}
	};

	/**
	 * On the main thread once ScanAPI is closed: the ownership is released, given up for good when
	 * no screen is left, or asked for again when a screen came back meanwhile (askAgain).
	 */
	private void onScanApiClosed(boolean askAgain) {
		// Device handles belong to the closed session, so the list is emptied and the screens are
		// told.
		_scanApi = null;
		if (!_devices.isEmpty()) {
			_devices.clear();
			_currentDevice = null;
			sendBroadcast(new Intent(NOTIFY_SCANNER_REMOVAL));
		}
		synchronized (_commands) {
			// A command that was sent but never answered would otherwise block the head of the
			// queue. Resetting sent lets the next session send it again.
			for (Command command : _commands) {
				command.sent = false;
			}
		}
		// The ownership is always released. It is unregistered when no screen is left, or asked
		// for again when a screen came back and askAgain is true.
		if (_scanApiOwnership != null) {
			_scanApiOwnership.releaseOwnership();
			if (_viewCount == 0) {
				_scanApiOwnership.unregister();
				_scanApiOwnership = null;
			} else if (askAgain) {
				_scanApiOwnership.askForOwnership();
			}
		}
	}

	/** On the consumer thread; true when ScanAPI terminates. */
	private boolean handleScanObject(ISktScanApi scanApi, ISktScanObject scanObj) {
		switch (scanObj.getMessage().getID()) {
		case 1: // device arrival
			ISktScanDevice device = SktClassFactory.createDeviceInstance(scanApi);
			// The device is opened on the consumer thread, but it is added to the list on the main
			// thread.
			long result = device.Open(scanObj.getMessage().getDeviceGuid());
			if (SktScanErrors.SKTSUCCESS(result)) {
				final DeviceInfo info = new DeviceInfo(scanObj.getMessage().getDeviceName(), device, scanObj.getMessage().getDeviceType());
				_handler.post(new Runnable() {
					public void run() {
						_devices.add(info);
						// The first scanner to arrive becomes the current one when none is
						// selected.
						if (_currentDevice == null) {
							_currentDevice = info;
						}
						sendBroadcast(new Intent(NOTIFY_SCANNER_ARRIVAL).putExtra(EXTRA_DEVICENAME, info.getName())
								.putExtra(EXTRA_DEVICETYPE, info.getType()));
					}
				});
			} else {
				notifyErrorMessage(getString(R.string.scannersettings_device_open_error, scanObj.getMessage().getDeviceName(), result));
			}
			break;

		case 2: // device removal
			final ISktScanDevice removed = scanObj.getMessage().getDeviceInterface();
			// Matched by reference to the removed interface. The break right after remove keeps
			// the loop from going on over a vector that has just changed.
			removed.Close();
			_handler.post(new Runnable() {
				public void run() {
					for (DeviceInfo info : _devices) {
						if (info.getSktScanDevice() == removed) {
							_devices.remove(info);
							if (_currentDevice == info) {
								// The current scanner falls back to the first one left, or to null
								// when none are left.
								_currentDevice = _devices.isEmpty() ? null : _devices.firstElement();
							}
							sendBroadcast(new Intent(NOTIFY_SCANNER_REMOVAL));
							break;
						}
					}
				}
			});
			break;

		case 3: // terminate
			return true;

		case 4: // get complete
		case 5: // set complete
			// The Command constructor stored itself as the context. An answer whose command is no
			// longer queued is ignored.
			Command command = (Command) scanObj.getProperty().getContext();
			long completeResult = scanObj.getMessage().getResult();
			synchronized (_commands) {
				if (command == null || !_commands.contains(command)) {
					break;
				}
				// sent again after a failure, up to 5 times, unless not supported or invalid
				if (!SktScanErrors.SKTSUCCESS(completeResult) && completeResult != -15L && completeResult != -17L
						&& command.tries < 5) {
					// tries counts sends, so a command is sent at most 5 times. After the fifth
					// failed send, tries is 5 and the failure is passed to the callback.
					command.sent = false;
				} else {
					_commands.removeElement(command);
					command.done(completeResult, scanObj);
				}
			}
			break;

		case 6: // event
			// Event 0 carries an error and event 1 carries decoded data. Other events are ignored.
			if (scanObj.getMessage().getEvent().getID() == 0) {
				notifyErrorMessage(getString(R.string.scannersettings_scanapi_error, scanObj.getMessage().getResult()));
			} else if (scanObj.getMessage().getEvent().getID() == 1) {
				ISktScanDecodedData data = scanObj.getMessage().getEvent().getDataDecodedData();
				broadcast(new Intent(NOTIFY_DATA_ARRIVAL).putExtra(EXTRA_DECODEDDATA, data.getData())
						.putExtra(EXTRA_SYMBOLOGY_ID, data.getSymbologyID())
						.putExtra(EXTRA_SYMBOLOGY_NAME, data.getSymbologyName()));
			}
			break;
		}
		return false;
	}

	/**
	 * Queues a get or set for ScanAPI itself or for the current scanner (toDevice); with no current
	 * scanner it fails at once with -18 (no device).
	 */
	private void post(String name, boolean get, boolean toDevice, ISktScanObject scanObj, ICommandContextCallback callback) {
		// Built before the device check, so a missing scanner runs the callback right away on the
		// caller's thread, with the request object as the answer.
		Command command = new Command(name, get, scanObj, callback);
		if (toDevice) {
			if (_currentDevice == null) {
				command.done(-18L, scanObj);
				return;
			}
			command.device = _currentDevice.getSktScanDevice();
		}
		// Vector methods lock the vector itself, the same lock that synchronized(_commands) takes.
		_commands.addElement(command);
		sendNextCommand();
	}

	/** Sends the first queued command unless it waits for its answer; one that can't be sent fails. */
	private void sendNextCommand() {
		synchronized (_commands) {
			// Only one command is ever in flight: the loop stops at a head that has been sent. A
			// head that fails to send is removed so it cannot block the commands behind it.
			while (_scanApiOpened && !_commands.isEmpty() && !_commands.firstElement().sent) {
				Command command = _commands.firstElement();
				// With no device, the ISktScanApi object itself is the target, as it is usable as
				// an ISktScanDevice.
				ISktScanDevice target = command.device != null ? command.device : _scanApi;
				long result = command.get ? target.GetProperty(command.scanObj) : target.SetProperty(command.scanObj);
				++command.tries;
				if (SktScanErrors.SKTSUCCESS(result)) {
					command.sent = true;
				} else {
					Debug.MSG(Debug.kLevelError, "Unable to send " + command.name + " (" + result + ")");
					_commands.removeElement(command);
					// The callback runs while the lock is held. Callbacks post their work to the
					// handler, so the lock is not kept for long.
					command.done(result, command.scanObj);
				}
			}
		}
	}

	/**
	 * The type follows the ID scheme above. Gets pass 0.
	 */
	private ISktScanObject newScanObject(int propertyId, int type) {
		ISktScanObject scanObj = SktClassFactory.createScanObject();
		scanObj.getProperty().setID(propertyId);
		scanObj.getProperty().setType(type);
		return scanObj;
	}

	private Intent complete(String action, long result) {
		return new Intent(action).putExtra(EXTRA_RESULT, result);
	}

	/** Sent from the main thread, whichever thread answers. */
	private void broadcast(final Intent intent) {
		// Posting through the same handler keeps each broadcast in order with the device-list
		// changes posted before it.
		_handler.post(new Runnable() {
			public void run() {
				sendBroadcast(intent);
			}
		});
	}

	private void notifyErrorMessage(String message) {
		Debug.MSG(Debug.kLevelError, message);
		broadcast(new Intent(NOTIFY_ERROR_MESSAGE).putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	/** major.middle.minor.build MMDDYYYY, the digits in hexadecimal. */
	private static String formatVersion(ISktScanVersion version) {
		return String.format("%x.%x.%x.%d %02x%02x%x", version.getMajor(), version.getMiddle(), version.getMinor(),
				version.getBuild(), version.getMonth(), version.getDay(), version.getYear());
	}

	/** A queued get or set; its property's context leads its answer back to it. */
	private static class Command {
		final String name;
		final boolean get;
		final ISktScanObject scanObj;
		final ICommandContextCallback callback;
		/** The scanner it goes to; null for ScanAPI itself. */
		ISktScanDevice device;
		/**
		 * True from a successful send until the answer arrives, or until onScanApiClosed resets
		 * it.
		 */
		boolean sent;
		/**
		 * Incremented on every send attempt and compared with 5 when a failed answer comes back.
		 */
		int tries;

		Command(String name, boolean get, ISktScanObject scanObj, ICommandContextCallback callback) {
			this.name = name;
			this.get = get;
			this.scanObj = scanObj;
			this.callback = callback;
			// The scan object's context points back to this command, so the completion can be
			// matched to it.
			scanObj.getProperty().setContext(this);
		}

		/**
		 * answer is the completion object from ScanAPI, or the request object itself when sending
		 * failed or no scanner was current.
		 */
		void done(long result, ISktScanObject answer) {
			if (!SktScanErrors.SKTSUCCESS(result)) {
				Debug.MSG(Debug.kLevelWarning, "The " + name + " command failed (" + result + ")");
			}
			if (callback != null) {
				callback.run(result, answer);
			}
		}
	}
}
