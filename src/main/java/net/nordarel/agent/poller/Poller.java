/*
 * Runs one polling cycle for each heartbeat that carries a new cycle number. Such a heartbeat
 * reloads config, resets per-cycle state and, unless its timestamp is more than 10 seconds old,
 * submits cycle() to the cached pool. A cycle scans the bulk request table and keeps requests no
 * older than the "updated_at" marker. It then starts fping for icmp/fping requests and a
 * DevicePoller per device key for snmp/get requests, and waits on a count-up/down latch that their
 * completion callbacks count down. A one-minute sweeper destroys device pollers idle for more than
 * five cycles, and a "find_agent" remote command reports whether an address is in the request
 * table.
 */
package net.nordarel.agent.poller;

import com.google.common.collect.Sets;
import com.typesafe.config.Config;

import heartbeat.HeartBeat;

import inet.ipaddr.IPAddress;
import inet.ipaddr.IPAddressString;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.LongAdder;

import net.nordarel.agent.commands.AgentCommand;
import net.nordarel.agent.commands.AgentCommandResponse;
import net.nordarel.agent.commands.BaseAgentResponse;
import net.nordarel.agent.commands.RemoteCommandExecutor;
import net.nordarel.agent.common.CountUpDownLatch;
import net.nordarel.agent.common.Utils;
import net.nordarel.agent.config.ConfigManager;
import net.nordarel.agent.emulator.MonitoringDataEmulator;
import net.nordarel.agent.fping.FPingMonitor;
import net.nordarel.agent.kafka.KafkaProducerFactory;
import net.nordarel.agent.kafka.TopicListener;
import net.nordarel.agent.measurements.Measurements;
import net.nordarel.agent.measurements.measurable.impl.BaseMeasurable;
import net.nordarel.agent.poller.request_table.BulkRequestsTable;
import net.nordarel.agent.poller.request_table.impl.BulkRequestsInMemoryTable;
import net.nordarel.agent.poller.requests.BulkRequest;
import net.nordarel.agent.poller.requests.ReqBlock;
import net.nordarel.agent.polling_config.PollingConfigurationManager;
import net.nordarel.agent.snmp.query_manager.SnmpQueryManager;
import net.nordarel.agent.watchdog.KafkaProducersMonitor;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class Poller {
    /**
     * The logger is named after this class, whose name is read from the stack trace of a Throwable
     * created during static initialisation.
     */
    private static final Logger log = Logger.getLogger(new Throwable().getStackTrace()[0].getClassName());

    private final SnmpQueryManager snmp;
    private final String uuid;
    private final String areaName; // hierarchy along with polling agent is located
    private final String region;   // like US-West or EU-East
    private final ExecutorService executor;
    private final ScheduledExecutorService sweeperExecutor;
    /**
     * Keyed by makeKey ("devId/address"). Entries outlive cycles until the sweeper or shutdown
     * removes them. A concurrent skip-list map lets the sweeper thread iterate and remove while
     * cycle threads read and add.
     */
    private final Map<String, DevicePoller> pollers = new ConcurrentSkipListMap<>();
    private final KafkaProducer<Long, Serializable> responseKafkaProducer;
    private final PollingConfigurationManager pollingConfigurationManager;
    /**
     * Counts snmp/get requests that got a device poller this cycle; reset both in reset() and at
     * the start of launch().
     */
    private final LongAdder  activePollersCounter = new LongAdder();
    private final FPingMonitor fPingMonitor;
    private final AtomicBoolean stop = new AtomicBoolean(false);
    /**
     * Last accepted heartbeat cycle number: heartbeat() uses it to drop repeats and the sweeper
     * uses it to judge staleness. Written on the listener thread, read by the sweeper and gauges.
     */
    private int cycleNumber;
    /**
     * Addresses of requests that passed validation this cycle, cleared by reset(); its size backs
     * the numDevices gauge.
     */
    private final Set<String> addresses  = Sets.newTreeSet();

    private int numPollingVars;
    private double freeTimeSec;

    /**
     * Shared by all cycles: counted up once per snmp/get request and once for fping when enabled,
     * counted down by the two completion callbacks; waitForCompletion() waits for zero.
     */
    private final CountUpDownLatch latch = new CountUpDownLatch();
    private final BulkRequestsTable brtable;

    /**
     * Copied from the last request with a valid address; while no such request has been seen it
     * stays 0 and launch() substitutes 10 ms.
     */
    private int pollingIntervalMs = 0;

    public Poller(String uuid,
                  String area,
                  String region,
                  SnmpQueryManager snmp,
                  KafkaProducer<Long, Serializable> responseKafkaProducer,
                  PollingConfigurationManager pollingConfigurationManager,
                  Measurements measurements) {
        this.uuid = uuid;
        this.areaName = area;
        this.region = region;
        this.snmp = snmp;
        this.pollingConfigurationManager = pollingConfigurationManager;
        this.responseKafkaProducer = responseKafkaProducer;
        executor = Executors.newCachedThreadPool();

        this.sweeperExecutor = Executors.newScheduledThreadPool(1);
        // Runs on its own single thread every minute, first after one minute, independently of the
        // heartbeat-driven cycles.
        this.sweeperExecutor.scheduleAtFixedRate(this::sweeper, 1, 1, TimeUnit.MINUTES);
        KafkaProducersMonitor.getInstance().registerProducer("poller-response-producer", responseKafkaProducer);
        fPingMonitor = new FPingMonitor(responseKafkaProducer, this::fpingMonitorCallback);

        // Each gauge reads its field through a lambda when measured, so it reports whatever the
        // latest cycle wrote.
        measurements.add(new BaseMeasurable<>("cycleNumber","NetSpyGlass", () -> cycleNumber));
        measurements.add(new BaseMeasurable<>("numDevices","NetSpyGlass", addresses::size));
        measurements.add(new BaseMeasurable<>("numVars", "NetSpyGlass", () -> numPollingVars));
        measurements.add(new BaseMeasurable<>("freeTime", "NetSpyGlass", () -> freeTimeSec));

        brtable = new BulkRequestsInMemoryTable(uuid, area, region);
        TopicListener topicListener = TopicListener.getInstance();
        // From here on, each heartbeat record consumed by the topic listener drives heartbeat().
        topicListener.setHeartBeatListener(this::heartbeat);
    }

    // read persisted config objects
    public void start() {
        brtable.init();

        // find_agent is registered only when a RemoteCommandExecutor instance exists; otherwise
        // that command is not served by this agent.
        RemoteCommandExecutor remoteCommandExecutor = RemoteCommandExecutor.getInstance();
        if (remoteCommandExecutor != null)
            remoteCommandExecutor.register("find_agent", this::findAgent);
    }

    public void shutdown() {
        this.stop.set(true);
        fPingMonitor.shutdown();
        // Device pollers are shut down and removed under the map's monitor, then the sweeper and
        // cycle pools are interrupted.
        synchronized (pollers) {
            pollers.values().forEach(DevicePoller::shutdown);
            pollers.clear();
        }
        this.sweeperExecutor.shutdownNow();
        executor.shutdownNow();
        // The producer is closed last, once the cycle and its device pollers have ended, so none
        // of them sends on a closed producer.
        try {
            // Waits at most 5 seconds for running cycles; the producer is closed whether or not
            // they finished.
            executor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        responseKafkaProducer.close();
    }

    /**
     * Called on the topic listener thread. The value is cast to HeartBeat, and a repeated cycle
     * number returns early so a redelivered heartbeat cannot start a second cycle.
     */
    private void heartbeat(ConsumerRecord<String, Serializable> record) {
        HeartBeat hb = (HeartBeat) record.value();

        if (cycleNumber == hb.getCycleNumber())
            return;

        cycleNumber = hb.getCycleNumber();
        long cycleTimeStamp = hb.getCycleTimeStamp();
        log.info(Utils.commonLog(cycleNumber, cycleTimeStamp, "HEARTBEAT", "-------------------- "));

        // form the context for this cycle
        PollingCycleContext context = new PollingCycleContext(areaName, uuid, region);
        // A fresh context per heartbeat keeps each cycle's counters and timing apart from a
        // previous cycle that may still be waiting.
        context.reset(cycleNumber, cycleTimeStamp);

        Config config = ConfigManager.load();
        pollingConfigurationManager.readFromConfig(config);

        // reset counters and prepare
        reset();

        // The age check comes after reset(), so a late heartbeat still clears addresses,
        // reconfigures fping and advances cycleNumber but starts no cycle. Example: a timestamp 12
        // s behind the local clock is skipped, one 8 s behind runs.
        if (cycleTimeStamp < System.currentTimeMillis() - 10000)
            // this is too old, skip processing
            return;

        // immediately start execution thread
        executor.submit(() -> {
            cycle(context);
        });
    }


    @NotNull
    private AgentCommandResponse findAgent (AgentCommand q) {
        String address = q.getAddress();
        if (address == null || address.isEmpty()) {
            AgentCommandResponse resp = BaseAgentResponse.emptyResponse(uuid, q.getId());
            resp.setStatus(BaseAgentResponse.STATUS.ERROR);
            resp.setError("This agent does not monitor target '" + address + "'");
            resp.setStatus(BaseAgentResponse.STATUS.WARNING);
            return resp;
        }

        Optional<BulkRequest> res = brtable.stream().filter(request -> {
            String ra = request.getAddress();
            return ra != null && ra.equals(address);
        }).findFirst();
        if (res.isPresent()) {
            AgentCommandResponse resp = new AgentCommandResponse(uuid, q.getId());
            resp.setAgent(Utils.getMyName());
            resp.setAgentAddress(Utils.getHostAddress());
            resp.setRegion(region);
            resp.setExitStatus(0);
            resp.setStatus(BaseAgentResponse.STATUS.OK);
            return resp;
        }

        AgentCommandResponse resp = BaseAgentResponse.emptyResponse(uuid, q.getId());
        resp.setStatus(BaseAgentResponse.STATUS.ERROR);
        resp.setError("This agent does not monitor target '" + address + "'");
        resp.setStatus(BaseAgentResponse.STATUS.WARNING);
        return resp;
    }

    private boolean validate(IPAddress address) {
        if (address == null) return false;
        if (address.isZero()) return false;
        if (address.isLoopback()) return false;
        if (address.isMulticast()) return false;
        return true;
    }

    private void cycle(PollingCycleContext context) {
        log.info(Utils.commonLog(context, "BEGIN", (Utils.isEmulator() ? "emulator" : "requests") + " region=" + region));

        final long localStartOfCycle = System.currentTimeMillis();

        // The shared latch is reset before launch() counts it up, so leftover counts from a
        // timed-out previous cycle do not carry into this wait.
        latch.reset();

        // Synchronize device pollers list according to the latest bulk poll request time stamp
        final long updatedAt = findUpdatedAt();

        launch(context, localStartOfCycle, updatedAt);

        // Wait for responses from SNMP manager
        waitForCompletion(context);

        deleteStaleAndInvalid(context);
    }

    private void launch(PollingCycleContext context, long localStartOfCycle, long updatedAt) {
        // A LongAdder lets the forEach lambda accumulate the OID total, since a lambda cannot
        // assign a local long.
        LongAdder oidCount = new LongAdder();

        activePollersCounter.reset();
        brtable.stream().forEach(request -> oidCount.add(processBulkRequest(context, request, updatedAt)));

        numPollingVars = oidCount.intValue();
        // For example, three snmp/get requests with fping enabled give a projection of 4.
        int expectedNumberOfEocMessages = activePollersCounter.intValue(); // This cannot be reliable at all

        if (fPingMonitor.isEnabled()) {
            expectedNumberOfEocMessages += 1; // expected one more eoc from the fping monitor
        }

        context.setProjectedNumberOfEocMessages(expectedNumberOfEocMessages);

        log.info(Utils.commonLog(context, "PVARS", "  updatedAt=" + updatedAt
                + ", bulk_requests=" + context.getUpToDateRequestsCount().intValue()
                + ", projected eoc=" + expectedNumberOfEocMessages));

        // now start all the pollers
        if (fPingMonitor.isEnabled()) {
            // This count is matched by fpingMonitorCallback when the fping monitor finishes.
            latch.countUp();
            context.getExpectedNumberOfCallbackCall().add(1);
            executor.submit(() -> fPingMonitor.start(context));
        }

        for (DevicePoller poller : pollers.values()) {
            // The map also holds pollers from earlier cycles; isReady decides which are started.
            if (poller.isReady()) {
                executor.submit(() -> poller.start(context));
            }
        }

        // With no valid request seen, the 10 ms fallback makes the cycle end 10 ms after its
        // start, so waitForCompletion() waits only 1 ms.
        if (pollingIntervalMs == 0) pollingIntervalMs = 10;

        context.setPollingIntervalMs(pollingIntervalMs);
        // The end time is based on the local start, not the heartbeat timestamp. Example: start T
        // and interval 60000 give end T+60000.
        context.setCycleEndTimeMs(localStartOfCycle + pollingIntervalMs);
    }

    private long processBulkRequest(PollingCycleContext context, BulkRequest request, long updatedAt) {
        // Drops requests older than the marker, e.g. updatedAt 999 against marker 1000, and
        // requests whose type/command pair is unsupported; the marker itself passes with an equal
        // timestamp.
        if (request.getUpdatedAt() < updatedAt || !validateRequest(request))
            return 0L;

        // Both the context interval and the up-to-date count are updated before the address check,
        // so requests with rejected addresses are still counted.
        context.setPollingIntervalMs(request.getPollingIntervalMs());
        context.getUpToDateRequestsCount().increment();

        String address = request.getAddress();
        IPAddressString ias = new IPAddressString(address);

        if (Utils.getDebugLevel() > 0) {
            log.info("BulkRequest: type=" + request.getType()
                    + ", command=" + request.getCommand()
                    + ", parameters=" + request.getParameters()
                    + ", devId=" + request.getDevId()
                    + ", address=" + request.getAddress()
                    + ", " + request.getRequests().size() + " blocks");
        }

        if (!validate(ias.getHostAddress()))
            return 0L;

        addresses.add(address);
        pollingIntervalMs = request.getPollingIntervalMs();
        // Total handles over all blocks, e.g. blocks holding 3 and 5 handles give 8.
        long numHandles = request.getRequests().stream().map(ReqBlock::getHandles).map(List::size)
                .mapToLong(Integer::longValue).sum();
        long oidCount = 0;
        switch (request.getType().toLowerCase()) {
            // The marker request is validated and recorded in addresses, but contributes no OIDs
            // and starts nothing.
            case "updated_at":
                break;
            case "icmp":
                if (request.getCommand().equalsIgnoreCase("fping")) {
                    oidCount = numHandles;
                    // Arguments are overwritten by each icmp request, so the last one processed
                    // sets them for all devices.
                    fPingMonitor.setFpingArgsStr(request.getParameters());
                    fPingMonitor.addDevice(address);
                }
                break;
            case "snmp":
                if (request.getCommand().equalsIgnoreCase("get")) {
                    // One latch count per snmp/get request, matched by
                    // devicePollingCompletionCallback when that device's poller completes.
                    latch.countUp();
                    oidCount = numHandles;
                    context.getExpectedNumberOfCallbackCall().add(1);
                    prepareDevicePoller(request);
                }
                break;
        }
        return oidCount;
    }


    private void prepareDevicePoller(BulkRequest request) {

        String address = request.getAddress();
        int devId = request.getDevId();

        String key = makeKey(devId, address);

        try {
            // An existing poller for the same devId and address is reused across cycles, so its
            // counters and readiness carry over.
            DevicePoller poller = pollers.computeIfAbsent(key, k ->
                    new DevicePoller(snmp, devId, address, pollingConfigurationManager,
                            responseKafkaProducer, this::devicePollingCompletionCallback));
            activePollersCounter.add(1);
            poller.prepareForCycle(request);
            MonitoringDataEmulator.getInstance().setPollingIntervalMs(request.getPollingIntervalMs());
        } catch (Exception e) {
            log.error("", e);
        }
    }


    /**
     * Takes the updatedAt of the first request of type "updated_at" or "updated_atz". Returns 0
     * when there is none, which lets every request pass the age filter.
     */
    private long findUpdatedAt() {
        Optional<Long> first = brtable.stream("updated_at", "updated_atz").map(BulkRequest::getUpdatedAt).findFirst();
        return first.orElse(0L);
    }

    private void waitForCompletion(PollingCycleContext context) {
        try {
            // The wait ends 2000 ms before the cycle end, with 1 ms when that point has passed.
            // Example: end T+60000 and now T+500 give 57500 ms.
            long timeToWait = context.getCycleEndTimeMs() - System.currentTimeMillis() - 2000;
            if (timeToWait < 0) timeToWait = 1;
            log.warn(Utils.commonLog(context, "POLLING",
                    "waiting for all device pollers to finish: " +
                            " time to wait=" + timeToWait + " ms" +
                            ", expect cb.calls=" + context.getExpectedNumberOfCallbackCall().intValue() +
                            ", current latch value=" + latch.getCount()));

            // On timeout this returns false and the cycle goes on; late callbacks still count down
            // the shared latch until the next cycle resets it.
            boolean res = this.latch.await(timeToWait);
            log.info(Utils.commonLog(context, "POLLING",
                    res ? "All responses collected" : "timeout, latch=" + latch.getCount()));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            log.info(Utils.commonLog(context, "POLLING", "wait interrupted"));
        } catch (Exception e) {
            log.error(Utils.commonLog(context, "POLLING", e.getMessage()));
            log.error("", e);
        }

        if (fPingMonitor.running() > 0) {
            fPingMonitor.stop();
        }

        // Negative when the cycle ran past its end time.
        this.freeTimeSec = ((double) (context.getCycleEndTimeMs() - System.currentTimeMillis())) / 1000;

        // Sums over every poller in the map, including those not started this cycle, plus the
        // fping monitor.
        long totalSoc = pollers.values().stream().mapToLong(poller -> poller.getSocCount().longValue()).sum();
        long totalEoc = pollers.values().stream().mapToLong(poller -> poller.getEocCount().longValue()).sum();
        totalSoc += fPingMonitor.getSocCount().longValue();
        totalEoc += fPingMonitor.getEocCount().longValue();

        final int totalResponseMessagesSentCount = context.getResponseMessagesSent();

        log.info(Utils.commonLog(context, "END CYCLE","pollers (active/total): "
                + activePollersCounter.intValue()
                + "/" + pollers.size()
                + ", snmp sent/rcvd="
                + context.getQueriesSent() + "/" + context.getResponsesReceived()
                + ", soc/eoc=" + totalSoc + "/" + totalEoc
                + ", agent resp. msg=" + totalResponseMessagesSentCount
                + ", free time=" + freeTimeSec + " sec"
        ));
    }

    private void deleteStaleAndInvalid(PollingCycleContext context) {

        if (!context.getStaleKeys().isEmpty()) {
        }

        if (!context.getInvalidKeys().isEmpty()) {
        }
    }

    /**
     * Sends one record with a null value per key, which on a compacted topic marks that key for
     * deletion.
     */
    private void clearRecords(KafkaProducer<String, BulkRequest> producer, String topic, Set<String> keys) {
        for (String key: keys) {
            ProducerRecord<String, BulkRequest> record = new ProducerRecord<>(topic, key, null);
            producer.send(record, KafkaProducerFactory::onCompletion);
        }
    }

    /**
     * Type and command are compared case-insensitively. Accepts "updated_at", icmp/fping and
     * snmp/get, and logs and rejects anything else.
     */
    private boolean validateRequest(BulkRequest request) {
        switch (request.getType().toLowerCase()) {
            case "updated_at":
                return true;

            case "icmp":
                if (request.getCommand().equalsIgnoreCase("fping"))
                    return true;
                log.error("Unsupported bulk request command: type=" + request.getType()
                        + ", command=" + request.getCommand());
                return false;

            case "snmp":
                if (request.getCommand().equalsIgnoreCase("get"))
                    return true;
                log.error("Unsupported bulk request command: type=" + request.getType()
                        + ", command=" + request.getCommand());
                return false;

            default:
                log.error("Unsupported bulk request type '" + request.getType() + "'");
                return false;
        }
    }

    /**
     * Only counts down the latch; the device count is ignored, and it returns null to fit a
     * Void-returning callback.
     */
    private Void fpingMonitorCallback(int numDevices) {
        latch.countDown();
        return null;
    }

    /**
     * Counts down the latch once per completed device poller; devId and address are unused.
     */
    private Void devicePollingCompletionCallback(int devId, String address) {
        latch.countDown();
        return null;
    }

    private String makeKey(int devId, String address) {
        return String.valueOf(devId) + "/" + address;
    }

    // destroys device pollers that have not taken part in the last few cycles
    private void sweeper() {
        // The skip-list key iterator does not fail on concurrent changes, so cycles may add
        // pollers while this loop removes through it.
        Iterator<String> iterator = pollers.keySet().iterator();
        while (iterator.hasNext()) {
            DevicePoller devicePoller = pollers.get(iterator.next());
            // With cycleNumber 100, pollers whose latest cycle is below 95 are shut down and
            // removed, while 95 itself is kept.
            if (devicePoller.getLatestCycleNumber() < cycleNumber - 5) {
                log.warn("Destroying stale device poller for " + devicePoller.getAddress());
                devicePoller.shutdown();
                iterator.remove();
            }
        }
    }

    private void reset() {
        addresses.clear();
        Config config = ConfigManager.load();
        // Config is loaded again here, separately from the load in heartbeat(), to reconfigure
        // fping before resetting it.
        fPingMonitor.reconfigure(config);
        fPingMonitor.reset();
        activePollersCounter.reset();
    }
}
