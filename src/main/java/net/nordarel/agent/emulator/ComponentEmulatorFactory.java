/*
 * Parses emulator handle strings and decides, for each handle, which emulator class serves it and
 * under which shared cache key. A handle carries a dotted triplet, a data source class id, a data
 * type id, a free-form argument and an OID. Each helper getter reruns the same regular expression
 * and extracts one field. make and makeKey apply the same name rules in the same order, so handles
 * that share a key normally get the same emulator class.
 */
package net.nordarel.agent.emulator;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.nordarel.agent.emulator.impl.BgpPeerStatsEmulator;
import net.nordarel.agent.emulator.impl.ChassisAlarmEmulator;
import net.nordarel.agent.emulator.impl.CommonComponentEmulator;
import net.nordarel.agent.emulator.impl.CpuUtilEmulator;
import net.nordarel.agent.emulator.impl.DeviceStatsEmulator;
import net.nordarel.agent.emulator.impl.Dot3adAggPortActorOperStateBits;
import net.nordarel.agent.emulator.impl.GenericCounterEmulator;
import net.nordarel.agent.emulator.impl.InterfaceEmulator;
import net.nordarel.agent.emulator.impl.LaserPowerEmulator;
import net.nordarel.agent.emulator.impl.MemUtilEmulator;
import net.nordarel.agent.emulator.impl.RoutingTableVarsEmulator;
import net.nordarel.agent.emulator.impl.TempSensorEmulator;

public class ComponentEmulatorFactory {

  // "t=cpuUtil.1.1, dsc=11, dt=6, arg=64663:1:0, oid=1.3.6.1.4.1.92.1.8.17.0"
  private static final String EMULATOR_HANDLE_FORMAT = "^t=([^,]+), dsc=([^,]+), dt=([^,]+), arg=(.*), oid=([^,]+)$";

  /**
   * Group 1 is the triplet, 2 the dsc id, 3 the dt id, 4 the argument and 5 the OID. The greedy
   * arg group may contain commas because the OID group cannot. For the sample above, group 1 is
   * cpuUtil.1.1, group 2 is 11 and group 3 is 6.
   */
  private static final Pattern compiledHandle = Pattern.compile(EMULATOR_HANDLE_FORMAT);

  /**
   * Returns the empty string for a handle that does not match the whole pattern.
   */
  public static String getTriplet(String handle) {
    final Matcher matcher = compiledHandle.matcher(handle);
    if (!matcher.matches()) {
      return "";
    }
    return matcher.group(1);
  }

  public static String getArg(String handle) {
    final Matcher matcher = compiledHandle.matcher(handle);
    if (!matcher.matches()) {
      return "";
    }
    return matcher.group(4);
  }

  /**
   * A non-matching handle yields Unknown. A matching handle whose dsc is not an integer makes
   * Integer.parseInt throw NumberFormatException instead, and getDataType behaves the same way for
   * dt.
   */
  public static DataSourceClass getDataSourceClass(String handle) {
    final Matcher matcher = compiledHandle.matcher(handle);
    if (!matcher.matches()) {
      return DataSourceClass.Unknown;
    }
    final String dsc = matcher.group(2);
    return DataSourceClass.reverse(Integer.parseInt(dsc));
  }

  public static MonitoringDataType getDataType(String handle) {
    final Matcher matcher = compiledHandle.matcher(handle);
    if (!matcher.matches()) {
      return MonitoringDataType.Unknown;
    }
    final String dt = matcher.group(3);
    return MonitoringDataType.reverse(Integer.parseInt(dt));
  }

