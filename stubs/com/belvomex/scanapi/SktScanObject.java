/* Stand-in for the scanner SDK, which is not served: written from how this project calls it. */
package com.belvomex.scanapi;

import java.util.Arrays;

/** The one scan object class: a message and a property, each with all its value parts. */
final class SktScanObject implements ISktScanObject {
  final Msg msg = new Msg();
  final Property property = new Property();

  public ISktScanMsg getMessage() {
    return msg;
  }

  public ISktScanProperty getProperty() {
    return property;
  }

  /** A message of that ID and result about the given device (null for none). */
  static SktScanObject message(int id, long result, ISktScanDevice device, SimulatedScanner scanner) {
    SktScanObject obj = new SktScanObject();
    obj.msg.id = id;
    obj.msg.result = result;
    obj.msg.device = device;
    if (scanner != null) {
      obj.msg.guid = scanner.guid;
      obj.msg.name = scanner.getName();
      obj.msg.type = scanner.getType();
    }
    return obj;
  }

  static final class Msg implements ISktScanMsg {
    int id;
    long result;
    String guid = "";
    String name = "";
    long type = SktScanDeviceType.kSktScanDeviceTypeNone;
    ISktScanDevice device;
    final Event event = new Event();

    public int getID() {
      return id;
    }

    public long getResult() {
      return result;
    }

    public String getDeviceGuid() {
      return guid;
    }

    public String getDeviceName() {
      return name;
    }

    public long getDeviceType() {
      return type;
    }

    public ISktScanDevice getDeviceInterface() {
      return device;
    }

    public ISktScanEvent getEvent() {
      return event;
    }
  }

  static final class Event implements ISktScanEvent {
    int id;
    final DecodedData decodedData = new DecodedData();

    public int getID() {
      return id;
    }

    public ISktScanDecodedData getDataDecodedData() {
      return decodedData;
    }
  }

  static final class DecodedData implements ISktScanDecodedData {
    char[] data = new char[0];
    int symbologyId;
    String symbologyName = "";

    public char[] getData() {
      return data;
    }

    public int getSymbologyID() {
      return symbologyId;
    }

    public String getSymbologyName() {
      return symbologyName;
    }
  }

  static final class Property implements ISktScanProperty {
    int id;
    int type;
    Object context;
    char byteValue;
    long ulong;
    Object object;
    final Str string = new Str();
    final Arr array = new Arr();
    final Version version = new Version();
    final Symbology symbology = new Symbology();

    /** Copies the type and the value parts (not the ID nor the context). */
    void copyValue(Property from) {
      type = from.type;
      byteValue = from.byteValue;
      ulong = from.ulong;
      object = from.object;
      string.value = from.string.value;
      array.value = from.array.value.clone();
      version.set(from.version);
      symbology.id = from.symbology.id;
      symbology.flags = from.symbology.flags;
      symbology.status = from.symbology.status;
      symbology.name = from.symbology.name;
    }

    Property copy() {
      Property copy = new Property();
      copy.id = id;
      copy.context = context;
      copy.copyValue(this);
      return copy;
    }

    public int getID() {
      return id;
    }

    public void setID(int id) {
      this.id = id;
    }

    public int getType() {
      return type;
    }

    public void setType(int type) {
      this.type = type;
    }

    public Object getContext() {
      return context;
    }

    public void setContext(Object context) {
      this.context = context;
    }

    public char getByte() {
      return byteValue;
    }

    public void setByte(char value) {
      byteValue = value;
    }

    public long getUlong() {
      return ulong;
    }

    public void setUlong(long value) {
      ulong = value;
    }

    public ISktScanString getString() {
      return string;
    }

    public ISktScanArray getArray() {
      return array;
    }

    public ISktScanVersion getVersion() {
      return version;
    }

    public ISktScanSymbology getSymbology() {
      return symbology;
    }

    public Object getObject() {
      return object;
    }

    public void setObject(Object value) {
      object = value;
    }
  }

  static final class Str implements ISktScanString {
    String value = "";

    public String getValue() {
      return value;
    }

    public void setValue(String value) {
      this.value = value == null ? "" : value;
    }

    public int getLength() {
      return value.length();
    }
  }

  static final class Arr implements ISktScanArray {
    char[] value = new char[0];

    public char[] getValue() {
      return value;
    }

    public void setValue(char[] value, int size) {
      this.value = value == null ? new char[0] : Arrays.copyOf(value, Math.max(0, size));
    }

    public int getSize() {
      return value.length;
    }
  }

  static final class Version implements ISktScanVersion {
    int major, middle, minor, build, month, day, year;

    void set(Version from) {
      major = from.major;
      middle = from.middle;
      minor = from.minor;
      build = from.build;
      month = from.month;
      day = from.day;
      year = from.year;
    }

    public int getMajor() {
      return major;
    }

    public int getMiddle() {
      return middle;
    }

    public int getMinor() {
      return minor;
    }

    public int getBuild() {
      return build;
    }

    public int getMonth() {
      return month;
    }

    public int getDay() {
      return day;
    }

    public int getYear() {
      return year;
    }
  }

  static final class Symbology implements ISktScanSymbology {
    int id, flags, status;
    String name = "";

    public int getID() {
      return id;
    }

    public void setID(int id) {
      this.id = id;
    }

    public int getFlags() {
      return flags;
    }

    public void setFlags(int flags) {
      this.flags = flags;
    }

    public int getStatus() {
      return status;
    }

    public void setStatus(int status) {
      this.status = status;
    }

    public String getName() {
      return name;
    }
  }
}
