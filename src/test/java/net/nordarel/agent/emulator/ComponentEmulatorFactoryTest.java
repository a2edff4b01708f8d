/*
 * Checks which emulator class ComponentEmulatorFactory.make returns for a set of handles, and the
 * values that the chassis alarm and time tick emulators produce. Handles are built by handle() in
 * the "t=..., dsc=..., dt=..., arg=, oid=..." form with a fixed OID. A bare OID string with none
 * of these fields must give CommonComponentEmulator.
 */
package net.nordarel.agent.emulator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import net.nordarel.agent.emulator.impl.BgpPeerStatsEmulator;
import net.nordarel.agent.emulator.impl.ChassisAlarmEmulator;
import net.nordarel.agent.emulator.impl.CommonComponentEmulator;
import net.nordarel.agent.emulator.impl.CpuUtilEmulator;
import net.nordarel.agent.emulator.impl.DeviceStatsEmulator;
import net.nordarel.agent.emulator.impl.Dot3adAggPortActorOperStateBits;
import net.nordarel.agent.emulator.impl.GenericCounterEmulator;
import net.nordarel.agent.emulator.impl.InterfaceEmulator;
import net.nordarel.agent.emulator.impl.LaserPowerEmulator;
import net.nordarel.agent.emulator.impl.MemUtilEmulator;
import net.nordarel.agent.emulator.impl.RoutingTableVarsEmulator;
import net.nordarel.agent.emulator.impl.TempSensorEmulator;

import org.junit.jupiter.api.Test;
import org.snmp4j.smi.Gauge32;
import org.snmp4j.smi.Variable;

class ComponentEmulatorFactoryTest {

    private static String handle(String triplet, int dsc, int dt) {
        // Only the triplet and the two numbers change; arg is always empty and the OID is always
        // the same.
        return "t=" + triplet + ", dsc=" + dsc + ", dt=" + dt + ", arg=, oid=1.3.6.1.4.1.1.0";
    }

    @Test
    void choosesTheEmulatorByNameThenSourceClassThenDataType() {
        Map<String, Class<?>> expected = Map.ofEntries(
                Map.entry(handle("sysUpTime.1.1", 11, 4), DeviceStatsEmulator.class),
                Map.entry(handle("rxLaserPower.1.2", 6, 3), LaserPowerEmulator.class),
                Map.entry(handle("cpuUtil.1.1", 1, 6), CpuUtilEmulator.class),   // name wins over Interface
                Map.entry(handle("memUtil.1.1", 11, 3), MemUtilEmulator.class),
                Map.entry(handle("tempSensor.1.1", 6, 3), TempSensorEmulator.class),
                Map.entry(handle("bgpPeerInUpdates.1.1", 4, 1), BgpPeerStatsEmulator.class),
                Map.entry(handle("majorChassisAlarm.1.1", 3, 3), ChassisAlarmEmulator.class),
                Map.entry(handle("dot3adAggPortActorOperState.1.1", 1, 5), Dot3adAggPortActorOperStateBits.class),
                Map.entry(handle("ipv4RouteNumber.1.1", 11, 3), RoutingTableVarsEmulator.class),
                Map.entry(handle("ifInErrors.1.5", 1, 1), InterfaceEmulator.class),
                Map.entry(handle("someCounter.1.1", 11, 2), GenericCounterEmulator.class),
                Map.entry(handle("someGauge.1.1", 11, 3), CommonComponentEmulator.class),
                Map.entry("1.3.6.1.2.1.1.5.0", CommonComponentEmulator.class));
        // The handle is also the failure message, so a mismatch shows which handle got the wrong
        // class.
        expected.forEach((handle, type) -> assertEquals(type, ComponentEmulatorFactory.make(handle, 1000).getClass(), handle));
    }

    private static Variable value(String triplet, long bucket) {
        // the timestamp that puts this triplet's alarm into the given ten-minute bucket
        String handle = handle(triplet, 3, 3);
        // For bucket 2 and a triplet whose hashCode is h, the timestamp is 1,200,000 - h ms. Both
        // triplets in the test are built with 3 and 3 as their numbers.
        return ComponentEmulatorFactory.make(handle, 1000).getValue(handle, bucket * 600_000 - triplet.hashCode());
    }

    @Test
    void alarmsAndTimeTicks() {
        // Ten consecutive buckets are tried, so the pairing between the two alarms is checked at
        // ten different timestamps.
        for (long bucket = 0; bucket < 10; bucket++) {
            // Cisco's 1 (ok) goes with 0 (no alarm) elsewhere, its 2 with 1
            boolean ok = value("ciscoChassisAlarm.1.1", bucket).equals(new Gauge32(1));
            assertEquals(new Gauge32(ok ? 0 : 1), value("majorChassisAlarm.1.1", bucket), "bucket " + bucket);
        }
        // time ticks past 2^31 wrap as an unsigned 32-bit value
        ComponentEmulator ticks = ComponentEmulatorFactory.make(handle("someTicks.1.1", 11, 4), 1000);
        // 180,000,000,000 is 41 times 2^32 plus 3,906,340,864, so the expected Gauge32 holds
        // 3,906,340,864. The type is given as TimeTick here, not taken from the handle.
        assertEquals(new Gauge32(180_000_000_000L & 0xffffffffL), ticks.makeVariable(MonitoringDataType.TimeTick, 180_000_000_000L));
    }
}
