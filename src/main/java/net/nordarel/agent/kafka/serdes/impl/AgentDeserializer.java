/*
 * Turns Kafka record bytes back into a Java object through ObjectInputStream, and returns null
 * instead of throwing when that fails.
 */
package net.nordarel.agent.kafka.serdes.impl;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Map;

import org.apache.kafka.common.serialization.Deserializer;
import org.apache.log4j.Logger;

/**
 * Reads back what AgentSerializer writes: a Java-serialized object.
 */
public class AgentDeserializer<T extends Serializable> implements Deserializer<T> {
    private static final Logger log = Logger.getLogger(new Throwable().getStackTrace()[0].getClassName());

    /**
     * Kafka makes the deserializer from its class name through this constructor.
     */
    public AgentDeserializer() {
    }

    /**
     * The given type is not stored, so this behaves exactly like the no-argument constructor.
     */
    public AgentDeserializer(Class<T> type) {
    }

    @Override
    public void configure(Map<String, ?> configs, boolean isKey) {
    }

    @Override
    public void close() {
    }

    @Override
    @SuppressWarnings("unchecked")
    public T deserialize(String topic, byte[] data) {
        // A null or empty value becomes a null record value, with nothing logged.
        if (data == null || data.length == 0) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            // The cast is unchecked, so an object of another class fails only where the caller
            // uses it.
            return (T) in.readObject();
        } catch (Exception e) {
            // Any failure, such as corrupt data or an unknown class, is logged and gives null.
            log.error("Can not deserialize a record of topic " + topic, e);
        }
        return null;
    }
}
