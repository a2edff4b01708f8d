/*
 * Runs the ICMP part of a polling cycle and checks the AgentResponse records it writes to
 * agent-response.<region>. Each test gets its own network from nanoTime, a producer on that
 * network with Long keys and the agent serializer, and a TestServer reading from the end of the
 * response topic. The tests change the shared configuration file through TestAgent.useConfig, and
 * tearDown writes the defaults back so later tests get them.
 */
package net.nordarel.agent.fping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Serializable;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import net.nordarel.agent.TestAgent;
import net.nordarel.agent.TestServer;
import net.nordarel.agent.common.Constants;
import net.nordarel.agent.config.ConfigManager;
import net.nordarel.agent.kafka.KafkaProducerFactory;
import net.nordarel.agent.kafka.serdes.NsgAgentSerdes;
import net.nordarel.agent.poller.AgentResponse;
import net.nordarel.agent.poller.PollingCycleTestContext;
import net.nordarel.agent.snmp.DoubleVariable;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.common.serialization.LongSerializer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.snmp4j.smi.Variable;

/**
 * The ICMP part of a cycle, with fping on 127.0.0.x (Poller does not poll loopback addresses).
 */
class FPingRunnerTest {
    private final String network = "icmp" + System.nanoTime();
    private KafkaProducer<Long, Serializable> producer;
    private TestServer server;

    @BeforeEach
    void setUp() throws Exception {
        // Every test starts from the defaults plus fpingMaxTargets = 1.
        TestAgent.useConfig("monitor.fpingMaxTargets = 1");
        producer = new KafkaProducerFactory("u", "", network, "127.0.0.1:9092").make(LongSerializer.class, NsgAgentSerdes.serializer());
        server = new TestServer(network, "agent-response." + TestAgent.REGION);
    }

    @AfterEach
    void tearDown() {
        TestAgent.useConfig();
        producer.close();
        server.close();
    }

    private static double value(AgentResponse response, String key) {
        Variable variable = response.getValues().get(key);
        // A value that is not a DoubleVariable throws ClassCastException, and a missing key throws
        // NullPointerException.
        return ((DoubleVariable) variable).asDouble();
    }

    private Map<String, AgentResponse> data(int count) {
        // The result is keyed by address. Collectors.toMap throws IllegalStateException if two
        // DATA records share an address, and fewer than count entries come back if the 15 s run
        // out.
        return server.collect(AgentResponse.class, r -> r.getRole() == AgentResponse.Role.DATA, count, 15000)
                .stream().collect(Collectors.toMap(AgentResponse::getAddress, r -> r));
    }

    @Test
    void icmpPartOfACycle() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // The callback counts the latch down, and the test waits up to 20 s on the latch before it
        // reads any records.
        FPingMonitor monitor = new FPingMonitor(producer, n -> {
            done.countDown();
            return null;
        });
        monitor.reconfigure(ConfigManager.load());
        monitor.addDevice("127.0.0.1");
        monitor.addDevice("127.0.0.2");
        monitor.setFpingArgsStr("-q -c 2");
        monitor.start(PollingCycleTestContext.make(network, 9));
        assertTrue(done.await(20, TimeUnit.SECONDS));

        // Four records are expected, in this order: a SOC, the two DATA records, and an EOC whose
        // address is "fping". The DATA records carry cycle number 9, as given to the context.
        List<AgentResponse> sent = server.collect(AgentResponse.class, r -> true, 4, 15000);
        assertEquals(AgentResponse.Role.SOC, sent.get(0).getRole());
        assertEquals(AgentResponse.Role.EOC, sent.get(3).getRole());
        assertEquals("fping", sent.get(3).getAddress());
        for (AgentResponse r : sent.subList(1, 3)) {
            assertEquals(AgentResponse.Role.DATA, r.getRole());
            assertEquals(9, r.getCycleNumber());
            // On loopback no packet may be lost, the minimum round trip must be positive, and the
            // times must be ordered min ≤ avg ≤ max.
            assertEquals(0.0, value(r, Constants.icmpLossOid));
            assertTrue(value(r, Constants.icmpMinRttOid) > 0);
            assertTrue(value(r, Constants.icmpMinRttOid) <= value(r, Constants.icmpAvgRttOid));
            assertTrue(value(r, Constants.icmpAvgRttOid) <= value(r, Constants.icmpMaxRttOid));
        }
    }

    @Test
    void parsesAllRepliesPartialLossAndNoReply() throws Exception {
        // a stand-in for fping that prints its -q -c summary for three targets
        String script = Paths.get(getClass().getResource("/fake-fping.sh").toURI()).toString();
        int[] calls = new int[1];
        // Here the runner's program is /bin/sh and the script is its argument, so the script's
        // printed summary is what gets parsed.
        FPingRunner runner = new FPingRunner("/bin/sh", script, PollingCycleTestContext.make(network, 3), producer, n -> {
            calls[0] = n;
            return null;
        });
        runner.addDevice("192.0.2.1");
        runner.execute();
        assertEquals(1, calls[0]);

        // Only one device was added, yet three DATA records are expected, one for each target the
        // script's summary names.
        Map<String, AgentResponse> data = data(3);
        AgentResponse all = data.get("192.0.2.1");
        assertEquals(0.0, value(all, Constants.icmpLossOid));
        assertEquals(0.03, value(all, Constants.icmpMinRttOid));
        assertEquals(0.05, value(all, Constants.icmpAvgRttOid));
        assertEquals(0.07, value(all, Constants.icmpMaxRttOid));
        // The second target must show 33.0 loss and a 1.5 average; the third, with no reply, must
        // show 100.0 loss and NaN for the average.
        assertEquals(33.0, value(data.get("192.0.2.2"), Constants.icmpLossOid));
        assertEquals(1.5, value(data.get("192.0.2.2"), Constants.icmpAvgRttOid));
        AgentResponse none = data.get("192.0.2.3");
        assertEquals(100.0, value(none, Constants.icmpLossOid));
        assertTrue(Double.isNaN(value(none, Constants.icmpAvgRttOid)));
    }

    @Test
    void emulatorRunsNoProcess() throws Exception {
        // With the emulator on, the nonexistent fping path is never run: execute returns 0, no
        // command output is kept, and the one device still gets a DATA record whose average lies
        // strictly between 5 and 15.
        TestAgent.useConfig("internal.emulator = true");
        int[] calls = new int[1];
        FPingRunner runner = new FPingRunner("/nonexistent/fping", "-q -c 3", PollingCycleTestContext.make(network, 4), producer, n -> {
            calls[0] = n;
            return null;
        });
        runner.addDevice("192.0.2.9");
        assertEquals(0, runner.execute());
        assertEquals(1, calls[0]);
        assertTrue(runner.getCmdOutput().isEmpty());

        AgentResponse r = data(1).get("192.0.2.9");
        assertEquals(0.0, value(r, Constants.icmpLossOid));
        double avg = value(r, Constants.icmpAvgRttOid);
        assertTrue(avg > 5 && avg < 15, String.valueOf(avg));
    }
}
