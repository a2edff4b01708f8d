package net.nordarel.agent;

import java.io.Serializable;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Predicate;

import net.nordarel.agent.common.Utils;
import net.nordarel.agent.kafka.serdes.impl.AgentDeserializer;
import net.nordarel.agent.kafka.serdes.impl.AgentSerializer;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.Deserializer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;

/**
 * The monitoring server's side in tests: writes to the agent's topics and reads what the agent
 * writes from the moment it is made.
 */
public class TestServer implements AutoCloseable {
    private final String network;
    private final KafkaProducer<String, Serializable> producer;
    private final KafkaConsumer<String, Object> consumer;

    public TestServer(String network, String... topics) throws InterruptedException {
        this(network, new AgentDeserializer<>(), topics);
    }

    @SuppressWarnings("unchecked")
    public TestServer(String network, Deserializer<?> deserializer, String... topics) throws InterruptedException {
        this.network = network;
        Properties props = new Properties();
        props.put("bootstrap.servers", "127.0.0.1:9092");
        producer = new KafkaProducer<>(props, new StringSerializer(), new AgentSerializer<>());
        consumer = new KafkaConsumer<>(props, new StringDeserializer(), (Deserializer<Object>) deserializer);
        List<TopicPartition> partitions = new ArrayList<>();
        for (String topic : topics) {
            String name = Utils.topic(network, topic);
            List<PartitionInfo> found;
            // Waits, with no time limit, until the broker reports at least one partition for the
            // topic.
            while ((found = consumer.partitionsFor(name)).isEmpty()) {
                Thread.sleep(200);
            }
            found.forEach(p -> partitions.add(new TopicPartition(name, p.partition())));
        }
        // Partitions are assigned directly instead of subscribed, so no consumer group takes part.
        consumer.assign(partitions);
        consumer.seekToEnd(partitions);
        // seekToEnd takes effect lazily; asking for each position fixes the offsets now, so
        // records the test sends later are not skipped.
        partitions.forEach(consumer::position);
    }

    public void send(String topic, String key, Serializable value) throws Exception {
        // get blocks until the broker acknowledges the record, so the record is stored before send
        // returns.
        producer.send(new ProducerRecord<>(Utils.topic(network, topic), key, value)).get();
    }

    /**
     * The values of the given type that pass the filter, read until count of them came or the
     * time ran out.
     */
    public <T> List<T> collect(Class<T> type, Predicate<T> filter, int count, long timeoutMs) {
        List<T> found = new ArrayList<>();
        long end = System.currentTimeMillis() + timeoutMs;
        // Matches are added a whole poll batch at a time, so with count 1 a batch holding two
        // matches returns both. Records that fail the type or filter test are consumed, and no
        // later collect sees them.
        while (found.size() < count && System.currentTimeMillis() < end) {
            for (ConsumerRecord<String, Object> record : consumer.poll(Duration.ofMillis(200))) {
                if (type.isInstance(record.value()) && filter.test(type.cast(record.value()))) {
                    found.add(type.cast(record.value()));
                }
            }
        }
        return found;
    }

    @Override
    public void close() {
        producer.close();
        consumer.close();
    }
}
