/*
 * Emulates CPU utilization as a fixed per-device base plus small per-timestamp noise, clamped to
 * 0..100.
 */
package net.nordarel.agent.emulator.impl;

import net.nordarel.agent.emulator.ComponentEmulatorFactory;
import net.nordarel.agent.emulator.MonitoringDataType;

import org.snmp4j.smi.Variable;

public class CpuUtilEmulator extends CommonComponentEmulator {

  public CpuUtilEmulator(long pollingIntervalMs) { super(pollingIntervalMs); }

  @Override
  public Variable getValue(String handle, long timestamp) {

    final String triplet = ComponentEmulatorFactory.getTriplet(handle);
    final MonitoringDataType dataType = ComponentEmulatorFactory.getDataType(handle);

    // base CPU loading for device, centered around 20
    long hash = triplet.hashCode() * 14557;
    // The seed ignores the timestamp, so each triplet keeps the same base on every call. A draw of
    // 0.5 gives 30.
    double base = 20 + predictableRandom(hash) * 20;

    hash = triplet.hashCode();

    // Adds twice a fresh draw, so a draw of -1 turns a base of 30 into 28.
    double value = base + predictableRandom(hash + timestamp) * 2;

    if (value < 0) value = 0;

    if (value > 100) value = 100;

    return makeVariable(dataType, value);
  }

}
