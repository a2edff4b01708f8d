/*
 * Runs whole polling cycles and checks the order and content of the responses the agent publishes
 * over Kafka. The first test drives a DevicePoller directly against a local snmpd on a network of
 * its own. The later tests put bulk requests into the running agent's table and trigger cycles
 * with heartbeats, relying on the emulator switched on in setUp. The tests run in declared order
 * and share state: the static cycle counter and the requests already put. So the third test still
 * expects device 77 from the second to be polled, and each new cycle must bump cycle so the
 * response filters match.
 */
package net.nordarel.agent.poller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import heartbeat.HeartBeat;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import net.nordarel.agent.TestAgent;
import net.nordarel.agent.TestServer;
import net.nordarel.agent.config.ConfigManager;
import net.nordarel.agent.emulator.MonitoringDataEmulator;
import net.nordarel.agent.kafka.KafkaProducerFactory;
import net.nordarel.agent.kafka.TopicListener;
import net.nordarel.agent.kafka.serdes.NsgAgentSerdes;
import net.nordarel.agent.poller.requests.BulkRequest;
import net.nordarel.agent.poller.requests.ReqBlock;
import net.nordarel.agent.polling_config.PollingConfigurationManager;
import net.nordarel.agent.snmp.query_manager.impl.RealSnmpQueryManager;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.common.serialization.LongSerializer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.OctetString;

