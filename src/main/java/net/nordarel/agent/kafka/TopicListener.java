/*
 * Gives each of four topics a Listener that owns one consumer, built when TopicListener is
 * constructed. start() launches a daemon thread per listener, and each thread finds the topic's
 * partitions, assigns them without a consumer group, seeks to the start or end, and then polls
 * forever. Each record goes to the handler if one is set, or into a backlog that setHandler
 * replays. dispatch and setHandler lock on the same Listener, so the backlog always reaches the
 * handler before any newer record. The static instance is only a holder: it stays null until
 * setInstance is called.
 */
package net.nordarel.agent.kafka;

import java.io.Serializable;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.nordarel.agent.common.Utils;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.TimeoutException;
import org.apache.log4j.Logger;

/**
 * Reads the topics the agent takes its work from and hands each record to the handler set for
 * that topic. Every topic has its own consumer and thread, so a slow command does not hold up
 * heartbeats. The bulk-request topic is read from its beginning at every start; the others from
 * the moment start() returns. Records that arrive before their handler is set are kept for it.
 */
public class TopicListener {
    private static final Logger log = Logger.getLogger(new Throwable().getStackTrace()[0].getClassName());

    /** Topic names within the network (see Utils.topic); the monitoring server writes to them. */
    public static final String HEARTBEAT_TOPIC = "heartbeat";
    /**
     * Joined with the region, e.g. region "eu" gives "bulk-requests.eu", which Utils.topic then
     * prefixes with the sanitized network name and a dot.
     */
    public static final String BULK_REQUESTS_TOPIC_PREFIX = "bulk-requests.";
    public static final String COMMANDS_TOPIC = "commands";
    public static final String QUERIES_TOPIC = "queries";

    /**
     * getInstance never creates one; it returns whatever setInstance last stored, or null.
     */
    private static TopicListener instance = null;

    private final Listener heartbeats;
    private final Listener bulkRequests;
    private final Listener commands;
    private final Listener queries;

    public static TopicListener getInstance() {
        return instance;
    }

    public static void setInstance(TopicListener instance) {
        TopicListener.instance = instance;
    }

    public TopicListener(String uuid, String networkName, String region, KafkaConsumerFactory consumerFactory) {
        heartbeats = new Listener(consumerFactory, Utils.topic(networkName, HEARTBEAT_TOPIC), false);
        bulkRequests = new Listener(consumerFactory, Utils.topic(networkName, BULK_REQUESTS_TOPIC_PREFIX + region), true);
        commands = new Listener(consumerFactory, Utils.topic(networkName, COMMANDS_TOPIC), false);
        queries = new Listener(consumerFactory, Utils.topic(networkName, QUERIES_TOPIC), false);
    }

    /**
     * Starts reading all topics; returns once every consumer has its start position.
     */
    public void start() {
        // Every thread starts before any wait, so the four listeners position at the same time.
        // Each wait lasts up to two minutes, and start() returns even if a listener is still not
        // positioned.
        List<Listener> all = List.of(heartbeats, bulkRequests, commands, queries);
        all.forEach(Listener::start);
        for (Listener listener : all) {
            listener.awaitPositioned();
        }
    }

    /**
     * Handlers can be set before or after start(); records read before then are replayed in order
     * when the handler is set.
     */
    public void setHeartBeatListener(Consumer<ConsumerRecord<String, Serializable>> handler) {
        heartbeats.setHandler(handler);
    }

    public void setBulkQueriesTableListener(Consumer<ConsumerRecord<String, Serializable>> handler) {
        bulkRequests.setHandler(handler);
    }

    public void setRemoteCommandListener(Consumer<ConsumerRecord<String, Serializable>> handler) {
        commands.setHandler(handler);
    }

    public void setRemoteQueryListener(Consumer<ConsumerRecord<String, Serializable>> handler) {
        queries.setHandler(handler);
    }

