/*
 * Emulates a counter whose seed comes from the whole handle and the poll timestamp, reduced to
 * ten-minute steps. The seed and fixed bounds go to the inherited emulateCounter.
 */
package net.nordarel.agent.emulator.impl;

import net.nordarel.agent.emulator.ComponentEmulatorFactory;
import net.nordarel.agent.emulator.MonitoringDataType;

import org.snmp4j.smi.Variable;

public class GenericCounterEmulator extends CommonComponentEmulator {

    public GenericCounterEmulator(long pollingIntervalMs) {
        super(pollingIntervalMs);
    }

    @Override
    public Variable getValue(String handle, long timestamp) {
        ComponentEmulatorFactory.getTriplet(handle);
        final MonitoringDataType dataType = ComponentEmulatorFactory.getDataType(handle);

        // The hash covers the full handle, data type part included, so handles that share a
        // triplet still get separate sequences.
        final long hash = handle.hashCode();
        long seed = hash + timestamp;
        // With integer division, timestamps 0 and 599999 (for a hash of 0) give the same seed, and
        // 600000 gives the next one.
        seed /= 600000; // makes seed resolution 10 minutes

        return makeVariable(dataType, emulateCounter(handle, seed, 1000, Integer.MAX_VALUE, 1000, 2000));
    }
}
