/*
 * Produces ping statistics by variable name rather than by handle, drawing them from one Random
 * stream that each instance owns. Round-trip times are Gaussian around fixed centres, and loss is
 * zero.
 */
package net.nordarel.agent.emulator.impl;

import java.util.Random;

public class FPingEmulator extends CommonComponentEmulator {

    final private Random rnd;

    public FPingEmulator(String triplet, long pollingIntervalMs) {
        super(pollingIntervalMs);

        // Adding the wall-clock time to the triplet hash gives every instance a different
        // sequence, even for the same triplet.
        final long seed = triplet.hashCode() + System.currentTimeMillis();
        rnd = new Random(seed);
    }

    public Object getValue(String varName) {
        switch(varName) {
            case "icmpAvgRtt":
                // nextGaussian has a standard deviation of 1, so dividing by 2 gives a spread of
                // about 0.5 around each centre (8, 10, 12).
                return 10 + rnd.nextGaussian() / 2;
            case "icmpMinRtt":
                return 8 + rnd.nextGaussian() / 2;
            case "icmpMaxRtt":
                return 12 + rnd.nextGaussian() / 2;
            case "icmpLoss":
                return 0;
        }
        return 0;
    }
}
