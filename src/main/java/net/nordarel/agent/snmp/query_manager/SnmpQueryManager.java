/*
 * The contract for the component that owns the SNMP4J session and runs queries on it. Callers get
 * back a QueryFuture to wait on, while the listener handles responses. SnmpTargetFactory registers
 * USM users on the session from getSnmp. The second run overload takes a future supplied by the
 * caller rather than creating one.
 */
package net.nordarel.agent.snmp.query_manager;

import java.io.IOException;

import net.nordarel.agent.polling_config.PollingConfiguration;
import net.nordarel.agent.snmp.query.Query;
import net.nordarel.agent.snmp.query.QueryFuture;
import net.nordarel.agent.snmp.response_listener.SnmpResponseListener;

import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.Variable;

public interface SnmpQueryManager {

    /**
     * As an interface field this is implicitly public, static and final, so one Null instance is
     * shared by every implementation.
     */
    Variable timeout = new Null();

    /**
     * Query type for walks, chosen outside the PDU type constants; WalkQuery takes it as its type.
     */
    int WALK = 1000;

    Snmp getSnmp();

    void start() throws IOException;

    int getMaxRepetitions();

    void setMaxRepetitions(int maxRepetitions);

    void shutdown();

    QueryFuture run(PollingConfiguration pc, Target target, Query q, SnmpResponseListener sr);

    QueryFuture run(PollingConfiguration pc, Target target, Query q, QueryFuture queryFuture, SnmpResponseListener sr);
}
