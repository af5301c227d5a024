/* Stand-in for the scanner SDK, which is not served: written from how this project calls it. */
package com.belvomex.scanapi;

import com.belvomex.scanapi.SktScanObject.Property;
import com.belvomex.scanapicore.BuildConfig;
import com.belvomex.socketscan.ScanApiDataEditing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What all ScanAPI instances of this process share: the open sessions, the simulated scanners,
 * the configuration, the ScanAPI properties and the data-editing profiles. One lock guards it all.
 */
final class ScanApiCore {
  private ScanApiCore() {
  }

  static final Object LOCK = new Object();

  static final int ABORT = -2146435072;
  static final int VERSION = -2147418111;
  static final int CONFIGURATION = -2141913085;
  static final int PROFILES = -2147155959;
  static final int CURRENT_PROFILE = -2147155958;
  /** Per-profile values, "NAME=value": symbologies, min, max, starts by, ends with, contains, operations. */
  static final int FIRST_FIELD = -2141913077;
  static final int LAST_FIELD = -2141913071;
  static final int EXPORT_IMPORT = -2141913070;
  private static final String[] FIELD_NAMES =
      {"symbologies", "minLength", "maxLength", "startsBy", "endsWith", "contains", "operations"};
  private static final String SERIAL_PORTS = "SerialPorts";

  /** Open sessions, oldest first. */
  static final List<ScanApiSession> sessions = new ArrayList<>();
  /** Attached scanners, in attach order. */
  static final List<SimulatedScanner> scanners = new ArrayList<>();
  private static final Map<String, String> configuration = new HashMap<>();
  private static final Map<Integer, Property> scanApiProperties = new HashMap<>();
  private static final Map<String, String[]> profiles = new LinkedHashMap<>();
  private static String currentProfile = "";
  /** ScanAPI properties answered with an error instead, by ID. */
  static final Map<Integer, Long> failures = new HashMap<>();

  static {
    reset();
  }

  static void reset() {
    synchronized (LOCK) {
      for (ScanApiSession session : sessions) {
        session.open = false;
      }
      sessions.clear();
      scanners.clear();
      configuration.clear();
      configuration.put(SERIAL_PORTS, "server:ScanAPI-1");
      scanApiProperties.clear();
      profiles.clear();
      currentProfile = "";
      failures.clear();
    }
  }

  // ---------------------------------------------------------------- scanners and sessions

  /** The newest open session that was not aborted: where scanners arrive. */
  private static ScanApiSession activeSession() {
    for (int i = sessions.size() - 1; i >= 0; i--) {
      if (!sessions.get(i).aborted) {
        return sessions.get(i);
      }
    }
    return null;
  }

  private static String clientTarget() {
    String ports = configuration.get(SERIAL_PORTS);
    return ports != null && ports.startsWith("client:") ? ports.substring("client:".length()) : null;
  }

  /** Lets every free scanner that connects to this host, or that ScanAPI reaches, arrive. */
  static void connectScanners() {
    ScanApiSession target = activeSession();
    if (target == null) {
      return;
    }
    String client = clientTarget();
    for (SimulatedScanner s : scanners) {
      if (s.session == null && s.droppedBy != target && (s.connectsToHost || s.answersTo(client))) {
        s.connect(target);
      }
    }
  }

  /** The session's scanners go away, with a removal message each when asked. */
  static void dropScanners(ScanApiSession session, boolean withMessages) {
    for (SimulatedScanner s : scanners) {
      if (s.droppedBy == session) {
        s.droppedBy = null;
      }
      if (s.session == session) {
        s.drop(withMessages);
      }
    }
  }

  /** After "SerialPorts=client:NAME": NAME arrives, or an error event -27 says it can't be reached. */
  private static void reachClient(ScanApiSession session) {
    String client = clientTarget();
    if (client == null) {
      return;
    }
    SimulatedScanner found = null;
    for (SimulatedScanner s : scanners) {
      if (s.answersTo(client)) {
        found = s;
      }
    }
    if (found == null || (found.session != null && found.session != session)) {
      SktScanObject error = SktScanObject.message(6, SktScanErrors.ESKT_NOCOMMUNICATION, null, null);
      error.msg.event.id = 0;
      session.post(error);
    } else if (found.session == null) {
      found.droppedBy = null;
      found.connect(session);
    }
  }

  // ---------------------------------------------------------------- properties

  static SktScanObject reply(boolean get, long result, ISktScanDevice device, SimulatedScanner scanner,
      Property request, Property value) {
    SktScanObject answer = SktScanObject.message(get ? 4 : 5, result, device, scanner);
    answer.property.id = request.id;
    answer.property.context = request.context;
    answer.property.copyValue(value != null ? value : request);
    return answer;
  }

