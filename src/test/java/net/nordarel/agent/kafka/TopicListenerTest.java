/*
 * Checks TopicListener on a new network for each test: which records it passes on, depending on
 * when they were written, and that one failing handler does not stop later records. Records are
 * sent with a TestServer built with no topics, so that server only produces, and each handler
 * records the keys it receives.
 */
package net.nordarel.agent.kafka;

import static org.junit.jupiter.api.Assertions.assertEquals;

import heartbeat.HeartBeat;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.nordarel.agent.TestServer;
import net.nordarel.agent.commands.AgentCommand;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.junit.jupiter.api.Test;

class TopicListenerTest {

    private static List<String> waitFor(List<String> keys, int count) throws InterruptedException {
        // Polls every 100 ms, for up to 10 s, until count keys have arrived.
        for (int i = 0; i < 100 && keys.size() < count; i++) {
            Thread.sleep(100);
        }
        Thread.sleep(500);   // nothing more should come
        return keys;
    }

    @Test
    void readsBulkRequestsFromTheBeginningAndTheRestFromTheStart() throws Exception {
        String network = "listen" + System.currentTimeMillis();
        try (TestServer server = new TestServer(network)) {
            server.send("bulk-requests.r1", "old-request", "old");
            server.send("heartbeat", "old-heartbeat", new HeartBeat(1, 1));

            // The listener starts only after the two older records are written, so it has one
            // record of each kind from before its start.
            TopicListener listener = new TopicListener("u", network, "r1", new KafkaConsumerFactory("u", "", network, "127.0.0.1:9092"));
            listener.start();
            server.send("heartbeat", "new-heartbeat", new HeartBeat(2, 2));

            // both records came before their handlers were set
            List<String> bulk = new CopyOnWriteArrayList<>();
            List<String> heartbeats = new CopyOnWriteArrayList<>();
            listener.setBulkQueriesTableListener(r -> bulk.add(r.key()));
            listener.setHeartBeatListener(r -> heartbeats.add(r.key()));
            // The bulk-requests record from before the start is delivered, but the only heartbeat
            // delivered is the one sent after the start, so the old heartbeat is skipped.
            assertEquals(List.of("old-request"), waitFor(bulk, 1));
            assertEquals(List.of("new-heartbeat"), waitFor(heartbeats, 1));
        }
    }

    @Test
    void goesOnAfterAHandlerFails() throws Exception {
        String network = "listen-fail" + System.currentTimeMillis();
        try (TestServer server = new TestServer(network)) {
            TopicListener listener = new TopicListener("u", network, "r1", new KafkaConsumerFactory("u", "", network, "127.0.0.1:9092"));
            listener.start();
            List<String> handled = new CopyOnWriteArrayList<>();
            listener.setRemoteCommandListener((ConsumerRecord<String, Serializable> r) -> {
                handled.add(r.key());
                if (r.key().equals("1")) {
                    throw new IllegalStateException("handler failure");
                }
            });
            server.send("commands", "1", new AgentCommand(1, "ping", "127.0.0.1", List.of()));
            server.send("commands", "2", new AgentCommand(2, "ping", "127.0.0.1", List.of()));
            // The exception thrown for key "1" must not stop the listener: "2" must still reach
            // the handler, after "1".
            assertEquals(List.of("1", "2"), waitFor(handled, 2));
        }
    }
}
