/*
 * Numbers the value types a handle can declare, with lookups from id or name back to a constant.
 */
package net.nordarel.agent.emulator;

public enum MonitoringDataType {
  Unknown(0),
  Counter(1),
  Counter64(2),
  Gauge(3),
  TimeTick(4),
  Int(5),
  Unsigned(6),
  Double(7),
  String(8),
  HexString(9)
  ;

  private final int id;

  MonitoringDataType(int id) {
    this.id = id;
  }

  public int getValue() { return id; }

  /**
   * Ids outside 0 to 9 yield Unknown.
   */
  public static MonitoringDataType reverse(int id) {
    switch (id) {
      case 0: return Unknown;
      case 1: return Counter;
      case 2: return Counter64;
      case 3: return Gauge;
      case 4: return TimeTick;
      case 5: return Int;
      case 6: return Unsigned;
      case 7: return Double;
      case 8: return String;
      case 9: return HexString;
      default: return Unknown;
    }
  }

  /**
   * Accepts the exact constant name or its all-lowercase form, so Counter64 and counter64 match
   * but COUNTER64 gives Unknown.
   */
  public static MonitoringDataType reverse(String name) {
    for (MonitoringDataType dt : MonitoringDataType.values()) {
      if (dt.name().equals(name) || dt.name().toLowerCase().equals(name)) {
        return dt;
      }
    }
    return Unknown;
  }
}
