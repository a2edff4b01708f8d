/*
 * Polls one device once per cycle. prepareForCycle stores the cycle's request and marks the poller
 * ready. start then resolves the polling configuration, builds an SNMP collector, queues the
 * request's blocks in sorted order and runs a pool of sender threads that drain the queue,
 * sleeping until each block's offset in the cycle. A CountUpDownLatch charged with one count per
 * block lets start wait, until shortly before the cycle ends, for the queries' outcomes; it then
 * sends a summary and an end marker, having sent a start marker before polling. In emulator mode
 * generated values go straight to Kafka instead of SNMP queries.
 */
package net.nordarel.agent.poller;

import java.io.Serializable;
import java.util.Collections;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.BiFunction;

import net.nordarel.agent.common.CountUpDownLatch;
import net.nordarel.agent.common.Utils;
import net.nordarel.agent.emulator.MonitoringDataEmulator;
import net.nordarel.agent.kafka.KafkaProducerFactory;
import net.nordarel.agent.poller.requests.BulkRequest;
import net.nordarel.agent.poller.requests.ReqBlock;
import net.nordarel.agent.polling_config.PollingConfigError;
import net.nordarel.agent.polling_config.PollingConfiguration;
import net.nordarel.agent.polling_config.PollingConfigurationManager;
import net.nordarel.agent.response_generator.SequentialResponseGenerator;
import net.nordarel.agent.snmp.MonitorSnmpQueryCallback;
import net.nordarel.agent.snmp.collector.SnmpCollector;
import net.nordarel.agent.snmp.query.GetQuery;
import net.nordarel.agent.snmp.query_manager.SnmpQueryManager;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.log4j.Logger;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

public class DevicePoller extends SequentialResponseGenerator {
    private static final Logger log = Logger.getLogger(new Throwable().getStackTrace()[0].getClassName());
    private static final Logger detailedLog = Logger.getLogger("detailed");

    private final int devId;
    private final SnmpQueryManager snmp;
    private final PollingConfigurationManager pollingConfMgr;
    private final int parallelism;
    /**
     * Work queue shared by all sender threads and refilled at each start.
     */
    private final BlockingDeque<ReqBlock> queue = new LinkedBlockingDeque<>();
    /**
     * Set by shutdown and prepareForCycle and cleared by start; sender loops check it before
     * taking each block.
     */
    private final AtomicBoolean stop = new AtomicBoolean(false);
    /**
     * True from prepareForCycle until the next start.
     */
    private final AtomicBoolean ready = new AtomicBoolean(false);

    /**
     * Counts only blocks that went out as SNMP queries, not skipped or emulated ones; reported in
     * the device summary.
     */
    private final LongAdder queriesSent = new LongAdder();

    private int latestCycleNumber;
    private BulkRequest request;
    private SnmpCollector collector;
    private PollingConfiguration pollingConfiguration;
    private final MonitorSnmpQueryCallback callback;
    private final BiFunction<Integer, String, Void> completionCallback;

    /**
     * Holds one count per queued block; emulator senders and failed sends count it down here, and
     * it is also handed to the query callback.
     */
    private final CountUpDownLatch latch = new CountUpDownLatch();

    DevicePoller(SnmpQueryManager snmp, int devId, String address, PollingConfigurationManager pollingConfMgr,
                 KafkaProducer<Long, Serializable> responseKafkaProducer, BiFunction<Integer, String, Void> completionCallback) {
        super(address, responseKafkaProducer);
        this.snmp = snmp;
        this.devId = devId;
        this.pollingConfMgr = pollingConfMgr;
        // Fixed at construction from the processor count; see getParallelism.
        this.parallelism = getParallelism();
        this.completionCallback = completionCallback;

        this.callback = new MonitorSnmpQueryCallback(address, pollingConfiguration, this.responseKafkaProducer, latch);

        detailedLog.info(Utils.logPrefix(this, "Created device poller with parallelism=" + this.parallelism));
    }

    public int getLatestCycleNumber() {
        return latestCycleNumber;
    }

    public boolean isReady() {
        return ready.get();
    }

    public void shutdown() {
        log.warn(Utils.logPrefix(this, "shutting down device poller"));
        stop();
    }

    private void stop() {
        stop.set(true);
    }

    /**
     * Must run before each start: it stores the request and resets the latch, the query counter
     * and the inherited response state. Setting stop first makes any sender still looping from an
     * earlier cycle exit.
     */
    public void prepareForCycle(BulkRequest request) {
        this.request = request;
        stop();
        latch.reset();
        queriesSent.reset();
        super.reset();
        ready.set(true);
    }