/**
 * Polling cycles. The SNMP cycle drives a DevicePoller against snmpd on 127.0.0.1 (Poller itself
 * does not poll loopback addresses); the rest go through the running agent's Poller in emulator
 * mode, so nothing is sent to the (documentation range) device addresses.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PollingCycleTest {
    /**
     * These handle strings are used verbatim as keys of AgentResponse.getValues() and as input to
     * the emulator, so their exact text matters.
     */
    private static final String CPU = "t=cpuUtil.1.1, dsc=11, dt=6, arg=, oid=1.3.6.1.4.1.9.2.1.57.0";
    private static final String IN_OCTETS = "t=ifHCInOctets.1.5, dsc=1, dt=2, arg=1000000000, oid=1.3.6.1.2.1.31.1.1.1.6.5";
    private static final String UPTIME = "t=sysUpTime.1.1, dsc=11, dt=4, arg=, oid=1.3.6.1.2.1.1.3.0";
    private static final String TEMP = "t=tempSensor.1.1, dsc=6, dt=3, arg=, oid=1.3.6.1.4.1.9.9.13.1.3.1.3.1";

    private static TestServer server;
    /**
     * Only ever increased by the tests. The third test shows a heartbeat repeating the last number
     * starts nothing, so each new cycle needs ++cycle.
     */
    private static int cycle = 1000;

    @BeforeAll
    static void setUp() throws Exception {
        TestAgent.start();
        server = new TestServer(TestAgent.NETWORK, "agent-response." + TestAgent.REGION);
        // Set after the agent starts, so cycles triggered by heartbeat return emulator values
        // instead of sending SNMP. The first test turns it off and restores it in its finally
        // block.
        TestAgent.useConfig("internal.emulator = true");
    }

    @AfterAll
    static void tearDown() {
        TestAgent.useConfig();
        server.close();
    }

    /**
     * The community and the remaining SNMP parameters are fixed. Tests vary only the device,
     * address, type, command, updatedAt and blocks.
     */
    private static BulkRequest snmpRequest(int devId, String address, String type, String command, long updatedAt, ReqBlock... blocks) {
        return new BulkRequest(type, command, "", devId, address, "v2public", 5000, 1, 1000, 10, updatedAt, List.of(blocks));
    }

    private static void put(String key, BulkRequest request) throws Exception {
        server.send(TopicListener.BULK_REQUESTS_TOPIC_PREFIX + TestAgent.REGION, key, request);
        // The agent takes the request off Kafka asynchronously. Without the pause, a heartbeat
        // sent right after could start a cycle before the request is in the table.
        Thread.sleep(500);   // into the agent's table
    }

    private static long heartbeat(int cycleNumber, long timestamp) throws Exception {
        server.send(TopicListener.HEARTBEAT_TOPIC, "hb", new HeartBeat(cycleNumber, timestamp));
        // Returned so the emulator's expected values can be recomputed for the same instant.
        return timestamp;
    }

    /** The addresses of the agent's responses in the current cycle, read for timeoutMs. */
    private static List<String> addresses(long timeoutMs) {
        // Filters on the shared cycle field, so responses from earlier cycles are not counted.
        return server.collect(AgentResponse.class, r -> r.getCycleNumber() == cycle, 100, timeoutMs)
                .stream().map(AgentResponse::getAddress).collect(Collectors.toList());
    }

    private static List<AgentResponse.Role> roles(List<AgentResponse> responses) {
        return responses.stream().map(AgentResponse::getRole).collect(Collectors.toList());
    }

    @Test
    @Order(1)
    void snmpCycleAgainstSnmpd() throws Exception {
        TestAgent.useConfig();
        // A unique network name gives this test topics of its own, so the running agent's
        // responses cannot mix into cycleServer's collection.
        String network = "cycle" + System.currentTimeMillis();
        RealSnmpQueryManager snmp = new RealSnmpQueryManager();
        snmp.start();
        KafkaProducer<Long, Serializable> producer = new KafkaProducerFactory("u", "", network, "127.0.0.1:9092")
                .make(LongSerializer.class, NsgAgentSerdes.serializer());
        try (TestServer cycleServer = new TestServer(network, "agent-response." + TestAgent.REGION)) {
            DevicePoller poller = new DevicePoller(snmp, 7, "127.0.0.1",
                    new PollingConfigurationManager(ConfigManager.load()), producer, (id, address) -> null);
            // The 800_000_000 offset is the 800 ms the timing check refers to. The 800 ms block is
            // listed first, yet the assertions below expect the offset-0 block's DATA first, so
            // blocks run in offset order, not list order.
            poller.prepareForCycle(snmpRequest(7, "127.0.0.1", "snmp", "get", 1,
                    new ReqBlock(List.of("1.3.6.1.2.1.1.6.0"), 800_000_000L),
                    new ReqBlock(List.of("1.3.6.1.2.1.1.4.0", "1.3.6.1.2.1.1.2.0"), 0)));
            PollingCycleContext context = new PollingCycleContext(network, "u", TestAgent.REGION);
            context.reset(5, System.currentTimeMillis());
            context.setPollingIntervalMs(10000);

            long start = System.currentTimeMillis();
            // start returns only when the cycle is over, which is why timing the call measures the
            // whole cycle.
            poller.start(context);
            long took = System.currentTimeMillis() - start;
            // the second block is due 800 ms into the cycle
            assertTrue(took >= 700 && took < 5000, "cycle took " + took + " ms");

            List<AgentResponse> sent = cycleServer.collect(AgentResponse.class, r -> true, 5, 10000);
            // Each device gets one SOC, one DATA per block, a SUMMARY and an EOC, which makes five
            // records for two blocks.
            assertEquals(List.of(AgentResponse.Role.SOC, AgentResponse.Role.DATA, AgentResponse.Role.DATA,
                    AgentResponse.Role.SUMMARY, AgentResponse.Role.EOC), roles(sent));
            assertEquals(new OctetString("agent-tests"), sent.get(1).getValues().get("1.3.6.1.2.1.1.4.0"));
            assertEquals(new OctetString("lab"), sent.get(2).getValues().get("1.3.6.1.2.1.1.6.0"));
            AgentResponse summary = sent.get(3);
            // numQueries counts blocks (two), not OIDs (three).
            assertEquals(2, summary.getNumQueries());
            assertEquals(2, summary.getResponseCounter());
            assertEquals(0, summary.getTimeoutCounter());
        } finally {
            producer.close();
            snmp.shutdown();
            // Restores emulator mode for the later tests, which send heartbeats to the running
            // agent.
            TestAgent.useConfig("internal.emulator = true");
        }
    }

    @Test
    @Order(2)
    void emulatedCycle() throws Exception {
        put("emu-77", snmpRequest(77, "198.51.100.77", "snmp", "get", 1,
                new ReqBlock(List.of(CPU, UPTIME), 0), new ReqBlock(List.of(IN_OCTETS, TEMP), 1000)));
        // The stamp is kept because the emulator's values depend on it.
        long timestamp = heartbeat(++cycle, System.currentTimeMillis());

        List<AgentResponse> sent = server.collect(AgentResponse.class,
                r -> r.getAddress().equals("198.51.100.77") && r.getCycleNumber() == cycle, 5, 15000);
        assertEquals(List.of(AgentResponse.Role.SOC, AgentResponse.Role.DATA, AgentResponse.Role.DATA,
                AgentResponse.Role.SUMMARY, AgentResponse.Role.EOC), roles(sent));
        // Offsets 0 and 1000 ns are only 1 µs apart, so the two DATA records may arrive in either
        // order. They are told apart by which handles they carry.
        AgentResponse first = sent.get(1).getValues().containsKey(CPU) ? sent.get(1) : sent.get(2);
        AgentResponse second = first == sent.get(1) ? sent.get(2) : sent.get(1);
        MonitoringDataEmulator emulator = MonitoringDataEmulator.getInstance();
        // The emulator gives the same value for the same handle and timestamp, so expected values
        // can be recomputed. UPTIME and IN_OCTETS are checked only for presence, type and sign.
        assertEquals(emulator.getValue(CPU, timestamp), first.getValues().get(CPU));
        assertTrue(first.getValues().containsKey(UPTIME));
        assertEquals(emulator.getValue(TEMP, timestamp), second.getValues().get(TEMP));
        assertInstanceOf(Counter64.class, second.getValues().get(IN_OCTETS));
        assertTrue(((Counter64) second.getValues().get(IN_OCTETS)).getValue() > 0);
    }

    @Test
    @Order(3)
    void repeatedStaleAndInvalidRequestsStartNothing() throws Exception {
        // Both requests are rejected: one uses a walk command, the other an unknown type. Neither
        // device appears in any later cycle.
        put("bad-walk", snmpRequest(78, "198.51.100.78", "snmp", "walk", 1, new ReqBlock(List.of(CPU), 0)));
        put("bad-type", snmpRequest(79, "198.51.100.79", "xyz", "get", 1, new ReqBlock(List.of(CPU), 0)));
        heartbeat(cycle, System.currentTimeMillis());                // the same cycle number again
        assertEquals(List.of(), addresses(3000));
        // Stamped 20 s in the past, which the agent treats as too old. It still uses up a cycle
        // number.
        heartbeat(++cycle, System.currentTimeMillis() - 20000);      // too old
        assertEquals(List.of(), addresses(3000));

        heartbeat(++cycle, System.currentTimeMillis());
        // Only device 77 from the previous test answers, with its five records.
        assertEquals(Collections.nCopies(5, "198.51.100.77"), addresses(5000));
    }

    @Test
    @Order(4)
    void requestsOlderThanTheUpdatedAtMarkerAreSkipped() throws Exception {
        long now = System.currentTimeMillis();
        // A request of type updated_at with an empty body is the marker, and its updatedAt is the
        // cut-off.
        put("updated_at", new BulkRequest("updated_at", "", "", 0, "", "", 0, 0, 0, 0, now, List.of()));
        // now + 1 puts this request after the marker. Device 77, put with updatedAt 1, falls
        // before it and drops out, leaving four records from one block.
        put("emu-80", snmpRequest(80, "198.51.100.80", "snmp", "get", now + 1, new ReqBlock(List.of(CPU), 0)));
        heartbeat(++cycle, System.currentTimeMillis());
        assertEquals(Collections.nCopies(4, "198.51.100.80"), addresses(5000));
    }
}
