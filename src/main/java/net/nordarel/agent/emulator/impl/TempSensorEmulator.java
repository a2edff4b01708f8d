/*
 * Emulates a temperature as a fixed per-triplet baseline near 30–40 plus per-poll jitter, with the
 * result clamped to 0–80.
 */
package net.nordarel.agent.emulator.impl;

import net.nordarel.agent.emulator.ComponentEmulatorFactory;
import net.nordarel.agent.emulator.MonitoringDataType;

import org.snmp4j.smi.Variable;

public class TempSensorEmulator extends CommonComponentEmulator {

    public TempSensorEmulator(long pollingIntervalMs) {
        super(pollingIntervalMs);
    }

    @Override
    public Variable getValue(String handle, long timestamp) {
        final String triplet = ComponentEmulatorFactory.getTriplet(handle);
        final MonitoringDataType dataType = ComponentEmulatorFactory.getDataType(handle);

        final long hash = triplet.hashCode();
        // This is seeded from the hash alone, so the baseline stays the same between polls. Only a
        // lower bound is applied here.
        double baseLine = 30 + predictableRandom(hash) * 10;
        if(baseLine < 0) {
            baseLine = 0;
        }
        long seed = hash + timestamp;

        // The jitter seed adds the timestamp, so each poll varies around the baseline. The clamp
        // below caps the result at 80 and floors it at 0.
        double value = baseLine + predictableRandom(seed);
        if(value > 80) {
            value = 80;
        }
        if(value < 0) {
            value = 0;
        }

        return makeVariable(dataType, value);
    }
}
