/*
 * Serializable SNMP query request sent to agents. Id, target address, polling configuration name
 * and query are fixed at construction; the target region, retries, timeout and max repetitions are
 * set afterwards. RemoteCommandExecutor uses the region to decide whether to run the query. It
 * then looks the configuration up by name and applies retries, timeout and max repetitions before
 * executing.
 */
package net.nordarel.agent.commands;

import java.io.Serializable;

import net.nordarel.agent.snmp.query.Query;

public class AgentQuery implements Serializable {
    private static final long serialVersionUID = 1L;
    
    private final long id;
    private final String address;
    /**
     * null means RemoteCommandExecutor skips the query, an empty string means any region, and any
     * other value must equal the local region.
     */
    private String executeOnRegion;
    private final String pollingConfigName;
    /**
     * These three default to 0 unless set and are passed to the collector and SNMP manager
     * unchanged.
     */
    private int retries;
    private int timeoutMs;
    private int maxRepetitions;

    private final Query query;

    /**
     * Yields id 0, empty address and configuration name, and a null query. Its region stays null,
     * so the executor ignores such a query until setExecuteOnRegion is called.
     */
    public AgentQuery() {
        this.id = 0;
        this.address = "";
        this.pollingConfigName = "";
        this.query = null;
    }

    
    public AgentQuery(long id, String address, String pollingConfigName, Query query) {
        this.id = id;
        this.address = address;
        this.pollingConfigName = pollingConfigName;
        this.query = query;
    }

    public long getId() {
        return id;
    }

    public String getAddress() {
        return address;
    }

    public String getExecuteOnRegion() {
        return executeOnRegion;
    }

    public void setExecuteOnRegion(String executeOnRegion) {
        this.executeOnRegion = executeOnRegion;
    }

    public String getPollingConfigName() {
        return pollingConfigName;
    }

    public int getRetries() {
        return retries;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    public int getTimeoutMs() {
        return timeoutMs;
    }

    public void setTimeoutMs(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    public int getMaxRepetitions() {
        return maxRepetitions;
    }

    public void setMaxRepetitions(int maxRepetitions) {
        this.maxRepetitions = maxRepetitions;
    }

    public Query getQuery() {
        return query;
    }

    @Override
    public String toString() {
        return "AgentQuery{" +
                "id=" + id +
                ", address='" + address + '\'' +
                ", executeOnRegion=" + executeOnRegion +
                ", pollingConfigName='" + pollingConfigName + '\'' +
                ", query=" + query +
                '}';
    }
}