  /**
   * Rules run top to bottom and the first hit wins, so a name rule beats the Interface and counter
   * fallbacks. For example, the triplet cpuUtil.1.1 gives the name cpuUtil and a CpuUtilEmulator
   * whatever its dsc.
   */
  public static ComponentEmulator make(String handle, long pollingIntervalMs) {

    final Matcher matcher = compiledHandle.matcher(handle);
    if (!matcher.matches()) return new CommonComponentEmulator(pollingIntervalMs);

    final String triplet = matcher.group(1);
    final String dsc = matcher.group(2);
    final DataSourceClass dataSourceClass = DataSourceClass.reverse(Integer.parseInt(dsc));

    final String dt = matcher.group(3);
    final MonitoringDataType dataType = MonitoringDataType.reverse(Integer.parseInt(dt));

    // The name is the text before the first dot, or the whole triplet if it has none.
    final String[] comps = triplet.split("\\.");
    final String name = comps[0];

    if (name.equals("sysUpTime"))
      //.1.3.6.1.2.1.1.3.0
      return new DeviceStatsEmulator(pollingIntervalMs);

    if (name.toLowerCase().contains("laserpower"))
      return new LaserPowerEmulator(pollingIntervalMs);
    if (name.equals("cpuUtil"))
      return new CpuUtilEmulator(pollingIntervalMs);
    if (name.equals("memUtil"))
      return new MemUtilEmulator(pollingIntervalMs);
    if (name.equals("tempSensor"))
      return new TempSensorEmulator(pollingIntervalMs);
    if (name.startsWith("bgpPeer"))
      return new BgpPeerStatsEmulator(pollingIntervalMs);
    if (name.toLowerCase().contains("chassisalarm"))
      return new ChassisAlarmEmulator(pollingIntervalMs);
    if (name.equals("dot3adAggPortActorOperState"))
      return new Dot3adAggPortActorOperStateBits(pollingIntervalMs);

    if (name.equals("dot3adAggPortActorOperStateBits"))
      return new Dot3adAggPortActorOperStateBits(pollingIntervalMs);

    if (name.endsWith("RouteNumber"))
      return new RoutingTableVarsEmulator(pollingIntervalMs);

    if (dataSourceClass == DataSourceClass.Interface)
      return new InterfaceEmulator(pollingIntervalMs);

    if (dataType == MonitoringDataType.Counter || dataType == MonitoringDataType.Counter64)
      return new GenericCounterEmulator(pollingIntervalMs);

    return new CommonComponentEmulator(pollingIntervalMs);
  }

  /**
   * Returns the key that MonitoringDataEmulator caches emulators under. Specific names get one key
   * each, and each fallback group shares one key, so every handle in a group reuses one instance.
   */
  public static String makeKey(String handle) {

    final Matcher matcher = compiledHandle.matcher(handle);
    // All non-matching handles share this key, which pairs with the CommonComponentEmulator that
    // make returns for them.
    if (!matcher.matches()) return "unknown.1.1";

    final String triplet = matcher.group(1);
    final String dsc = matcher.group(2);
    final DataSourceClass dataSourceClass = DataSourceClass.reverse(Integer.parseInt(dsc));

    final String dt = matcher.group(3);
    final MonitoringDataType dataType = MonitoringDataType.reverse(Integer.parseInt(dt));

    final String[] comps = triplet.split("\\.");
    final String name = comps[0];

    if (name.equals("sysUpTime"))
      //.1.3.6.1.2.1.1.3.0
      return name;

    if (name.toLowerCase().contains("laserpower"))
      return "laserpower";
    if (name.equals("cpuUtil"))
      return name;
    if (name.equals("memUtil"))
      return name;
    if (name.equals("tempSensor"))
      return name;
    if (name.startsWith("bgpPeer"))
      return "bgpPeer";

    if (name.toLowerCase().contains("chassisalarm"))
      return "chassisalarm";
    if (name.equals("dot3adAggPortActorOperState"))
      return name;

    if (name.equals("dot3adAggPortActorOperStateBits"))
      return name;

    if (name.endsWith("RouteNumber"))
      return "RouteNumber";

    // icmp names get their own key, but make has no icmp rule. The one emulator kept for this key
    // is therefore whichever the rules below build from the first icmp handle seen.
    if (name.startsWith("icmp"))
      return "icmp";

    if (dataSourceClass == DataSourceClass.Interface)
      return "DataSourceClass_Interface";

    if (dataType == MonitoringDataType.Counter || dataType == MonitoringDataType.Counter64)
      return "DataType_Counter";

    return "CommonEmulator";
  }

}
