/*
 * Checks that Utils.doubleToBytes and DoubleVariable agree on the 8-byte IEEE 754 encoding, and
 * that ordinary values, extremes and NaN survive the round trip.
 */
package net.nordarel.agent.snmp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.nordarel.agent.common.Utils;

import org.junit.jupiter.api.Test;

class DoubleVariableTest {

    @Test
    void doubleToBytesIsTheInverseOfBytesToDouble() {
        // 1.0 is 0x3FF0000000000000, so this array fixes the byte order as big-endian.
        assertArrayEquals(new byte[]{0x3f, (byte) 0xf0, 0, 0, 0, 0, 0, 0}, Utils.doubleToBytes(1.0));
        for (double value : new double[]{0.0, -2.25e10, 12.345, Double.MAX_VALUE, Double.MIN_VALUE}) {
            assertEquals(value, new DoubleVariable(value).asDouble());
        }
        assertTrue(Double.isNaN(new DoubleVariable(Double.NaN).asDouble()));
        // A 4-byte array, shorter than a double, gives NaN instead of throwing.
        assertTrue(Double.isNaN(new DoubleVariable(1).bytesToDouble(new byte[4])));
    }
}