    private static class Listener implements Runnable {
        private final KafkaConsumer<String, Serializable> consumer;
        private final String topic;
        private final boolean fromBeginning;
        /**
         * Released once, after the consumer's positions are fixed, and awaited by awaitPositioned.
         */
        private final CountDownLatch positioned = new CountDownLatch(1);
        /**
         * Guarded by this Listener's monitor, and grows without limit for as long as no handler is
         * set.
         */
        private final List<ConsumerRecord<String, Serializable>> pending = new ArrayList<>();
        private Consumer<ConsumerRecord<String, Serializable>> handler = null;

        Listener(KafkaConsumerFactory consumerFactory, String topic, boolean fromBeginning) {
            this.consumer = consumerFactory.make();
            this.topic = topic;
            this.fromBeginning = fromBeginning;
        }

        void start() {
            Thread thread = new Thread(this, "listener-" + topic);
            // A daemon thread, so the JVM can exit while the poll loop is still running.
            thread.setDaemon(true);
            thread.start();
        }

        void awaitPositioned() {
            try {
                // await returns false on timeout; the thread keeps trying in the background.
                if (!positioned.await(2, TimeUnit.MINUTES)) {
                    log.warn("Topic " + topic + " is not available yet; its listener keeps trying");
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller of start() can still see it.
                Thread.currentThread().interrupt();
            }
        }

        @Override
        public void run() {
            try {
                assignAndPosition();
                // The loop ends only through an exception; each poll waits up to 500 ms for
                // records.
                while (true) {
                    for (ConsumerRecord<String, Serializable> record : consumer.poll(Duration.ofMillis(500))) {
                        dispatch(record);
                    }
                }
            } catch (Exception e) {
                // After this the thread ends and the topic is no longer read; nothing restarts it.
                log.error("Listener of topic " + topic + " stopped", e);
            }
        }

        private void assignAndPosition() throws InterruptedException {
            List<TopicPartition> partitions = List.of();
            // Retries until the topic has partitions: a 30-second lookup that times out is logged
            // and retried, and a 500 ms pause follows each empty result. An interrupt during the
            // pause stops the listener through run's catch.
            while (partitions.isEmpty()) {
                try {
                    // asking for the topic's partitions creates the topic on a broker that allows it
                    partitions = consumer.partitionsFor(topic, Duration.ofSeconds(30)).stream()
                            .map(p -> new TopicPartition(p.topic(), p.partition()))
                            .collect(Collectors.toList());
                } catch (TimeoutException e) {
                    log.warn("Waiting for topic " + topic + ": " + e.getMessage());
                }
                if (partitions.isEmpty()) {
                    Thread.sleep(500);
                }
            }
            // assign rather than subscribe, so there is no group, no rebalancing and no committed
            // offset.
            consumer.assign(partitions);
            if (fromBeginning) {
                // Replays the whole bulk-request topic at each start.
                consumer.seekToBeginning(partitions);
            } else {
                // Skips history, so only records written after positioning are read.
                consumer.seekToEnd(partitions);
            }
            // position() fixes the lazy seeks now, so nothing sent after this point is missed
            partitions.forEach(consumer::position);
            log.info("Listening on " + topic + (fromBeginning ? " from its beginning" : ""));
            // Counted down only after position() has fixed the seeks, so start() cannot return
            // before the start points are settled.
            positioned.countDown();
        }

        synchronized void setHandler(Consumer<ConsumerRecord<String, Serializable>> handler) {
            // The backlog is drained on the caller's thread while the lock is held, so the
            // listener thread waits until the drain ends; later records are handled on the
            // listener thread.
            this.handler = handler;
            pending.forEach(this::handle);
            pending.clear();
        }

        private synchronized void dispatch(ConsumerRecord<String, Serializable> record) {
            if (handler == null) {
                pending.add(record);
            } else {
                handle(record);
            }
        }

        private void handle(ConsumerRecord<String, Serializable> record) {
            try {
                // A handler exception is logged and swallowed, so one bad record does not stop the
                // topic's loop.
                handler.accept(record);
            } catch (Exception e) {
                log.error("Handler of topic " + topic + " failed on " + record, e);
            }
        }
    }
}
