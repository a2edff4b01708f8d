package net.nordarel.agent.emulator.impl;

import net.nordarel.agent.emulator.ComponentEmulatorFactory;
import net.nordarel.agent.emulator.MonitoringDataType;

import org.snmp4j.smi.Variable;

public class DeviceStatsEmulator extends CommonComponentEmulator {

    public DeviceStatsEmulator(long pollingIntervalMs) {
        super(pollingIntervalMs);
    }

    @Override
    public Variable getValue(String handle, long timestamp) {
        final String triplet = ComponentEmulatorFactory.getTriplet(handle);
        final MonitoringDataType dataType = ComponentEmulatorFactory.getDataType(handle);
        String[] comps = triplet.split("\\.");

        switch (comps[0]) {
            case "sysUpTime":
                // Uptime is the elapsed hundredths of a second since startTimeNanos, taken from
                // the monotonic nanosecond clock, so it is unaffected by wall-clock changes.
                return makeVariable(dataType, (System.nanoTime() - startTimeNanos)/1e7);
        }

        // Any metric other than sysUpTime reads as zero.
        return  makeVariable(dataType, 0);
    }
}
