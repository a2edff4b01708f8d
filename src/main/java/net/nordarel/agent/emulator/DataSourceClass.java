/*
 * Numbers the kinds of data source a handle can name, with a lookup from number back to constant.
 */
package net.nordarel.agent.emulator;

import java.util.HashMap;
import java.util.Map;

public enum DataSourceClass {
  Unknown(0),
  Interface(1),
  AclCounter(2),
  ChassisAlarm(3),
  ProtocolDescriptor(4),
  MplsTunnel(5),
  GenericHardwareComponent(6),
  IpsecTunnel(7),
  EphemeralComponent(8),
  VirtualServer(9),
  ServerPool(10),
  NetworkDevice(11),
  NetSpyGlassServer(12),
  FirewallCounter(13),
  LbNode(14)
  ;

  static final Map<Integer, DataSourceClass> mapping = new HashMap<>();

  static {
    for (DataSourceClass c : values()) {
      // putIfAbsent keeps the first constant if two ever share an id.
      mapping.putIfAbsent(c.getValue(), c);
    }
  }

  private final int id;

  DataSourceClass(int id) {
    this.id = id;
  }

  public int getValue() { return id; }

  /**
   * Ids with no constant, such as 99, map to Unknown, while reverse(11) gives NetworkDevice.
   */
  public static DataSourceClass reverse(int value) {
    return mapping.getOrDefault(value, Unknown);
  }

}