    /**
     * Runs the whole cycle on the calling thread and returns only after the latch wait and the
     * summary and end markers.
     */
    public void start(PollingCycleContext context) {
        latestCycleNumber = context.getCycleNumber();
        // ready again only when prepared for another cycle
        ready.set(false);

        if (callback != null) {
            callback.beginCycle(context);
        }
        // Cleared only here, so senders of this cycle can run after prepareForCycle set it.
        stop.set(false);

        int numQueries = request.getRequests().size();
        detailedLog.info(Utils.commonLog(context, "POLLING", address + " : begin polling cycle, " + numQueries + " queries"));

        try {
            // An unknown credentials name does not abort the cycle; polling goes on with the
            // no-polling configuration.
            pollingConfiguration = pollingConfMgr.getByName(request.getAccessCredentialsName());
        } catch (PollingConfigError e) {
            log.error("", e);
            detailedLog.error("", e);
            pollingConfiguration = PollingConfigurationManager.makeNoPollingConfig();
        }

        collector = new SnmpCollector(snmp, address, pollingConfiguration);
        collector.setRetries(request.getRetries());
        collector.setTimeout(request.getTimeoutMs());

        // Applied to the query manager passed in, not to this device's collector.
        snmp.setMaxRepetitions(request.getMaxRepetitions());

        // One count per block, matching the items queued below.
        latch.add(numQueries);
        queue.clear();
        // Sorts the request's own list in place by ReqBlock's natural order, so senders take
        // blocks in that order.
        Collections.sort(request.getRequests());
        queue.addAll(request.getRequests());

        // The start marker goes out before any query of this cycle.
        sendStartOfCycleMarker(context);

        detailedLog.info(Utils.commonLog(context, "POLLING", address + " : starting pollers for " + numQueries + " queries"));

        sendAll(context);

        // calculate free time in this cycle
        long freeTimeMs = context.getCycleStartTimeMsLocal() + request.getPollingIntervalMs() - System.currentTimeMillis();

        sendDeviceSummary(context, freeTimeMs);
        sendEndOfCycleMarker(context);

        // Signals the owner only after the end marker; its return value is ignored.
        completionCallback.apply(devId, address);
    }


    /**
     * Summary counters come from the query callback, except numQueries, which counts the queries
     * this poller actually sent in the cycle.
     */
    private void sendDeviceSummary(PollingCycleContext context, long freeTimeMs) {
        AgentResponse resp = AgentResponse.makeDeviceSummaryResponse(context.getUuid());
        resp.setCycleNumber(context.getCycleNumber());
        resp.setCycleTimestamp(context.getCycleTimestamp());
        resp.setAddress(address);

        resp.setNumQueries(queriesSent.intValue());
        resp.setLastContactTimeMs(callback.getLastContactTimeMs());
        resp.setLastSnmpRttMs(callback.getLastSnmpRttMs());
        resp.setResponseCounter(callback.getResponseCounter());
        resp.setTimeoutCounter(callback.getTimeoutCounter());
        resp.setFreeTimeMs(freeTimeMs);

        sendAgentResponse(resp, context);
    }

