/*
 * Runnable that logs a memory, file descriptor, thread and garbage collection snapshot under the
 * "mem: " prefix; its one tracker keeps the previous readings across runs.
 */
package net.nordarel.agent.watchdog;

import org.apache.log4j.Logger;

public class MemoryMonitor implements Runnable {
    private static final String LOGGER_NAME = "watchdog";
    private static final Logger log = Logger.getLogger(LOGGER_NAME);
    private ResourceTracker tracker = null;

    public MemoryMonitor() {
        tracker = new ResourceTracker(log);
    }

    public void run() {
        report("mem: ");
    }

    public void report(String prefix) {
        tracker.report(prefix);
    }
}
