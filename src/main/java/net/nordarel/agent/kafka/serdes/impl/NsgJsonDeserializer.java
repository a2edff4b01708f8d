/*
 * Parses Kafka record bytes as JSON into the one target class given at construction, using a
 * single ObjectMapper shared by all instances. It has no no-argument constructor, so a consumer
 * gets it as an instance rather than by class name.
 */
package net.nordarel.agent.kafka.serdes.impl;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

import net.nordarel.agent.json.JsonObjectMapperFactory;

import org.apache.kafka.common.serialization.Deserializer;
import org.apache.log4j.Logger;

public class NsgJsonDeserializer<T extends Serializable> implements Deserializer<T> {
    private static final Logger log = Logger.getLogger(new Throwable().getStackTrace()[0].getClassName());
    private static final ObjectMapper mapper = JsonObjectMapperFactory.createUnIndentedMapper();

    private final Class<T> type;

    public NsgJsonDeserializer(Class<T> type) {
        this.type = type;
    }

    @Override
    public void configure(Map<String, ?> configs, boolean isKey) {
    }

    @Override
    public void close() {
    }

    @Override
    public T deserialize(String topic, byte[] data) {
        // A null value gives null; input that fails to parse is logged and also gives null.
        if (data == null) {
            return null;
        }
        try {
            return mapper.readValue(data, type);
        } catch (IOException e) {
            log.error("", e);
        }
        return null;
    }
}
