/*
 * Emulates interface variables. The first component of the handle's triplet picks the variable.
 * Status is always 1, and speed and alias come from the handle's argument. The octet counters grow
 * at a rate derived from that speed. Any other variable falls back to a pseudo-random value chosen
 * by the handle's data type, seeded from the triplet hash plus the poll timestamp.
 */
package net.nordarel.agent.emulator.impl;

import net.nordarel.agent.emulator.ComponentEmulatorFactory;
import net.nordarel.agent.emulator.MonitoringDataType;

import org.apache.log4j.Logger;
import org.snmp4j.smi.Variable;

public class InterfaceEmulator extends GenericCounterEmulator {

    /**
     * The logger is named after the class that runs this static initializer, which is
     * InterfaceEmulator.
     */
    private static final Logger log = Logger.getLogger( new Throwable().getStackTrace()[0].getClassName() );

    public InterfaceEmulator(long pollingIntervalMs) {
        super(pollingIntervalMs);
    }

    @Override
    public Variable getValue(String handle, long timestamp) {
        final String triplet = ComponentEmulatorFactory.getTriplet(handle);
        final MonitoringDataType dataType = ComponentEmulatorFactory.getDataType(handle);

        final long hash = triplet.hashCode();
        // Unlike the parent class, the seed is not divided into ten-minute steps, so it changes on
        // every distinct timestamp.
        long seed = hash + timestamp;

        String[] comps = triplet.split("\\.");

        double speed = 0;
        try {
            // A non-numeric argument leaves speed at 0, so ifSpeed reports 0 and the octet
            // counters get a zero rate.
            speed = Double.parseDouble(ComponentEmulatorFactory.getArg(handle));
        } catch (NumberFormatException ex) {
        }
        switch (comps[0]) {
            case "ifOperStatus":
                return makeVariable(dataType, 1);
            case "ifSpeed":
                // ifSpeed is always produced as a Double, whatever data type the handle names.
                return makeVariable(MonitoringDataType.Double, speed);
            case "ifAlias":
                return makeVariable(dataType, ComponentEmulatorFactory.getArg(handle));
            case "ifHCInOctets":
                // Speed in bits per second times the interval in milliseconds, divided by 8000,
                // gives the bytes a full link moves in one poll. For example, 1e9 × 60000 / 8000 =
                // 7.5e9.
                return makeVariable(dataType, emulateCounter(handle, seed, speed * pollingIntervalMs /8000, Long.MAX_VALUE, 1000, 10000));
            case "ifHCOutOctets":
                // The outbound counter is 90% of what emulateCounter returns for this handle and
                // seed.
                return makeVariable(dataType, emulateCounter(handle, seed, speed * pollingIntervalMs /8000, Long.MAX_VALUE, 1000, 10000) * 0.9);
        }
        switch (dataType) {
            case Counter:
                return makeVariable(dataType, emulateCounter(handle, seed, 10000, Integer.MAX_VALUE, 1000, 10000));
            case Counter64:
                return makeVariable(dataType, emulateCounter(handle, seed, 10000, Long.MAX_VALUE, 1000, 10000));
            case Gauge:
                {
                    double rnd = Math.abs(predictableRandom(seed));
                    return makeVariable(dataType, Math.round(rnd * 100));
                }
            case Int:
                {
                    double rnd = Math.abs(predictableRandom(seed));
                    return makeVariable(dataType, Math.round(rnd * Integer.MAX_VALUE));
                }
            case TimeTick:
                // TimeTick ignores the timestamp argument and reports the current wall-clock time
                // in hundredths of a second.
                return makeVariable(dataType, (System.currentTimeMillis()/10));
            case Double:
                {
                    double rnd = Math.abs(predictableRandom(seed));
                    return makeVariable(dataType, Math.round(rnd * 100));
                }
            case Unknown:
                return makeVariable(dataType, 0);
            case String:
                return makeVariable(dataType, "");
        }
        // Reached only for data type constants that none of the cases above lists.
        log.info("Unexpected data type: " + handle + " " + dataType);
        return makeVariable(dataType, 0);
    }
}
