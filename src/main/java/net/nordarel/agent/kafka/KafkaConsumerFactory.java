package net.nordarel.agent.kafka;

import java.io.Serializable;
import java.util.Properties;

import net.nordarel.agent.kafka.serdes.NsgAgentSerdes;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;

/**
 * Makes the consumers of the topic listener: string keys, values through NsgAgentSerdes. They
 * belong to no consumer group and commit nothing: the listener assigns and positions them itself.
 */
public class KafkaConsumerFactory {
    private final String connect;

    public KafkaConsumerFactory(String uuid, String home, String networkName, String connect) {
        this.connect = connect;
    }

    /**
     * Each call builds a new consumer, and the caller owns it and must close it.
     */
    public KafkaConsumer<String, Serializable> make() {
        Properties props = new Properties();
        props.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, connect);
        // No offsets are ever committed, so each start places the consumer afresh, with no memory
        // of earlier runs.
        props.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, false);
        props.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
        // Kafka builds the value deserializer from this class name, so that class needs a public
        // no-argument constructor.
        props.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, NsgAgentSerdes.deserializer().getName());
        return new KafkaConsumer<>(props);
    }
}
