/*
 * Runs fping for each polling cycle. Addresses gathered through addDevice are split at start into
 * batches of up to fpingMaxTargets, and one FPingRunner per batch runs on a cached thread pool. A
 * count-up/down latch is raised by the number of runners. Each runner's completion counts it down,
 * and the last one sends the end-of-cycle marker and passes the address count to the outer
 * callback. reconfigure must set monitor.fpingPath before start, or start only logs a warning.
 * reset and stop clear the runners and the latch.
 */
package net.nordarel.agent.fping;

import com.typesafe.config.Config;

import java.io.Serializable;
import java.util.Deque;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

import net.nordarel.agent.common.CountUpDownLatch;
import net.nordarel.agent.common.Utils;
import net.nordarel.agent.poller.PollingCycleContext;
import net.nordarel.agent.response_generator.SequentialResponseGenerator;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.log4j.Logger;

public class FPingMonitor extends SequentialResponseGenerator {

    private static final Logger log = Logger.getLogger(new Throwable().getStackTrace()[0]
                                                              .getClassName());

    /**
     * The skip-list set drops duplicate addresses and iterates in sorted order, so batches hold
     * neighbouring addresses in that order.
     */
    private final Set<String> addresses = new ConcurrentSkipListSet<>();
    private final Deque<FPingRunner> controllers = new ConcurrentLinkedDeque<>();
    private final ExecutorService executor;
    private String fpingPath = "";
    private String fpingArgsStr = "";
    /**
     * With the default of 1, each address gets its own runner unless reconfigure sets a larger
     * value.
     */
    private int fpingMaxTargets = 1;
    /**
     * Counts runners that have not yet called back; running() reports this count.
     */
    private final CountUpDownLatch latch = new CountUpDownLatch();
    private final Function<Integer, Void> callback;

    public FPingMonitor(KafkaProducer<Long, Serializable> responseKafkaProducer,
                        Function<Integer, Void> callback) {
        super("fping", responseKafkaProducer);
        this.callback = callback;
        executor = Executors.newCachedThreadPool();
    }

    @Override
    public void reset() {
        super.reset();
        // Runners are stopped only when some exist. The address set is then emptied, so the next
        // cycle needs fresh addDevice calls.
        if (!controllers.isEmpty()) {
            stop();
        }
        addresses.clear();
        latch.reset();
    }

    public void addDevice(String address) {
        addresses.add(address);
    }

    public void setFpingArgsStr(String fpingArgsStr) {
        this.fpingArgsStr = fpingArgsStr;
    }

    public void start(PollingCycleContext context) {
        // This return comes before the start marker, so neither marker is sent and the outer
        // callback is never invoked for this cycle.
        if(fpingPath.isEmpty()) {
            log.warn("fping command is empty, fping monitoring is disabled");
            return;
        }
        sendStartOfCycleMarker(context);
        FPingRunner controller = null;
        for (String addr : addresses) {
            // A new runner starts whenever the current one is full. For example, five addresses
            // with fpingMaxTargets 2 give runners of 2, 2 and 1 addresses, and the latch rises by
            // 3.
            if (controller == null ||
                    controller.getNumAddresses() >= fpingMaxTargets) {
                controller = new FPingRunner(fpingPath, fpingArgsStr,
                          context, responseKafkaProducer, (numDevices) -> callback(context, numDevices));
                controllers.add(controller);
            }
            controller.addDevice(addr);
        }

        // The latch is raised by the number of runners before any is submitted, so the count
        // cannot reach zero early.
        latch.add(controllers.size());
        for (FPingRunner runner : controllers) {
            executor.submit(runner::execute);
        }
        if(Utils.isEmulator()) {
            log.info(Utils.commonLog(context, "FPING", "started fping monitors: emulation" +
                    ", addresses=" + addresses.size()));
        } else {
            log.info(Utils.commonLog(context, "FPING", "started fping monitors: " +
                    " processes=" + controllers.size() +
                    ", addresses=" + addresses.size() +
                    ", path=" + fpingPath +
                    ", args='" + fpingArgsStr + '\'' +
                    ", targets per process=" + fpingMaxTargets
            ));
        }
    }

    public void stop() {
        // Runners are told to stop only while the latch shows some still outstanding. The list and
        // latch are cleared either way.
        final long countAlive = running();
        if(countAlive > 0) {
            for(FPingRunner controller : controllers) {
                controller.stop();
            }
        }
        controllers.clear();
        latch.reset();
    }

    public long running() {
        return latch.getCount();
    }

    public void shutdown() {
        stop();
        // After shutdownNow the executor rejects new tasks, so start cannot run runners again on
        // this instance.
        executor.shutdownNow();
    }

    private synchronized Void callback(PollingCycleContext context, int numDevices) {
        latch.countDown();
        // Only the last finishing runner sends the end-of-cycle marker and invokes the outer
        // callback with the address count; runners call back one at a time, so only one of them
        // sees zero.
        if(latch.getCount() == 0) {
            // The count is the size of the address set when the last runner finishes, not the
            // number of devices a runner reported.
            int addrCount = addresses.size();
            log.info(Utils.commonLog(context,"FPING", "all fping monitors finished; addresses=" + addrCount));
            sendEndOfCycleMarker(context);
            callback.apply(addrCount);
        }
        return null;
    }

    /**
     * Missing keys keep their previous values. Changes take effect at the next start, where
     * batching happens.
     */
    public void reconfigure(Config config) {
        if(config.hasPath("monitor.fpingPath")) {
            fpingPath = config.getString("monitor.fpingPath");
        }
        if(config.hasPath("monitor.fpingMaxTargets")) {
            fpingMaxTargets = config.getInt("monitor.fpingMaxTargets");
        }
    }

    public boolean isEnabled() {
        // Monitoring counts as enabled only when a command path is configured and at least one
        // address has been added.
        return !fpingPath.isEmpty() && !addresses.isEmpty();
    }
}
