/*
 * Builds a PollingCycleContext ready to use: a fixed uuid, the test region, the given cycle
 * started now, and a 10-second polling interval.
 */
package net.nordarel.agent.poller;

import net.nordarel.agent.TestAgent;

/**
 * A polling-cycle context for tests outside this package.
 */
public class PollingCycleTestContext {

    public static PollingCycleContext make(String network, int cycleNumber) {
        PollingCycleContext context = new PollingCycleContext(network, "test-uuid", TestAgent.REGION);
        context.reset(cycleNumber, System.currentTimeMillis());
        context.setPollingIntervalMs(10000);
        return context;
    }
}