    private void sendAll(PollingCycleContext context) {
        int ncpu = getParallelism();

        // getParallelism and the parallelism field compute the value the same way, so there is one
        // thread per sender task.
        ExecutorService executor = Executors.newFixedThreadPool(ncpu);

        for (int i = 0; i < parallelism; i++) {
            executor.submit(() -> {
                if (Utils.isEmulator()) {
                    senderEmulator(context);
                } else {
                    sender(context);
                }
            });
        }

        // Accepts no new tasks but does not wait for running ones; the latch below does the
        // waiting.
        executor.shutdown();

        long endOfCycleTimeMs = context.getCycleStartTimeMsLocal() + context.getPollingIntervalMs();

        try {
            // With a cycle start of 0, an interval of 60,000 ms and a current time of 50,000 ms,
            // the wait is 9,000 ms, which leaves the last second for the markers. Once that second
            // has begun, the wait drops to 1 ms.
            long timeToWait = endOfCycleTimeMs - System.currentTimeMillis() - 1000;  // wait for all the responses to be received and processed
            if (timeToWait < 0) {
                timeToWait = 1;
            }

            detailedLog.info(Utils.commonLog(context, "POLLING", address + " : Waiting for the last responses to come back; pending queries=" + latch.getCount() + "; wait time " + timeToWait + " ms"));
            // False when time ran out with counts left; the cycle still goes on and reports what
            // arrived.
            boolean res = latch.await(timeToWait);
            if (res) {
                detailedLog.info(Utils.commonLog(context, "POLLING", address + " : All responses collected: " + callback.getResponseCounter()));
            } else {
                String msg = address + " : timeout waiting for the latch, latch=" + latch.getCount();
                log.warn(Utils.commonLog(context, "POLLING", msg));
                detailedLog.warn(Utils.commonLog(context, "POLLING", msg));
            }
        } catch (InterruptedException e) {
            // Restores the flag; start still sends the summary and the markers afterwards.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Half the processors, at least 1 and at most 12: 1 CPU gives 1, 8 give 4 and 32 give 12.
     */
    private int getParallelism() {
        int ncpu = Runtime.getRuntime().availableProcessors();
        ncpu /= 2;
        if (ncpu == 0) ncpu = 1;
        if (ncpu > 12) ncpu = 12;

        return ncpu;
    }

    /**
     * Each pool thread runs this loop. poll does not block, so a thread ends as soon as the queue
     * is empty or stop is set.
     */
    private void sender(PollingCycleContext context) {
        while (!stop.get()) {
            try {
                ReqBlock unit = queue.poll();
                if (unit != null) {
                    long offset = unit.getTimeOffsetNs();
                    // The block is due at the cycle's timestamp (ms) plus its offset (ns), so
                    // this is the wait in ms; delays of 10 ms or less are sent at once.
                    long deltaMs = context.getCycleTimestamp() + offset / 1_000_000 - System.currentTimeMillis();
                    if (deltaMs > 10) {
                        Thread.sleep(deltaMs);
                    }
                    sendBatchQuery(context, unit);
                } else {
                    break;
                }
            } catch (InterruptedException e) {
                // An interrupt ends only this thread's loop; the remaining blocks stay in the
                // queue for the other senders.
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    /**
     * Emulator counterpart of sender without any timing. Each block releases its own latch count,
     * even when generation failed, because emulateBatchQuery catches its own errors.
     */
    private void senderEmulator(PollingCycleContext context) {
        while (!stop.get()) {
            try {
                ReqBlock unit = queue.poll();
                if (unit != null) {
                    emulateBatchQuery(context, unit);
                    latch.countDown();
                } else {
                    break;
                }
            } catch (Exception e) {
                log.error("", e);
                continue;
            }
        }
        detailedLog.info(Utils.commonLog(context, "EMULATOR", address + " : All responses generated"));
    }

    private void emulateBatchQuery(PollingCycleContext context, ReqBlock block) {
        try {
            AgentResponse resp = AgentResponse.makePollingDataResponse(context.getUuid());
            resp.setCycleNumber(context.getCycleNumber());
            resp.setCycleTimestamp(context.getCycleTimestamp());
            resp.setAddress(address);

            // Empty handles are skipped; each value comes from the emulator for that handle and
            // the cycle timestamp.
            for (String handle: block.getHandles()) {
                if (!handle.isEmpty()) {
                    Variable value = MonitoringDataEmulator.getInstance().getValue(handle, context.getCycleTimestamp());
                    resp.put(handle, value);
                }
            }

            resp.setLastSnmpRttMs(1.0);
            // Counts every handle of the block, empty ones included.
            resp.setResponseCounter(block.getHandles().size());
            resp.setTimeoutCounter(0);
            resp.setLastContactTimeMs(0);


            responseKafkaProducer.send(resp.makeRecord(context), KafkaProducerFactory::onCompletion);
        } catch (Exception e) {
            log.error("", e);
            detailedLog.error("Unknown exception: ", e);
        } finally {
            // Counted even when building or sending the record threw.
            context.incrResponseMessagesSent();
        }
    }

    private void sendBatchQuery(PollingCycleContext context, ReqBlock block) {
        try {
            GetQuery get = new GetQuery();

            // Empty handles and OIDs that fail isValid are left out of the query.
            for (String handle: block.getHandles()) {
                if (!handle.isEmpty()) {
                    OID oid = new OID(handle);
                    if (oid.isValid()) {
                        get.addOid(oid);
                    }
                }
            }

            // A block with no usable OID sends nothing and is reported to the callback as skipped
            // instead.
            if (!get.isEmpty()) {
                queriesSent.add(1);
                context.incrQueriesSent();
                collector.submit(get, callback);
            } else {
                callback.skipQuery();
            }
        } catch (Exception e) {
            log.error("", e);
            detailedLog.error("Unknown exception: ", e);
            // No response will come for this block, so its latch slot is released here.
            latch.countDown();
        }
    }
}
