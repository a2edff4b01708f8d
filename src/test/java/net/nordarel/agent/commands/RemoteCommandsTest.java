/*
 * Sends commands and SNMP queries to the shared TestAgent over Kafka and checks what comes back on
 * command-responses. Each message gets a fresh id from ids and is sent keyed by that id, and only
 * the response whose getId matches is kept, so responses to other messages are ignored. A test
 * that changes the configuration through TestAgent.useConfig writes the defaults back itself, and
 * tearDown does so once more at the end.
 */
package net.nordarel.agent.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import heartbeat.HeartBeat;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import net.nordarel.agent.TestAgent;
import net.nordarel.agent.TestServer;
import net.nordarel.agent.kafka.TopicListener;
import net.nordarel.agent.poller.requests.BulkRequest;
import net.nordarel.agent.polling_config.PollingConfigStub;
import net.nordarel.agent.snmp.query.GetQuery;
import net.nordarel.agent.snmp.query.Query;
import net.nordarel.agent.snmp.query.WalkQuery;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;

/**
 * Commands and queries in on their topics of the running agent, responses read from
 * command-responses. The SNMP device is snmpd on 127.0.0.1 (stubs/snmpd.conf); nothing answers
 * SNMP on 127.0.0.2.
 */
class RemoteCommandsTest {
    /**
     * Starts at the current time in milliseconds; each incrementAndGet then gives an id not used
     * before in this run.
     */
    private static final AtomicLong ids = new AtomicLong(System.currentTimeMillis());
    private static TestServer server;

    @BeforeAll
    static void setUp() throws Exception {
        TestAgent.start();
        server = new TestServer(TestAgent.NETWORK, "command-responses");
    }

    @AfterAll
    static void tearDown() {
        TestAgent.useConfig();
        server.close();
    }

    private static List<BaseAgentResponse> send(Serializable message, long id, long timeoutMs) throws Exception {
        // AgentQuery messages go to the queries topic and anything else to the commands topic;
        // either way the id is both the record key and the value matched on.
        boolean query = message instanceof AgentQuery;
        server.send(query ? TopicListener.QUERIES_TOPIC : TopicListener.COMMANDS_TOPIC, String.valueOf(id), message);
        return server.collect(BaseAgentResponse.class, r -> r.getId() == id, 1, timeoutMs);
    }

    private static AgentCommandResponse run(String command, String address, String... args) throws Exception {
        AgentCommand c = new AgentCommand(ids.incrementAndGet(), command, address, List.of(args));
        // The tests expect the empty region to be answered by this agent; errorPaths shows that a
        // different region gets no answer.
        c.setExecuteOnRegion("");
        List<BaseAgentResponse> responses = send(c, c.getId(), 40000);
        assertEquals(1, responses.size(), "no response to " + c);
        return (AgentCommandResponse) responses.get(0);
    }

    private static AgentQueryResponse query(Query q, String region, long timeoutMs) throws Exception {
        return query(q, "v2public", region, timeoutMs);
    }

    private static AgentQueryResponse query(Query q, String pollingConfigName, String region, long timeoutMs) throws Exception {
        AgentQuery agentQuery = new AgentQuery(ids.incrementAndGet(), "127.0.0.1", pollingConfigName, q);
        agentQuery.setRetries(1);
        agentQuery.setTimeoutMs(2000);
        agentQuery.setMaxRepetitions(5);
        agentQuery.setExecuteOnRegion(region);
        List<BaseAgentResponse> responses = send(agentQuery, agentQuery.getId(), timeoutMs);
        // Returns null rather than failing when no matching response came in time; errorPaths
        // relies on this for a foreign region.
        return responses.isEmpty() ? null : (AgentQueryResponse) responses.get(0);
    }

    @Test
    void ping() throws Exception {
        AgentCommandResponse r = run("ping", "127.0.0.1");
        assertEquals(BaseAgentResponse.STATUS.OK, r.getStatus());
        assertEquals(0, r.getExitStatus());
        assertTrue(r.getResponse().get("output").toString().startsWith("result: true after "), r.toString());
    }

