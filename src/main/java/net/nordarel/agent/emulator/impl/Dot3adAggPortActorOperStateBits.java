/*
 * Returns the same value on every poll: only the data type comes from the handle, and the fixed
 * string "fc" is converted to that type by makeVariable.
 */
package net.nordarel.agent.emulator.impl;

import net.nordarel.agent.emulator.ComponentEmulatorFactory;
import net.nordarel.agent.emulator.MonitoringDataType;

import org.snmp4j.smi.Variable;

public class Dot3adAggPortActorOperStateBits extends CommonComponentEmulator {

    public Dot3adAggPortActorOperStateBits(long pollingIntervalMs) {
        super(pollingIntervalMs);
    }

    @Override
    public Variable getValue(String handle, long timestamp) {
        final MonitoringDataType dataType = ComponentEmulatorFactory.getDataType(handle);
        return makeVariable(dataType, "fc");
    }
}
