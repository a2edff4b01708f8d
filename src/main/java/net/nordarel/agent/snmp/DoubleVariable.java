/*
 * Wraps a double as an 8-byte SNMP Opaque value and stores NaN as negative infinity, so both
 * conversions map that value back to NaN.
 */
package net.nordarel.agent.snmp;

import net.nordarel.agent.common.Utils;

import org.snmp4j.smi.Opaque;

public class DoubleVariable extends Opaque {

    public DoubleVariable(double value) {
        byte[] bytes;
        // Because of this encoding, a real negative infinity also reads back as NaN.
        if (Double.isNaN(value)) {
            bytes = Utils.doubleToBytes(Double.NEGATIVE_INFINITY);
        } else {
            bytes = Utils.doubleToBytes(value);
        }
        setValue(bytes);
    }

    public double asDouble() {
        return bytesToDouble(getValue());
    }

    public double bytesToDouble(byte[] val) {
        if (val.length != 8) {
            return Double.NaN;
        }
        long lv = 0;
        // Big-endian: val[0] is the most significant byte, so 3F F0 00 00 00 00 00 00 decodes to
        // 1.0; any array length other than 8 yields NaN.
        lv += (val[7] & 0xFFL);
        lv += ((val[6] & 0xFFL) << 8);
        lv += ((val[5] & 0xFFL) << 16);
        lv += ((val[4] & 0xFFL) << 24);
        lv += ((val[3] & 0xFFL) << 32);
        lv += ((val[2] & 0xFFL) << 40);
        lv += ((val[1] & 0xFFL) << 48);
        lv += ((val[0] & 0xFFL) << 56);
        double res = Double.longBitsToDouble(lv);
        if (res == Double.NEGATIVE_INFINITY) {
            return Double.NaN;
        } else {
            return res;
        }
    }
}