    @Test
    void fping() throws Exception {
        AgentCommandResponse r = run("fping", "127.0.0.1,127.0.0.2", "-q", "-c", "1");
        assertEquals(0, r.getExitStatus(), r.toString());
        String output = r.getResponse().get("output").toString();
        assertTrue(output.contains("127.0.0.1 : xmt/rcv/%loss = 1/1/0%"), output);
        assertTrue(output.contains("127.0.0.2 : xmt/rcv/%loss = 1/1/0%"), output);
    }

    @Test
    void traceroute() throws Exception {
        AgentCommandResponse r = run("traceroute", "127.0.0.1");
        assertEquals(0, r.getExitStatus(), r.toString());
        assertTrue(r.getResponse().get("output").toString().startsWith("traceroute to 127.0.0.1"), r.toString());
    }

    @Test
    void snmpget() throws Exception {
        AgentCommandResponse r = run("snmpget", "127.0.0.1", "1.3.6.1.2.1.1.6.0", "1.3.6.1.2.1.1.4.0");
        assertEquals(BaseAgentResponse.STATUS.OK, r.getStatus(), r.toString());
        assertEquals("lab", r.getResponse().get("1.3.6.1.2.1.1.6.0"));
        assertEquals("agent-tests", r.getResponse().get("1.3.6.1.2.1.1.4.0"));
        // Besides the OID values, the response carries the polling configuration that was used,
        // here v2public from the default configuration.
        assertEquals("v2public", ((PollingConfigStub) r.getResponse().get("polling_configuration")).getName());
    }

    @Test
    void snmpwalk() throws Exception {
        AgentCommandResponse r = run("snmpwalk", "127.0.0.1", "1.3.6.1.2.1.1");
        Map<String, Object> values = r.getResponse();
        assertEquals("lab", values.get("1.3.6.1.2.1.1.6.0"));
        assertEquals("1.3.6.1.4.1.8072.3.2.10", values.get("1.3.6.1.2.1.1.2.0"));
        // The walk must return more than 8 values, and every key except polling_configuration must
        // lie under the walked subtree.
        assertTrue(values.size() > 8, values.toString());
        values.keySet().stream().filter(k -> !k.equals("polling_configuration"))
                .forEach(k -> assertTrue(k.startsWith("1.3.6.1.2.1.1."), k));
    }

    @Test
    void discoverSnmpAccess() throws Exception {
        Map<String, Object> found = run("discover-snmp-access", "127.0.0.1").getResponse();
        assertEquals(Map.of("polling-config-name", "v2public", "polling-config-type", "snmp",
                "polling-config-version", "2"), found);
        Map<String, Object> named = run("discover-snmp-access", "127.0.0.1", "v2public", "undefined").getResponse();
        assertEquals("v2public", named.get("polling-config-name"));
        Map<String, Object> none = run("discover-snmp-access", "127.0.0.2").getResponse();
        assertEquals("no polling", none.get("polling-config-name"));
    }

    @Test
    void findAgent() throws Exception {
        server.send(TopicListener.BULK_REQUESTS_TOPIC_PREFIX + TestAgent.REGION, "find-me",
                new BulkRequest("snmp", "get", "", 1, "127.0.0.1", "v2public", 10000, 1, 1000, 10, 1, List.of()));
        AgentCommandResponse r = run("find_agent", "127.0.0.1");
        // Each retry is a full run with its own 40 s limit. There are at most 20 more tries, 250
        // ms apart, for as long as the status is not OK.
        for (int i = 0; i < 20 && r.getStatus() != BaseAgentResponse.STATUS.OK; i++) {
            Thread.sleep(250);   // until the table has the request
            r = run("find_agent", "127.0.0.1");
        }
        assertEquals(BaseAgentResponse.STATUS.OK, r.getStatus());
        assertTrue(r.getAgent().startsWith("agent-test-"), r.toString());
        assertEquals(TestAgent.REGION, r.getRegion());
        assertTrue(!r.getAgentAddress().isEmpty());

        // An address with no bulk request and an empty address both get WARNING, not ERROR.
        assertEquals(BaseAgentResponse.STATUS.WARNING, run("find_agent", "127.0.0.9").getStatus());
        assertEquals(BaseAgentResponse.STATUS.WARNING, run("find_agent", "").getStatus());
    }

