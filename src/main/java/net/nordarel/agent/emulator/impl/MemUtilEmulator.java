/*
 * Emulates memory utilisation as a fixed per-triplet baseline plus per-poll jitter. Both are drawn
 * from predictableRandom and clamped to 0–100.
 */
package net.nordarel.agent.emulator.impl;

import net.nordarel.agent.emulator.ComponentEmulatorFactory;
import net.nordarel.agent.emulator.MonitoringDataType;

import org.snmp4j.smi.Variable;

public class MemUtilEmulator extends CommonComponentEmulator {

    public MemUtilEmulator(long pollingIntervalMs) {
        super(pollingIntervalMs);
    }

    @Override
    public Variable getValue(String handle, long timestamp) {
        final String triplet = ComponentEmulatorFactory.getTriplet(handle);
        final MonitoringDataType dataType = ComponentEmulatorFactory.getDataType(handle);

        final long hash = triplet.hashCode();
        // The baseline seed depends on the triplet alone, so the baseline stays fixed between
        // polls.
        long seed = hash << 32;
        // The baseline is 30 plus 20 times the random draw, clamped to 0–100 in case the draw is
        // large.
        double baseLine = 30 + predictableRandom(seed) * 20;
        if(baseLine < 0) {
            baseLine = 0;
        }
        if(baseLine > 100) {
            baseLine = 100;
        }
        // The second seed adds the timestamp, so only the jitter changes between polls.
        seed = hash + timestamp;

        double value = baseLine + predictableRandom(seed);
        // The final value is clamped again, because baseline plus jitter can leave 0–100 even when
        // the baseline is inside it.
        if(value > 100) {
            value = 100;
        }
        if(value < 0) {
            value = 0;
        }

        return makeVariable(dataType, value);
    }
}