  static Property string(String text) {
    Property value = new Property();
    value.type = 5;
    value.string.setValue(text);
    return value;
  }

  /** Keeps a set value when the ID says the property takes one (set type 2..8). */
  static long keep(Map<Integer, Property> store, Property request) {
    int setType = SktScan.helper.SKTRETRIEVESETTYPE(request.id);
    if (setType < 2 || setType > 8) {
      return SktScanErrors.ESKT_NOTSUPPORTED;
    }
    store.put(request.id, request.copy());
    return SktScanErrors.ESKT_NOERROR;
  }

  /** The kept value, else an empty value of the set type, else null (not supported). */
  static Property kept(Map<Integer, Property> store, int id) {
    Property value = store.get(id);
    int setType = SktScan.helper.SKTRETRIEVESETTYPE(id);
    if (value == null && setType >= 2 && setType <= 8) {
      value = new Property();
      value.type = setType;
    }
    return value;
  }

  /** A get or set sent to ScanAPI itself; the answer is queued on that session. */
  static long request(ScanApiSession session, ISktScanObject scanObj, boolean get) {
    if (!(scanObj instanceof SktScanObject)) {
      return SktScanErrors.ESKT_INVALIDPARAMETER;
    }
    Property request = ((SktScanObject) scanObj).property;
    int id = request.id;
    String text = request.string.value;
    synchronized (LOCK) {
      if (!session.open) {
        return SktScanErrors.ESKT_NOTOPEN;
      }
      if (failures.containsKey(id)) {
        session.post(reply(get, failures.get(id), session, null, request, null));
        return SktScanErrors.ESKT_NOERROR;
      }
      long result = SktScanErrors.ESKT_NOERROR;
      Property value = null;
      if (get) {
        if (id == VERSION) {
          value = scanApiVersion();
        } else if (id == CONFIGURATION) {
          value = configuration.containsKey(text) ? string(configuration.get(text)) : null;
        } else if (id == PROFILES) {
          value = string(String.join(";", profiles.keySet()));
        } else if (id == CURRENT_PROFILE) {
          value = string(currentProfile);
        } else if (id >= FIRST_FIELD && id <= LAST_FIELD) {
          String[] fields = profiles.get(text);
          value = fields == null ? null : string(text + "=" + fields[id - FIRST_FIELD]);
        } else if (id == EXPORT_IMPORT) {
          String exported = export(text);
          value = exported == null ? null : string(exported);
        } else {
          value = kept(scanApiProperties, id);
          result = value == null ? SktScanErrors.ESKT_NOTSUPPORTED : result;
        }
        if (value == null && result == SktScanErrors.ESKT_NOERROR) {
          result = SktScanErrors.ESKT_INVALIDPARAMETER;
        }
        session.post(reply(true, result, session, null, request, value));
        return SktScanErrors.ESKT_NOERROR;
      }

      int equal = text.indexOf('=');
      if (id == ABORT) {
        result = SktScanErrors.ESKT_NOERROR;
      } else if (id == CONFIGURATION) {
        if (equal <= 0) {
          result = SktScanErrors.ESKT_INVALIDPARAMETER;
        } else {
          configuration.put(text.substring(0, equal), text.substring(equal + 1));
        }
      } else if (id == PROFILES) {
        setProfileNames(text);
      } else if (id == CURRENT_PROFILE) {
        if (text.length() > 0 && !profiles.containsKey(text)) {
          result = SktScanErrors.ESKT_INVALIDPARAMETER;
        } else {
          currentProfile = text;
        }
      } else if (id >= FIRST_FIELD && id <= LAST_FIELD) {
        String[] fields = equal < 0 ? null : profiles.get(text.substring(0, equal));
        if (fields == null) {
          result = SktScanErrors.ESKT_INVALIDPARAMETER;
        } else {
          fields[id - FIRST_FIELD] = text.substring(equal + 1);
        }
      } else if (id == EXPORT_IMPORT) {
        result = importProfiles(text);
      } else {
        result = keep(scanApiProperties, request);
      }
      session.post(reply(false, result, session, null, request, null));

      if (id == ABORT) {
        session.aborted = true;
        dropScanners(session, true);
        session.post(SktScanObject.message(3, SktScanErrors.ESKT_NOERROR, session, null));
        connectScanners();
      } else if (id == CONFIGURATION && SktScanErrors.SKTSUCCESS(result)
          && text.startsWith(SERIAL_PORTS + "=")) {
        reachClient(session);
        connectScanners();
      }
    }
    return SktScanErrors.ESKT_NOERROR;
  }

