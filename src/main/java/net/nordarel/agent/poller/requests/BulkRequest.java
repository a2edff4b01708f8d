/*
 * Carries one device's polling settings as final fields set by the constructor, plus a copied list
 * of ReqBlock entries. It is Serializable with a fixed serialVersionUID, so Java serialization
 * reads it back only into a copy of the class with compatible fields. The getters return the
 * stored values, and toString gives a short summary.
 */
package net.nordarel.agent.poller.requests;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What the monitoring server asks this agent to poll on one device, kept in the bulk-request
 * table. type is "snmp", "icmp" or the "updated_at" marker; command is "get" or "fping";
 * parameters are fping's arguments.
 */
public class BulkRequest implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Compared against the values in the class comment, so the spelling and case given there must
     * be kept.
     */
    private final String type;
    private final String command;
    private final String parameters;
    private final int devId;
    private final String address;
    private final String accessCredentialsName;   // name of a polling configuration
    /**
     * pollingIntervalMs and timeoutMs are in milliseconds, as their names say; retries is a count.
     */
    private final int pollingIntervalMs;
    private final int retries;
    private final int timeoutMs;
    private final int maxRepetitions;
    private final long updatedAt;
    private final List<ReqBlock> requests;

    public BulkRequest(String type, String command, String parameters, int devId, String address,
                       String accessCredentialsName, int pollingIntervalMs, int retries, int timeoutMs,
                       int maxRepetitions, long updatedAt, List<ReqBlock> requests) {
        this.type = type;
        this.command = command;
        this.parameters = parameters;
        this.devId = devId;
        this.address = address;
        this.accessCredentialsName = accessCredentialsName;
        this.pollingIntervalMs = pollingIntervalMs;
        this.retries = retries;
        this.timeoutMs = timeoutMs;
        this.maxRepetitions = maxRepetitions;
        this.updatedAt = updatedAt;
        // Copies the list, so the caller's later changes do not show here; a null list throws
        // NullPointerException.
        this.requests = new ArrayList<>(requests);
    }

    public String getType() {
        return type;
    }

    public String getCommand() {
        return command;
    }

    public String getParameters() {
        return parameters;
    }

    public int getDevId() {
        return devId;
    }

    public String getAddress() {
        return address;
    }

    public String getAccessCredentialsName() {
        return accessCredentialsName;
    }

    public int getPollingIntervalMs() {
        return pollingIntervalMs;
    }

    public int getRetries() {
        return retries;
    }

    public int getTimeoutMs() {
        return timeoutMs;
    }

    public int getMaxRepetitions() {
        return maxRepetitions;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public List<ReqBlock> getRequests() {
        // Returns the stored list itself, so a caller that changes it changes this request.
        return requests;
    }

    @Override
    public String toString() {
        // Prints accessCredentialsName as "pc" and leaves out retries, timeoutMs and
        // maxRepetitions.
        return "BulkRequest{" +
                "type='" + type + '\'' +
                ", command='" + command + '\'' +
                ", parameters='" + parameters + '\'' +
                ", devId=" + devId +
                ", address='" + address + '\'' +
                ", pc='" + accessCredentialsName + '\'' +
                ", intervalMs=" + pollingIntervalMs +
                ", updatedAt=" + updatedAt +
                ", requests=" + requests +
                '}';
    }
}
