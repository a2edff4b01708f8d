package net.nordarel.agent.snmp.query;

import net.nordarel.agent.snmp.query_manager.SnmpQueryManager;

import org.snmp4j.Target;

/**
 * SNMP query container for scheduling and executing.
 */
public class SnmpQueryStub {
    // SNMP target
    private final Target target;
    // Query to be scheduled
    private final Query query;
    // The future corresponding to the query
    private final QueryFuture future;
    // Manager which handles the request
    private final SnmpQueryManager queryManager;

    /**
     * Zero until set, meaning the query has not been sent yet.
     */
    private long querySentTimeNs = 0;

    /**
     * Binds one query to its target, its future and the manager that executes it.
     */
    public SnmpQueryStub(Target target, Query query, QueryFuture future, SnmpQueryManager queryManager) {
        this.target = target;
        this.query = query;
        this.future = future;
        this.queryManager = queryManager;
    }

    public Target getTarget() {
        return target;
    }

    public Query getQuery() {
        return query;
    }

    public QueryFuture getFuture() {
        return future;
    }

    public SnmpQueryManager getQueryManager() {
        return queryManager;
    }

    public long getQuerySentTimeNs() {
        return querySentTimeNs;
    }

    public void setQuerySentTimeNs(long querySentTimeNs) {
        this.querySentTimeNs = querySentTimeNs;
    }
}
