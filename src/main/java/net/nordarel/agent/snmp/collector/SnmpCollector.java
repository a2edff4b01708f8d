/*
 * Ties one device address to its polling configuration and an SNMP4J Target, which
 * SnmpTargetFactory builds once in the constructor and which can come back null. Queries go
 * through the shared query manager. execute() is the blocking path: it submits the query, waits up
 * to a deadline taken from the target's retries and timeout, and returns whatever results the
 * future holds by then. The timeout and retry setters, and execute, check for a null target before
 * using it.
 */
package net.nordarel.agent.snmp.collector;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import net.nordarel.agent.polling_config.PollingConfiguration;
import net.nordarel.agent.snmp.query.Query;
import net.nordarel.agent.snmp.query.QueryFuture;
import net.nordarel.agent.snmp.query_manager.SnmpQueryManager;
import net.nordarel.agent.snmp.response_listener.SnmpResponseListener;
import net.nordarel.agent.snmp.response_listener.SnmpResponseListenerFactory;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.snmp4j.Target;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

public class SnmpCollector {
    /**
     * The stack trace of a Throwable created during class initialisation has this class as its top
     * frame, so the logger is named after this class.
     */
    private static final String LOGGER_NAME = new Throwable().getStackTrace()[0].getClassName();
    private static final Logger log = Logger.getLogger(LOGGER_NAME);

    private static final Pattern snmpHostSpec = Pattern.compile("^([a-z]+):([^/]+)/([0-9]+)$");

    private final SnmpQueryManager queryManager;
    private final String address;
    /**
     * Only the setter changes this flag; it starts false.
     */
    private boolean answersToSnmp;
    @NotNull
    private final PollingConfiguration pollingConfiguration;
    @Nullable
    private Target target;

    public SnmpCollector(SnmpQueryManager queryManager, String address, @NotNull PollingConfiguration pc) {
        this.queryManager = queryManager;
        this.address = address;
        answersToSnmp = false;
        pollingConfiguration = pc;
        target = null;

        // make returns null when the configuration's protocol is not snmp, so every later use of
        // target has to allow for null.
        target = SnmpTargetFactory.make(queryManager.getSnmp(), address, pollingConfiguration);
    }

    public SnmpQueryManager getQueryManager() {
        return queryManager;
    }

    @Nullable
    public Target getTarget() {
        return target;
    }

    @NotNull
    public PollingConfiguration getPollingConfiguration() {
        return pollingConfiguration;
    }

    public boolean isAnswersToSnmp() {
        return answersToSnmp;
    }

    public void setAnswersToSnmp(boolean answersToSnmp) {
        this.answersToSnmp = answersToSnmp;
    }

    /**
     * The value goes straight onto the Target, which SNMP4J reads as milliseconds; execute later
     * reads it back to compute how long to wait.
     */
    public void setTimeout(long timeout) {
        if (target != null) {
            target.setTimeout(timeout);
        }
    }

    public void setRetries(int retries) {
        if (target != null) {
            target.setRetries(retries);
        }
    }

    public void submit(Query q, SnmpResponseListener listener) {
        // Unlike the private overload, this skips the polling-enabled check, passes the caller's
        // own listener, and discards the returned future.
        queryManager.run(pollingConfiguration, target, q, listener);
    }

    /**
     * Returns true if there is a valid target and the {@link PollingConfiguration} has polling enabled.
     */
    private boolean isPollingEnabled() {
        return target != null && pollingConfiguration.isEnablePolling();
    }

    /**
     * When there is no target or polling is off, nothing is sent: an already completed, empty
     * future makes execute return an empty map at once.
     */
    private QueryFuture submit(Query q) {
        if (isPollingEnabled()) {
            SnmpResponseListener listener = SnmpResponseListenerFactory.make(pollingConfiguration, q);
            return queryManager.run(pollingConfiguration, target, q, listener);
        }
        // Return completed future
        QueryFuture future = new QueryFuture();
        future.complete(true);
        return future;
    }

    public Map<OID, Variable> execute(Query q) {
        QueryFuture future = submit(q);
        
        // Worked case: retries 2 and timeout 1500 give (2 + 1) * 1500 = 4500 ms; a null target
        // gives 0 * 0 = 0.
        int retries = target != null ? target.getRetries() : 0;
        long timeout = target != null ? target.getTimeout() : 0;

        // Maximum time after which we stop waiting for the query to complete: the first try and
        // each retry wait up to the timeout
        long waitTimeMs = (retries + 1) * timeout;
        // A zero product, from a null target or a zero timeout, would give no wait at all, so one
        // second is used instead.
        if (waitTimeMs == 0) {
            waitTimeMs = 1000;
        }

        try {
            future.waitUntilCompleted(waitTimeMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // The interrupt flag is set again so callers can see it; execution then falls through
            // and returns the partial results.
            Thread.currentThread().interrupt();
        }
        
        // This is the future's live map, so after a timed-out wait it may hold only some of the
        // requested OIDs.
        return future.getResults();
    }

    @Override
    public String toString() {
        return "SnmpCollector{" + 
                "address=" + address + ", " +
                pollingConfiguration + ", " +
                target + 
                '}';
    }
}
