/*
 * Builds KafkaProducer instances for the bootstrap servers given at construction and the
 * serializer classes each caller picks. It also provides a shared send callback that only logs
 * failed sends.
 */
package net.nordarel.agent.kafka;

import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.serialization.Serializer;
import org.apache.log4j.Logger;

/**
 * Makes Kafka producers that write to the brokers named by nsg_connect.
 */
public class KafkaProducerFactory {
    private static final Logger log = Logger.getLogger(new Throwable().getStackTrace()[0].getClassName());

    private final String connect;

    public KafkaProducerFactory(String uuid, String home, String networkName, String connect) {
        this.connect = connect;
    }

    /**
     * K and V are not checked against the serializer classes, so a mismatch shows up only when a
     * record is serialized at send time.
     */
    public <K, V> KafkaProducer<K, V> make(Class<? extends Serializer> keySerializer,
                                           Class<? extends Serializer> valueSerializer) {
        Properties props = new Properties();
        props.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, connect);
        props.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, keySerializer.getName());
        props.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, valueSerializer.getName());
        // Waits up to 5 ms for more records, so sends made close together can share a batch.
        props.put(ProducerConfig.LINGER_MS_CONFIG, 5);
        return new KafkaProducer<>(props);
    }

    /**
     * Send callback: logs a record that could not be sent.
     */
    public static void onCompletion(RecordMetadata metadata, Exception exception) {
        if (exception != null) {
            // On failure the metadata can be null, so the message names the topic only when the
            // metadata is there.
            log.error("Could not send record to " + (metadata != null ? metadata.topic() : "Kafka"), exception);
        }
    }
}
