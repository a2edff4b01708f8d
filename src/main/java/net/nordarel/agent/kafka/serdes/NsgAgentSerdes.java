package net.nordarel.agent.kafka.serdes;

import java.io.Serializable;

import net.nordarel.agent.kafka.serdes.impl.AgentDeserializer;
import net.nordarel.agent.kafka.serdes.impl.AgentSerializer;
import net.nordarel.agent.kafka.serdes.impl.NsgJsonDeserializer;
import net.nordarel.agent.kafka.serdes.impl.NsgJsonSerializer;

import org.apache.kafka.common.serialization.Deserializer;
import org.apache.kafka.common.serialization.Serde;
import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.common.serialization.Serializer;

/**
 * Agent collection of Serializer/Deserializer pairs used by NSG Kafka topics
 */
public class NsgAgentSerdes {

    /**
     * Serde using the Json serializer/deserializer
     * @param type of serializable object
     * @param <T> type of serializable object
     * @return Serde
     */
    private static <T extends Serializable> Serde<T> Json(Class<T> type) {
        // Kept as an alternative; serdeFrom below uses Binary, not this JSON pair.
        return Serdes.serdeFrom(new NsgJsonSerializer<>(), new NsgJsonDeserializer<>(type));
    }

    /**
     * Serde using the Binary serializer/deserializer
     * @param type of serializable object
     * @param <T> type of serializable object
     * @return Serde
     */
    private static <T extends Serializable> Serde<T> Binary(Class<T> type) {
        return Serdes.serdeFrom(new AgentSerializer<>(), new AgentDeserializer<>(type));
    }

    /**
     * Generic method for serialization/deserialization
     * @param type of serializable object
     * @param <T> type of serializable object
     * @return Serde
     */
    public static <T extends Serializable> Serde<T> serdeFrom(Class<T> type) {
        // All public serdes from this class use the binary pair; changing this switches the wire
        // format for every topic that uses it.
        return Binary(type);
    }

    /**
     * Reveals serializer type
     * @param <T> serializer type
     * @return Serializer
     */
    public static <T extends Serializer> Class<? extends Serializer> serializer() {
        // Must stay paired with deserializer() below, since producer and consumer configured by
        // class name have to agree on format.
        return AgentSerializer.class;
    }

    /**
     * Reveals deserializer type
     * @param <T> deserializer type
     * @return Deserializer
     */
    public static <T extends Deserializer> Class<? extends Deserializer> deserializer() {
        return AgentDeserializer.class;
    }

    /**
     * Fully qualified name, in the form Kafka expects for a serializer class setting.
     */
    public static String serializerClassName() {
        return serializer().getName();
    }
}
