/*
 * Serializable message that the agent sends to the server for one device's polling cycle. It is
 * either a marker (start of cycle, end of cycle, device summary) or a batch of polled values keyed
 * by handle. Instances come only from the static factories, which fix the role; callers then fill
 * cycle, address and statistics through setters and add values with put. makeRecord wraps the
 * object in a Kafka record whose topic depends on the context's area and region and whose key
 * comes from the address.
 */
package net.nordarel.agent.poller;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

import net.nordarel.agent.common.Utils;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.snmp4j.smi.Variable;

/**
 * Lets JSON readers skip fields this class does not declare instead of failing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AgentResponse implements Serializable {
    private static final long serialVersionUID = 42L;

    public enum Role {SOC, EOC, SUMMARY, DATA}

    private final String uuid;

    private int cycleNumber = 0;
    private long cycleTimestamp = 0;
    private String address = "";
    /**
     * Only the factories change the role; there is no setter.
     */
    private Role role = Role.DATA;   // if this is not SOC/EOC/SUMMARY, then it counts as DATA
    private double lastSnmpRttMs;
    private int expectedNumberOfEoc = 0;
    private int responseCounter;
    private int numQueries;
    private long lastContactTimeMs;
    private int timeoutCounter;
    private long freeTimeMs;

    /**
     * TreeMap keeps the values sorted by handle; putting the same handle twice keeps only the last
     * value.
     */
    private final Map<String, Variable> values = new TreeMap<>();


    /**
     * this marker is returned to the server after all poller threads completed the current polling cycle.
     * It includes monitoring summary info
     */
    static AgentResponse makeDeviceSummaryResponse(String uuid) {
        var resp = new AgentResponse(uuid);
        resp.role = Role.SUMMARY;
        return resp;
    }


    /**
     * this marker is returned to the server at the point when the device cycle starts
     */
    public static AgentResponse makeStartOfCycleResponse(String uuid) {
        var resp = new AgentResponse(uuid);
        resp.role = Role.SOC;
        return resp;
    }


    /**
     * this marker is returned to the server at the point when the device cycle ends
     */
    public static AgentResponse makeEndOfCycleResponse(String uuid) {
        var resp = new AgentResponse(uuid);
        resp.role = Role.EOC;
        return resp;
    }

    /**
     * this response holds network monitoring data
     */
    public static AgentResponse makePollingDataResponse(String uuid) {
        // The role stays at its DATA default.
        return new AgentResponse(uuid);
    }

    public void put(String handle, Variable value) {
        values.put(handle, value);
    }

    /**
     * Private, so every instance comes from a factory that sets its role.
     */
    private AgentResponse(String uuid) {
        this.uuid = uuid;
    }


    /**
     * The address hash is widened to long, so every record of one device carries the same key and,
     * under Kafka's key-based partitioning, lands on one partition in send order.
     */
    private long makeKey() {
        return address.hashCode();
    }

    public ProducerRecord<Long, Serializable> makeRecord(PollingCycleContext context) {
        // The region fills the placeholder first, so region "north" gives "agent-response.north",
        // and Utils.topic then combines that with the area name.
        String topic = Utils.topic(context.getAreaName(), "agent-response.{region}".replace("{region}", context.getRegion()));

        // The record value is this object itself, so it goes through whatever value serializer the
        // producer uses.
        return new ProducerRecord<>(topic, makeKey(), this);
    }

    public String getUuid() {
        return uuid;
    }

    public int getCycleNumber() {
        return cycleNumber;
    }

    public void setCycleNumber(int cycleNumber) {
        this.cycleNumber = cycleNumber;
    }

    public long getCycleTimestamp() {
        return cycleTimestamp;
    }

    public void setCycleTimestamp(long cycleTimestamp) {
        this.cycleTimestamp = cycleTimestamp;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getLastSnmpRttMs() {
        return lastSnmpRttMs;
    }

    public void setLastSnmpRttMs(double lastSnmpRttMs) {
        this.lastSnmpRttMs = lastSnmpRttMs;
    }

    public int getResponseCounter() {
        return responseCounter;
    }

    public void setResponseCounter(int responseCounter) {
        this.responseCounter = responseCounter;
    }

    public int getNumQueries() {
        return numQueries;
    }

    public void setNumQueries(int numQueries) {
        this.numQueries = numQueries;
    }

    public long getLastContactTimeMs() {
        return lastContactTimeMs;
    }

    public void setLastContactTimeMs(long lastContactTimeMs) {
        this.lastContactTimeMs = lastContactTimeMs;
    }

    public int getTimeoutCounter() {
        return timeoutCounter;
    }

    public void setTimeoutCounter(int timeoutCounter) {
        this.timeoutCounter = timeoutCounter;
    }

    public long getFreeTimeMs() {
        return freeTimeMs;
    }

    public void setFreeTimeMs(long freeTimeMs) {
        this.freeTimeMs = freeTimeMs;
    }

    /**
     * Returns the live map, so changes made by the caller alter this response.
     */
    public Map<String, Variable> getValues() {
        return values;
    }

    public int getExpectedNumberOfEoc() {
        return expectedNumberOfEoc;
    }

    public void setExpectedNumberOfEoc(int expectedNumberOfEoc) {
        this.expectedNumberOfEoc = expectedNumberOfEoc;
    }

    public Role getRole() {
        return role;
    }
}
