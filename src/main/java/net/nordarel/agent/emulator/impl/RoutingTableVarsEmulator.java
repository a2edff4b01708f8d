/*
 * Emulates IPv4 and IPv6 route counts as a per-triplet baseline of up to about 1000. A small
 * offset is added that changes only between ten-minute windows.
 */
package net.nordarel.agent.emulator.impl;

import net.nordarel.agent.emulator.ComponentEmulatorFactory;
import net.nordarel.agent.emulator.MonitoringDataType;

import org.snmp4j.smi.Variable;

public class RoutingTableVarsEmulator extends CommonComponentEmulator {

    public RoutingTableVarsEmulator(long pollingIntervalMs) {
        super(pollingIntervalMs);
    }

    @Override
    public Variable getValue(String handle, long timestamp) {
        final String triplet = ComponentEmulatorFactory.getTriplet(handle);
        final MonitoringDataType dataType = ComponentEmulatorFactory.getDataType(handle);

        final long hash = triplet.hashCode();
        long seed = hash + timestamp;
        // The baseline is seeded from the hash alone, so it is fixed for a given triplet.
        double baseLine = Math.round(Math.abs(predictableRandom(hash)) * 1000);
        seed /= 600000; // makes seed resolution 10 minutes

        // The seed was computed from hash plus timestamp before the division, so this value stays
        // the same across every poll in one ten-minute window.
        double value = predictableRandom(seed);

        String[] comps = triplet.split("\\.");

        double counter = 0;
        // Both route-count names use the same formula and differ only through their triplet hash.
        // Any other name yields 0.
        if(comps[0].equals("ipv4CidrRouteNumber")) {
            counter = Math.round(baseLine + value);
        }
        if(comps[0].equals("ipv6CidrRouteNumber")) {
            counter = Math.round(baseLine + value);
        }

        return makeVariable(dataType, counter);
    }
}
