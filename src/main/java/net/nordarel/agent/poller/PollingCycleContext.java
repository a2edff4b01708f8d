/*
 * Holds one polling cycle's identity, timing and counters, which the poller, device pollers and
 * fping monitor all read and update. The poller builds one per heartbeat and calls reset() with
 * the heartbeat's cycle number and timestamp. launch() then sets the projected end-of-cycle
 * message count, the polling interval and the cycle end time. The counters are LongAdders, so
 * threads can increment them without locking.
 */
package net.nordarel.agent.poller;

import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.LongAdder;

public class PollingCycleContext {
    private int cycleNumber;
    private long cycleTimestamp;

    private final String uuid;
    private final String areaName;
    private final String region;

    /**
     * The local clock at reset(), separate from the heartbeat's cycleTimestamp.
     */
    private long cycleStartTimeMsLocal;
    /**
     * Stays 0 until launch() sets it from the local start plus the polling interval.
     */
    private long cycleEndTimeMs;
    /**
     * Written by each valid request during launch(), then overwritten by launch() itself.
     */
    private long pollingIntervalMs;

    private int projectedNumberOfEocMessages;

    /**
     * One per snmp/get request plus one for fping; returned live so callers add to it directly.
     */
    private final LongAdder expectedNumberOfCallbackCall = new LongAdder();

    private final LongAdder queriesSent = new LongAdder();
    private final LongAdder responsesReceived = new LongAdder();
    private final LongAdder responseMessagesSent = new LongAdder();
    private final LongAdder timeoutCounter = new LongAdder();
    private final LongAdder upToDateRequestsCount = new LongAdder();
    /**
     * Sorted, unsynchronised sets handed out by reference, so callers modify them in place.
     */
    private final Set<String> invalidKeys = new TreeSet<>();
    private final Set<String> staleKeys = new TreeSet<>();

    PollingCycleContext(String areaName, String uuid, String region) {
        this.areaName = areaName;
        this.uuid = uuid;
        this.region = region;
    }

    /**
     * Clears the counters and key sets but leaves the polling interval and projected message
     * count, which launch() sets on each cycle.
     */
    public void reset(int cycleNumber, long cycleTimestamp) {
        this.cycleNumber = cycleNumber;
        this.cycleTimestamp = cycleTimestamp;

        this.queriesSent.reset();
        this.responsesReceived.reset();
        this.responseMessagesSent.reset();
        this.timeoutCounter.reset();
        this.cycleStartTimeMsLocal = System.currentTimeMillis();
        this.cycleEndTimeMs = 0;

        this.upToDateRequestsCount.reset();
        this.invalidKeys.clear();
        this.staleKeys.clear();

        this.expectedNumberOfCallbackCall.reset();
    }

    public String getUuid() {
        return this.uuid;
    }

    public int getCycleNumber() {
        return this.cycleNumber;
    }

    public long getCycleTimestamp() {
        return cycleTimestamp;
    }

    public String getAreaName() {
        return this.areaName;
    }

    public String getRegion() {
        return this.region;
    }

    public void incrQueriesSent() {
        this.queriesSent.add(1);
    }

    public void incrResponsesReceived() {
        this.responsesReceived.add(1);
    }

    public void incrResponseMessagesSent() { this.responseMessagesSent.add(1); }
    public void incrTimeoutCounter() {
        this.timeoutCounter.add(1);
    }

    /**
     * intValue() narrows the adder's sum, so totals beyond the int range wrap.
     */
    public int getQueriesSent() {
        return this.queriesSent.intValue();
    }

    public int getResponsesReceived() {
        return this.responsesReceived.intValue();
    }

    public int getResponseMessagesSent() {return this.responseMessagesSent.intValue();}
    public int getTimeoutCounter() {
        return this.timeoutCounter.intValue();
    }

    public LongAdder getExpectedNumberOfCallbackCall() {
        return expectedNumberOfCallbackCall;
    }

    public long getCycleStartTimeMsLocal() {
        return this.cycleStartTimeMsLocal;
    }

    public long getCycleEndTimeMs() {
        return cycleEndTimeMs;
    }

    public void setCycleEndTimeMs(long cycleEndTimeMs) {
        this.cycleEndTimeMs = cycleEndTimeMs;
    }

    public LongAdder getUpToDateRequestsCount() {
        return upToDateRequestsCount;
    }

    public Set<String> getInvalidKeys() {
        return invalidKeys;
    }

    public Set<String> getStaleKeys() {
        return staleKeys;
    }

    public int getProjectedNumberOfEocMessages() {
        return projectedNumberOfEocMessages;
    }

    public void setProjectedNumberOfEocMessages(int projectedNumberOfEocMessages) {
        this.projectedNumberOfEocMessages = projectedNumberOfEocMessages;
    }

    public long getPollingIntervalMs() {
        return pollingIntervalMs;
    }

    public void setPollingIntervalMs(long pollingIntervalMs) {
        this.pollingIntervalMs = pollingIntervalMs;
    }
}
