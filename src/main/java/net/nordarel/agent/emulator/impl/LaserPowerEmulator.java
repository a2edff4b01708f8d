/*
 * Emulates optical power readings. The reading is chosen by whether the triplet's first component
 * mentions watts or dBm, and it is jittered by a seeded pseudo-random term that depends on the
 * triplet and the timestamp.
 */
package net.nordarel.agent.emulator.impl;

import net.nordarel.agent.emulator.ComponentEmulatorFactory;
import net.nordarel.agent.emulator.MonitoringDataType;

import org.snmp4j.smi.Variable;

public class LaserPowerEmulator  extends CommonComponentEmulator {

    public LaserPowerEmulator(long pollingIntervalMs) {
        super(pollingIntervalMs);
    }

    @Override
    public Variable getValue(String handle, long timestamp) {
        final String triplet = ComponentEmulatorFactory.getTriplet(handle);
        final MonitoringDataType dataType = ComponentEmulatorFactory.getDataType(handle);

        final long hash = triplet.hashCode();
        long seed = hash + timestamp;

        String[] comps = triplet.split("\\.");

        // The match is a case-insensitive substring test. Watts is checked first, so a name
        // containing both words is treated as watts.
        if(comps[0].toLowerCase().contains("watts")) {
            return makeVariable(dataType, 0.00045 + predictableRandom(seed) * 1e-5);
        }
        if(comps[0].toLowerCase().contains("dbm")) {
            return makeVariable(dataType, -4 + predictableRandom(seed));
        }

        // A name that contains neither word yields 0.
        return  makeVariable(dataType, 0);
    }
}