  /** The version of this ScanAPI, from scanapicore.BuildConfig ("10.3", revision, date). */
  private static Property scanApiVersion() {
    Property value = new Property();
    value.type = 6;
    String[] parts = BuildConfig.SCANAPI_VERSION.split("\\.");
    value.version.major = hex(parts[0]);
    value.version.middle = parts.length > 1 ? hex(parts[1]) : 0;
    value.version.minor = hex(BuildConfig.SCANAPI_REVISION);
    value.version.build = BuildConfig.BUILD_NUMBER;
    String[] date = BuildConfig.BUILD_DATE.split("[- ]");
    value.version.year = hex(date[0]);
    value.version.month = date.length > 1 ? hex(date[1]) : 0;
    value.version.day = date.length > 2 ? hex(date[2]) : 0;
    return value;
  }

  private static int hex(String digits) {
    try {
      return Integer.parseInt(digits.trim(), 16);
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  // ---------------------------------------------------------------- data-editing profiles

  /** The new list of names: names kept keep their values, new ones start empty. */
  private static void setProfileNames(String names) {
    Map<String, String[]> old = new LinkedHashMap<>(profiles);
    profiles.clear();
    for (String name : names.split(";")) {
      if (name.length() > 0 && !profiles.containsKey(name)) {
        String[] fields = old.get(name);
        profiles.put(name, fields != null ? fields : emptyFields());
      }
    }
    if (!profiles.containsKey(currentProfile)) {
      currentProfile = "";
    }
  }

  /**
   * The data as the current profile edits it: when its trigger matches (symbologies empty or
   * listed, min and max length with 0 or empty for no bound, starts by, ends with, contains), its
   * operations applied; else, or when they give nothing, the data as read.
   */
  static String edited(String data, String symbology, String trailer) {
    String[] f = profiles.get(currentProfile);
    if (f == null || !(f[0].isEmpty() || java.util.Arrays.asList(f[0].split(";")).contains(symbology))
        || data.length() < bound(f[1]) || (bound(f[2]) > 0 && data.length() > bound(f[2]))
        || !data.startsWith(f[3]) || !data.endsWith(f[4]) || !data.contains(f[5])) {
      return data;
    }
    String edited = ScanApiDataEditing.apply(f[6], data, trailer);
    return edited != null ? edited : data;
  }

  private static int bound(String length) {
    return length.matches("\\d{1,9}") ? Integer.parseInt(length) : 0;
  }

  private static String[] emptyFields() {
    String[] fields = new String[FIELD_NAMES.length];
    java.util.Arrays.fill(fields, "");
    return fields;
  }

  /**
   * Export text: for each profile a line "profile=NAME" then one line "field=value" per field;
   * backslash, CR and LF in names and values are written \\, \r and \n. Null for an unknown name.
   */
  private static String export(String names) {
    StringBuilder text = new StringBuilder("# data-editing profiles\n");
    for (String name : names.split(";")) {
      if (name.length() == 0) {
        continue;
      }
      String[] fields = profiles.get(name);
      if (fields == null) {
        return null;
      }
      text.append("profile=").append(escape(name)).append('\n');
      for (int i = 0; i < FIELD_NAMES.length; i++) {
        text.append(FIELD_NAMES[i]).append('=').append(escape(fields[i])).append('\n');
      }
    }
    return text.toString();
  }

  /** Reads export text back; -80 (nothing imported) when a profile of that name exists. */
  private static long importProfiles(String text) {
    Map<String, String[]> imported = new LinkedHashMap<>();
    String[] fields = null;
    for (String line : text.split("\r?\n")) {
      int equal = line.indexOf('=');
      if (line.startsWith("#") || equal < 0) {
        continue;
      }
      String key = line.substring(0, equal);
      String value = unescape(line.substring(equal + 1));
      if (key.equals("profile")) {
        fields = emptyFields();
        imported.put(value, fields);
      } else if (fields != null) {
        int index = java.util.Arrays.asList(FIELD_NAMES).indexOf(key);
        if (index >= 0) {
          fields[index] = value;
        }
      }
    }
    if (imported.isEmpty() || imported.containsKey("")) {
      return SktScanErrors.ESKT_INVALIDPARAMETER;
    }
    for (String name : imported.keySet()) {
      if (profiles.containsKey(name)) {
        return SktScanErrors.ESKT_PROFILENAMEEXISTS;
      }
    }
    profiles.putAll(imported);
    return SktScanErrors.ESKT_NOERROR;
  }

  private static String escape(String value) {
    return value.replace("\\", "\\\\").replace("\r", "\\r").replace("\n", "\\n");
  }

  private static String unescape(String value) {
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (c == '\\' && i + 1 < value.length()) {
        char next = value.charAt(++i);
        out.append(next == 'n' ? '\n' : next == 'r' ? '\r' : next);
      } else {
        out.append(c);
      }
    }
    return out.toString();
  }
}
