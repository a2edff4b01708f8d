/*
 * Takes a snapshot of JVM heap, open file descriptors, live threads and cumulative garbage
 * collection time, logs it on one line, and keeps the readings so the next call can print the
 * change since this one. The last-value fields are state shared between calls, so one instance
 * should be reused per reporting stream. On the first call they are zero, so each delta equals the
 * full reading.
 */
package net.nordarel.agent.watchdog;

import com.sun.management.UnixOperatingSystemMXBean;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.ThreadMXBean;

import org.apache.log4j.Logger;

public class ResourceTracker {
    private final Logger log;
    private long lastUsed = 0;
    private long lastOpenFileDescriptorCount = 0;
    private int lastThreadCount = 0;
    private long lastGCTimeMs = 0;

    ResourceTracker(Logger log) {
        this.log = log;
    }

    /**
     * Only the Unix variant of the operating system bean exposes a descriptor count, so other
     * platforms report 0.
     */
    private static long getOpenFileDescriptorCount() {
        OperatingSystemMXBean osStats = ManagementFactory.getOperatingSystemMXBean();
        if (osStats instanceof UnixOperatingSystemMXBean) {
            return ((UnixOperatingSystemMXBean) osStats).getOpenFileDescriptorCount();
        }
        return 0;
    }

    private static int getThreadCount() {
        ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
        return threadBean.getThreadCount();
    }

    public void report(String prefix) {
        long freeMemory = 0;
        long maxMemory = 0;
        long totalMemory = 0;
        double freeMemMb = 0;
        double maxMemMb = 0;
        double totalMemMb = 0;
        long openFileDescriptorCount = 0;
        // If any call here throws, the readings taken before it keep their values and the rest
        // stay 0, so the line is still logged.
        try {
            freeMemory = Runtime.getRuntime().freeMemory();
            maxMemory = Runtime.getRuntime().maxMemory();
            totalMemory = Runtime.getRuntime().totalMemory();
            freeMemMb = bytesToMbytesWithRounding2(freeMemory);
            maxMemMb = bytesToMbytesWithRounding2(maxMemory);
            totalMemMb = bytesToMbytesWithRounding2(totalMemory);
            openFileDescriptorCount = getOpenFileDescriptorCount();
        } catch (Throwable ex) {
            // A throwable with no message is logged by its class name.
            String msg = ex.getMessage() != null ? ex.getMessage() : ex.toString();
            // When the message ends in a newline, every newline in it is removed so it logs as one
            // line.
            if (msg.endsWith("\n"))
                msg = msg.replace("\n", "");
            if (msg.contains("Unable to open directory /proc/self/fd")) {
                // log it on DEBUG level only
                log.debug(msg);
            } else {
                log.error(msg);
            }
        }

        long used = totalMemory - freeMemory;
        double usedMb = bytesToMbytesWithRounding2(used);
        long delta = used - lastUsed;
        double deltaMb = bytesToMbytesWithRounding2(delta);

        long deltaFd = openFileDescriptorCount - lastOpenFileDescriptorCount;

        int threadCount = getThreadCount();
        int deltaThreads = threadCount - lastThreadCount;

        long garbageCollectionTimeMs = 0;
        for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
            long time = gc.getCollectionTime();
            // Collectors report -1 when collection time is undefined; skipping that keeps the sum
            // from shrinking.
            if (time >= 0) {
                garbageCollectionTimeMs += time;
            }
        }
        long gcDelta = garbageCollectionTimeMs - lastGCTimeMs;
        lastGCTimeMs = garbageCollectionTimeMs;

        // Negative deltas print with their own minus sign, and the explicit plus is added only for
        // zero or growth; used 120.5 Mb after 100 Mb shows +20.5.
        log.info(prefix+". free/total/max, Mb: "+freeMemMb+"/"+totalMemMb+"/"+maxMemMb+"; used: "+usedMb+"/"+(delta>=0?"+":"")+deltaMb+" Mb; fd: "+openFileDescriptorCount+"/"+(deltaFd>=0?"+":"")+deltaFd+"; thrds: "+threadCount+"/"+(deltaThreads>=0?"+":"")+deltaThreads+"; gc: "+gcDelta+" ms");

        lastUsed = used;
        lastOpenFileDescriptorCount = openFileDescriptorCount;
        lastThreadCount = threadCount;
    }

    /**
     * Converts bytes to megabytes rounded to two decimals: 1572864 bytes gives round(150.0) / 100
     * = 1.5.
     */
    private static double bytesToMbytesWithRounding2(double x) {
        return Math.round(100 * x / 1024 / 1024) / 100.;
    }
}
