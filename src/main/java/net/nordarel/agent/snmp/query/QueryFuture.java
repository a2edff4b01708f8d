/*
 * A waitable result holder for one query: others put values into the concurrent map from
 * getResults, and complete(true) sets the flag and wakes every waiter. waitUntilCompleted and both
 * get methods block on the flag's own monitor until it is set or the time runs out. After a
 * timeout they return the results gathered so far rather than throwing. Cancellation is not
 * supported.
 */
package net.nordarel.agent.snmp.query;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

public class QueryFuture implements Future<Map<OID, Variable>> {
    private final AtomicBoolean queryCompleted = new AtomicBoolean();
    private final ConcurrentHashMap<OID, Variable> results = new ConcurrentHashMap<>();

    public QueryFuture() {
        queryCompleted.set(false);
    }

    public ConcurrentHashMap<OID, Variable> getResults() {
        return results;
    }

    /**
     * complete(false) clears the flag without waking anyone, so waiters carry on until the flag is
     * set or their time runs out.
     */
    public void complete(boolean f) {
        synchronized (queryCompleted) {
            queryCompleted.set(f);
            if (f) {
                queryCompleted.notifyAll();
            }
        }
    }

    public void waitUntilCompleted(long time, TimeUnit unit) throws InterruptedException {
        long durationNanos = TimeUnit.NANOSECONDS.convert(time, unit);
        synchronized (queryCompleted) {
            long start = System.nanoTime();
            // Each wait is capped at one second, so the deadline and flag are checked again after
            // spurious wakeups; a 2500 ms wait wakes at 1000, 2000 and 3000 ms, so it can overrun
            // by almost a second.
            while (!queryCompleted.get() && System.nanoTime() - start < durationNanos) {
                queryCompleted.wait(1000);
            }
        }
    }

    /**
     * Cancellation is not supported; always returns false.
     */
    @Override
    public boolean cancel(boolean b) {
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return queryCompleted.get();
    }

    @Override
    public Map<OID, Variable> get() throws InterruptedException {
        // Wait for query completion up to 60 seconds
        waitUntilCompleted(60, TimeUnit.SECONDS);
        // The map is returned even if the query is still not complete after 60 seconds.
        return results;
    }

    /**
     * Waits for the query to be completed up to the given time
     *
     * @return query results collected so far
     * @throws InterruptedException
     */
    @Override
    public Map<OID, Variable> get(long l, @NotNull TimeUnit timeUnit) throws InterruptedException {
        waitUntilCompleted(l, timeUnit);
        return results;
    }
}
