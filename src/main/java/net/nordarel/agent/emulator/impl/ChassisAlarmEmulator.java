/*
 * Emulates chassis alarm flags that change at most once per ten-minute bucket, with bucket
 * boundaries offset by the triplet hash.
 */
package net.nordarel.agent.emulator.impl;

import net.nordarel.agent.emulator.ComponentEmulatorFactory;
import net.nordarel.agent.emulator.MonitoringDataType;

import org.snmp4j.smi.Variable;

public class ChassisAlarmEmulator extends CommonComponentEmulator {

  public ChassisAlarmEmulator(long pollingIntervalMs) { super(pollingIntervalMs); }

  @Override
  public Variable getValue(String handle, long timestamp) {

    final String triplet = ComponentEmulatorFactory.getTriplet(handle);
    final MonitoringDataType dataType = ComponentEmulatorFactory.getDataType(handle);

    long hash = triplet.hashCode();
    String[] comps = triplet.split("\\.");

    // generate random value once per 10 minutes
    long seed = hash + timestamp;
    seed = seed / (10*60*1000);

    // A standard Gaussian is non-negative about half the time, so each of the two codes below
    // shows in about half the buckets.
    double value = predictableRandom(seed);

    // vendor specific logic
    if (comps[0].toLowerCase().contains("cisco")) {
      // 1 .. 2 (1 = ok)
      return makeVariable(dataType, value >= 0 ? 1 : 2);
    }

    return makeVariable(dataType, value >= 0 ? 0 : 1);
  }
}