    @Test
    void snmpQueries() throws Exception {
        GetQuery get = new GetQuery(new OID("1.3.6.1.2.1.1.6.0"));
        AgentQueryResponse r = query(get, "", 20000);
        assertEquals(new OctetString("lab"), r.getResponse().get(new OID("1.3.6.1.2.1.1.6.0")));

        WalkQuery walk = new WalkQuery();
        walk.addOid(new OID("1.3.6.1.2.1.1.9.1.2"));
        r = query(walk, TestAgent.REGION, 20000);
        assertTrue(r.getResponse().size() > 3, r.toString());
        r.getResponse().keySet().forEach(oid -> assertTrue(oid.startsWith(new OID("1.3.6.1.2.1.1.9.1.2")), oid.toString()));

        // SNMPv3 with AES privacy and a key of its own (user v3aes of stubs/snmpd.conf); a heartbeat
        // too old to start a cycle still makes the agent re-read its polling configurations
        TestAgent.useConfig("network.polling.v3aes { protocol = \"snmp\", version = 3, secLevel = \"authPriv\","
                + " auth = \"sha\", user = \"v3aes\", password = \"authpass12\", priv = \"aes\", privPassword = \"privpass34\" }");
        reloadPollingConfigurations(901);
        try {
            r = query(get, "v3aes", "", 20000);
            assertEquals(new OctetString("lab"), r.getResponse().get(new OID("1.3.6.1.2.1.1.6.0")));
        } finally {
            // Because this is in finally, the defaults and a fresh reload come back even when the
            // v3 assertion fails, so later tests do not see v3aes.
            TestAgent.useConfig();
            reloadPollingConfigurations(902);
        }
    }

    private static void reloadPollingConfigurations(int cycleNumber) throws Exception {
        // The heartbeat's timestamp is 20 s in the past, and each call passes its own cycle
        // number, 901 and then 902.
        server.send(TopicListener.HEARTBEAT_TOPIC, "hb", new HeartBeat(cycleNumber, System.currentTimeMillis() - 20000));
        // Nothing confirms the reload, so a fixed second is allowed for it before the next query.
        Thread.sleep(1000);
    }

    @Test
    void errorPaths() throws Exception {
        AgentCommandResponse r = run("snmpget", "127.0.0.2", "1.3.6.1.2.1.1.5.0");
        assertEquals(BaseAgentResponse.STATUS.ERROR, r.getStatus());
        assertEquals("Can not find working polling configuration for '127.0.0.2'", r.getError());

        r = run("bogus", "127.0.0.1");
        assertEquals(BaseAgentResponse.STATUS.ERROR, r.getStatus());
        assertEquals("Unknown command 'bogus'", r.getError());

        // The file is read again at each use, so the empty fping path applies to the next command
        // without a restart; the defaults are written back right after.
        TestAgent.useConfig("monitor.fpingPath = \"\"");
        r = run("fping", "127.0.0.1");
        assertEquals("Path to fping executable is not set in the agent configuration file", r.getError());
        TestAgent.useConfig();

        // for another region: no response
        AgentCommand other = new AgentCommand(ids.incrementAndGet(), "ping", "127.0.0.1", List.of());
        other.setExecuteOnRegion("elsewhere");
        // Only 3 s are waited because silence is the expected result: send returns an empty list
        // and query returns null.
        assertEquals(List.of(), send(other, other.getId(), 3000));
        assertEquals(null, query(new GetQuery(new OID("1.3.6.1.2.1.1.6.0")), "elsewhere", 3000));
    }
}
