/* Stand-in for the scanner SDK, which is not served: a simulated scanner (the device) for tests and runs. */
package com.belvomex.scanapi;

import com.belvomex.scanapi.SktScanObject.Property;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A scanner in reach of this phone. While a ScanAPI session is open, an attached scanner that
 * connects to this host arrives there (message 1); one that does not (attach with false) arrives
 * only when ScanAPI is configured "SerialPorts=client:NAME" or after a profile configuration set
 * on it. Its reads become decoded-data events of the device the application opened; it goes away
 * (message 2) on detach, on the disconnect property or when the session aborts. It keeps every
 * property set on it. State is per process: call {@link #reset()} between tests.
 */
public final class SimulatedScanner {
  private static final int FIRMWARE = 65536;
  private static final int BATTERY = 65803;
  private static final int BT_ADDRESS = 65805;
  private static final int POSTAMBLE = 327688;
  private static final int SYMBOLOGY = 7798788;
  private static final int PROFILE_CONFIG = 262416;
  private static final int DISCONNECT = 1179921;
  private static final int SYMBOLOGY_COUNT = 47;
  private static final String[] SYMBOLOGY_NAMES = {"", "EAN-13", "EAN-8", "UPC-A", "UPC-E",
      "Code 128", "GS1-128", "Interleaved 2 of 5", "Codabar", "Code 93", "Code 11", "Code 39",
      "QR Code", "Data Matrix", "PDF417", "Aztec"};

  private final String name;
  private final long type;
  private final char[] address;
  private final Map<Integer, Property> properties = new HashMap<>();
  private final Map<Integer, Integer> symbologies = new HashMap<>();
  private final List<SktScanObject> pendingReads = new ArrayList<>();
  private final Map<Integer, Long> failures = new HashMap<>();
  boolean connectsToHost;
  /** The session it is connected to, and the one that last disconnected it (it won't come back there). */
  ScanApiSession session;
  ScanApiSession droppedBy;
  String guid = "";
  ScanDeviceHandle handle;

  private SimulatedScanner(String name, long type, char[] address, boolean connectsToHost) {
    this.name = name;
    this.type = type;
    this.address = address;
    this.connectsToHost = connectsToHost;
    setFirmware(0x3, 0x2, 0x1, 100);
    setBattery(80);
    set(BT_ADDRESS, address.clone());
    for (int id = 1; id < SYMBOLOGY_NAMES.length; id++) {
      symbologies.put(id, id <= 5 ? 1 : 0);
    }
  }

  /** Attaches a scanner that connects to this host; address "00:11:22:33:44:55" or 12 hex digits. */
  public static SimulatedScanner attach(String name, long type, String address) {
    return attach(name, type, address, true);
  }

  public static SimulatedScanner attach(String name, long type, String address, boolean connectsToHost) {
    SimulatedScanner scanner = new SimulatedScanner(name, type, parseAddress(address), connectsToHost);
    synchronized (ScanApiCore.LOCK) {
      ScanApiCore.scanners.add(scanner);
      ScanApiCore.connectScanners();
    }
    return scanner;
  }

  /** The attached scanner of that name, or null. */
  public static SimulatedScanner find(String name) {
    synchronized (ScanApiCore.LOCK) {
      for (SimulatedScanner s : ScanApiCore.scanners) {
        if (s.name.equals(name)) {
          return s;
        }
      }
    }
    return null;
  }

  /** Forgets all scanners, sessions, configuration, profiles and ScanAPI ownership registrations. */
  public static void reset() {
    ScanApiCore.reset();
    SktScanApiOwnership.reset();
  }

  public String getName() {
    return name;
  }

  public long getType() {
    return type;
  }

  public String getAddress() {
    return SktScan.helper.formatBluetoothAddress(address, true);
  }

  /** Connected to an open ScanAPI session. */
  public boolean isConnected() {
    synchronized (ScanApiCore.LOCK) {
      return session != null;
    }
  }

  /**
   * Reads a barcode: a decoded-data event of the opened device (kept until the application opens
   * the device), edited by the current data-editing profile. False when the scanner is not
   * connected, so nobody gets it.
   */
  public boolean read(String data, int symbologyId) {
    synchronized (ScanApiCore.LOCK) {
      if (session == null) {
        return false;
      }
      SktScanObject event = SktScanObject.message(6, SktScanErrors.ESKT_NOERROR, handle, this);
      event.msg.event.id = 1;
      event.msg.event.decodedData.data =
          ScanApiCore.edited(data, symbologyName(symbologyId), (String) get(POSTAMBLE)).toCharArray();
      event.msg.event.decodedData.symbologyId = symbologyId;
      event.msg.event.decodedData.symbologyName = symbologyName(symbologyId);
      if (handle == null) {
        pendingReads.add(event);
      } else {
        session.post(event);
      }
      return true;
    }
  }

  /** Takes the scanner away (a removal when it was connected). */
  public void detach() {
    synchronized (ScanApiCore.LOCK) {
      drop(true);
      ScanApiCore.scanners.remove(this);
    }
  }

  /** Firmware version; the digits read as hexadecimal (0x3, 0x2, 0x1 shows "3.2.1"). */
  public void setFirmware(int major, int middle, int minor, int build) {
    Property value = new Property();
    value.type = 6;
    value.version.major = major;
    value.version.middle = middle;
    value.version.minor = minor;
    value.version.build = build;
    value.version.year = 0x2016;
    value.version.month = 0x04;
    value.version.day = 0x27;
    store(FIRMWARE, value);
  }

  public void setBattery(int percent) {
    set(BATTERY, SktScan.helper.SKTBATTERY_SETLEVELS(0, percent, 100));
  }

  /** 0 off, 1 on, 2 not supported. By default IDs 1..5 are on, 6..15 off, the others unsupported. */
  public void setSymbologyStatus(int symbologyId, int status) {
    synchronized (ScanApiCore.LOCK) {
      symbologies.put(symbologyId, status);
    }
  }

  public int getSymbologyStatus(int symbologyId) {
    synchronized (ScanApiCore.LOCK) {
      Integer status = symbologies.get(symbologyId);
      return status == null ? 2 : status;
    }
  }

  /**
   * Sets a property as if an application had: Character (byte), Integer or Long (ulong), String,
   * char[] (array).
   */
  public void set(int propertyId, Object value) {
    Property p = new Property();
    if (value instanceof Character) {
      p.type = 2;
      p.byteValue = (Character) value;
    } else if (value instanceof Number) {
      p.type = 3;
      p.ulong = ((Number) value).longValue();
    } else if (value instanceof String) {
      p.type = 5;
      p.string.setValue((String) value);
    } else if (value instanceof char[]) {
      p.type = 4;
      p.array.setValue((char[]) value, ((char[]) value).length);
    } else {
      throw new IllegalArgumentException("unsupported value " + value);
    }
    store(propertyId, p);
  }

  /** From now on answers every get and set of this property with that error, e.g. -27 (no communication). */
  public void failWith(int propertyId, long error) {
    synchronized (ScanApiCore.LOCK) {
      failures.put(propertyId, error);
    }
  }

  /** From now on ScanAPI answers every get and set of this ScanAPI property (e.g. -2146435072 Abort) with that error. */
  public static void failScanApiWith(int propertyId, long error) {
    synchronized (ScanApiCore.LOCK) {
      ScanApiCore.failures.put(propertyId, error);
    }
  }

  /**
   * The value last set (by an application or by {@link #set}): Character, Long, String, char[],
   * ISktScanVersion, ISktScanSymbology or the object by its type; null when never set.
   */
  public Object get(int propertyId) {
    synchronized (ScanApiCore.LOCK) {
      Property p = properties.get(propertyId);
      if (p == null) {
        return null;
      }
      switch (p.type) {
        case 2: return p.byteValue;
        case 3: return p.ulong;
        case 4: return p.array.getValue().clone();
        case 5: return p.string.getValue();
        case 6: return p.version;
        case 7: return p.symbology;
        case 8: return p.object;
        default: return null;
      }
    }
  }

  // ---------------------------------------------------------------- used by the SDK stand-in

  private void store(int propertyId, Property value) {
    value.id = propertyId;
    synchronized (ScanApiCore.LOCK) {
      properties.put(propertyId, value);
    }
  }

  boolean answersTo(String client) {
    return client != null && (client.equals(name) || client.equalsIgnoreCase(getAddress()));
  }

  void connect(ScanApiSession target) {
    session = target;
    guid = "{" + UUID.randomUUID() + "}";
    target.post(SktScanObject.message(1, SktScanErrors.ESKT_NOERROR, null, this));
  }

  void drop(boolean withMessage) {
    if (session == null) {
      return;
    }
    if (withMessage) {
      ISktScanDevice device = handle != null ? handle : new ScanDeviceHandle(session);
      session.post(SktScanObject.message(2, SktScanErrors.ESKT_NOERROR, device, this));
    }
    session = null;
    handle = null;
    guid = "";
    pendingReads.clear();
  }

  void opened(ScanDeviceHandle device) {
    handle = device;
    for (SktScanObject read : pendingReads) {
      read.msg.device = device;
      session.post(read);
    }
    pendingReads.clear();
  }

  /** A get or set sent to this scanner through an opened device; the answer goes to its session. */
  void request(ScanDeviceHandle device, Property request, boolean get) {
    long result = SktScanErrors.ESKT_NOERROR;
    Property value = null;
    if (failures.containsKey(request.id)) {
      result = failures.get(request.id);
    } else if (request.id == SYMBOLOGY) {
      int id = request.symbology.id;
      if (!get && getSymbologyStatus(id) == 2) {
        result = SktScanErrors.ESKT_NOTSUPPORTED;
      } else if (!get) {
        symbologies.put(id, request.symbology.status == 1 ? 1 : 0);
      }
      value = new Property();
      value.type = 7;
      value.symbology.id = id;
      value.symbology.flags = request.symbology.flags;
      value.symbology.status = getSymbologyStatus(id);
      value.symbology.name = symbologyName(id);
    } else if (get) {
      value = ScanApiCore.kept(properties, request.id);
      result = value == null ? SktScanErrors.ESKT_NOTSUPPORTED : result;
    } else {
      result = ScanApiCore.keep(properties, request);
      if (request.id == PROFILE_CONFIG && SktScanErrors.SKTSUCCESS(result)) {
        connectsToHost = true;
      }
    }
    ScanApiSession from = session;
    from.post(ScanApiCore.reply(get, result, device, this, request, value));
    if (!get && request.id == DISCONNECT && SktScanErrors.SKTSUCCESS(result)) {
      drop(true);
      droppedBy = from;
    }
  }

  private static String symbologyName(int id) {
    if (id > 0 && id < SYMBOLOGY_NAMES.length) {
      return SYMBOLOGY_NAMES[id];
    }
    return id > 0 && id <= SYMBOLOGY_COUNT ? "Symbology " + id : "Unknown";
  }

  private static char[] parseAddress(String text) {
    String hex = text == null ? "" : text.replaceAll("[^0-9A-Fa-f]", "");
    if (hex.length() != 12) {
      throw new IllegalArgumentException("Bluetooth address of 6 bytes expected: " + text);
    }
    char[] bytes = new char[6];
    for (int i = 0; i < 6; i++) {
      bytes[i] = (char) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
    }
    return bytes;
  }
}
