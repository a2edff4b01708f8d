/*
 * Holds a set of named Measurable readings for one agent uuid, keyed by name in a sorted map that
 * serializers walk in name order. The uuid constructor registers host, process, OS and JVM
 * readings as suppliers, so nothing is sampled until a measurable is observed; Sigar, Runtime and
 * the platform management beans supply the values. The GC rate readings keep the previous totals
 * in fields, so each observation returns the change since the one before. The offline flag travels
 * alongside the data for consumers of the serialized form.
 */
package net.nordarel.agent.measurements;

import com.google.common.annotations.VisibleForTesting;
import com.sun.management.UnixOperatingSystemMXBean;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.Map;
import java.util.TreeMap;

import net.nordarel.agent.measurements.measurable.Measurable;
import net.nordarel.agent.measurements.measurable.impl.BaseMeasurable;

import org.apache.log4j.Logger;
import org.hyperic.sigar.ProcFd;
import org.hyperic.sigar.Sigar;
import org.hyperic.sigar.SigarException;

/**
 * Keeps Measurable data, used by the status sender
 */
public class Measurements {
    private static final Logger log = Logger.getLogger(new Throwable().getStackTrace()[0].getClassName());
    private final String uuid;
    private final transient Sigar sigar;
    /**
     * TreeMap keeps names sorted, so the JSON fields come out alphabetically; adding a name twice
     * replaces the earlier entry.
     */
    private final Map<String, Measurable> data = new TreeMap<>();
    private long pid; // process id
    private long startTime;
    /**
     * Totals seen at the previous GC observation; both start at zero, so the first reading covers
     * everything since the JVM started.
     */
    private long lastTotalGarbageCollections;
    private long lastGarbageCollectionTime;
    private boolean offline = false;


    /**
     * Builds an instance with no measurables, an empty uuid and no Sigar handle.
     */
    @VisibleForTesting
    public Measurements() {
        uuid = "";
        sigar = null;
    }

    /**
     * class constructor
     *
     * @param uuid uuid
     */
    public Measurements(String uuid) {
        this.uuid = uuid;
        sigar = new Sigar();
        // pid and startTime are read once here, and their suppliers return these fixed values.
        pid = sigar.getPid();
        startTime = System.currentTimeMillis();
        add(new BaseMeasurable<>("hostName", "host", this::getHostName));
        add(new BaseMeasurable<>("pid", "Process", () -> pid));
        add(new BaseMeasurable<>("startTime", "Process", () -> startTime));
        // Elapsed milliseconds divided by 1000.0 gives seconds, so 90500 ms reports 90.5.
        add(new BaseMeasurable<>("processUptime", "Process", () -> (System.currentTimeMillis() - startTime) / 1000.0));
        add(new BaseMeasurable<>("systemUptime", "OS", this::getUpTime));
        add(new BaseMeasurable<>("openFdCount", "OS", this::getNumOpenFd));
        add(new BaseMeasurable<>("localTimeMs", "OS", System::currentTimeMillis));

        add(new BaseMeasurable<>("jvmMemMax", "JVM", () -> Runtime.getRuntime().maxMemory()));
        add(new BaseMeasurable<>("jvmMemTotal", "JVM", () -> Runtime.getRuntime().totalMemory()));
        add(new BaseMeasurable<>("jvmMemFree", "JVM", () -> Runtime.getRuntime().freeMemory()));
        add(new BaseMeasurable<>("jvmMemUsed", "JVM", () -> (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())));
        add(new BaseMeasurable<>("GCCountRate", "JVM", this::getGCCollectionCount));
        add(new BaseMeasurable<>("GCTimeRate", "JVM", this::getGCCollectionTimeMs));

        add(new BaseMeasurable<>("cpuUsage", "OS", this::getCpuUsage));

    }

    /**
     * Adds Measurable item
     *
     * @param measurable Descendant of Measurable interface
     */
    public void add(Measurable measurable) {
        data.put(measurable.name(), measurable);
    }

    /**
     * returns data
     *
     * @return Map of measurable elements
     */
    public Map<String, Measurable> getData() {
        return data;
    }

    /**
     * Gets Uuid for this Measurable sub-set.
     *
     * @return uuid
     */
    public String getUuid() {
        return uuid;
    }

    /**
     * Sigar getter
     *
     * @return Sigar instance
     */
    public Sigar getSigar() {
        return sigar;
    }

    public boolean isOffline() {
        return offline;
    }

    public void setOffline(boolean offline) {
            this.offline = offline;
    }

    /**
     * Each Sigar-backed getter logs a SigarException and returns an empty string or zero, so a
     * Sigar error is not passed on to the caller observing the reading.
     */
    private String getHostName() {
        try {
            return sigar.getNetInfo().getHostName();
        } catch (SigarException e) {
            log.error(e);
        }
        return "";
    }

    private double getCpuUsage() {
        try {
            // Reports the first element of Sigar's load-average array, not a percentage.
            return sigar.getLoadAverage()[0];
        } catch (SigarException e) {
            log.error(e);
        }
        return 0;
    }

    private double getUpTime() {
        try {
            return sigar.getUptime().getUptime();
        } catch (SigarException e) {
            log.error(e);
        }
        return 0;
    }

    /**
     * Sums collection counts across all collectors, skipping negative counts, which mean the count
     * is unavailable. It returns the change since the previous call, so totals of 10 then 14 give
     * 4.0.
     */
    private double getGCCollectionCount() {
        long totalGarbageCollections = 0;
        for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
            long count = gc.getCollectionCount();
            if (count >= 0) {
                totalGarbageCollections += count;
            }
        }
        // Math.abs keeps the result non-negative even if the total were to drop.
        double gcCountDelta = Math.abs(totalGarbageCollections - lastTotalGarbageCollections);
        lastTotalGarbageCollections = totalGarbageCollections;
        return gcCountDelta;
    }

    /**
     * Uses the same delta scheme as the count, converted to seconds, so totals of 1500 ms then
     * 2300 ms give 0.8.
     */
    private double getGCCollectionTimeMs() {
        long garbageCollectionTimeMs = 0;
        for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
            long time = gc.getCollectionTime();
            if (time >= 0) {
                garbageCollectionTimeMs += time;
            }
        }
        // Return GC time since last observed in seconds
        double gcDeltaSec = Math.abs(garbageCollectionTimeMs - lastGarbageCollectionTime) / 1000.0;
        lastGarbageCollectionTime = garbageCollectionTimeMs;

        return gcDeltaSec;
    }

    /**
     * Retrieves the number of open file handles.
     *
     * @return number of open files, or 0 if it can't be determined
     */
    private long getNumOpenFd() {
        try {
            // Asks Sigar for this process's descriptor count. On failure it falls back to the
            // JVM's Unix bean, and it returns 0 on non-Unix platforms or on any further error.
            ProcFd procFd = sigar.getProcFd(pid);
            return procFd.getTotal();
        } catch (SigarException e) {
            //Sigar is broken so call the OS method
            try {
                OperatingSystemMXBean osStats = ManagementFactory.getOperatingSystemMXBean();
                if (!(osStats instanceof UnixOperatingSystemMXBean)) {
                    return 0L;
                }
                return ((UnixOperatingSystemMXBean) osStats).getOpenFileDescriptorCount();
            } catch (Throwable e1) {
                return 0L;
            }
        }
    }
}
