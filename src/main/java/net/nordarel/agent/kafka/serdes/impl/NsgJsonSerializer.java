/*
 * Writes any value as one line of JSON through one ObjectMapper shared by all instances, and logs
 * a value Jackson cannot write.
 */
package net.nordarel.agent.kafka.serdes.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;
import java.util.Map;

import net.nordarel.agent.json.JsonObjectMapperFactory;

import org.apache.kafka.common.serialization.Serializer;
import org.apache.log4j.Logger;

public class NsgJsonSerializer<T extends Serializable> implements Serializer<T> {
    private static final Logger log = Logger.getLogger(new Throwable().getStackTrace()[0].getClassName());
    private static final ObjectMapper mapper = JsonObjectMapperFactory.createUnIndentedMapper();

    @Override
    public void configure(Map<String, ?> configs, boolean isKey) {
    }

    @Override
    public void close() {
    }

    @Override
    public byte[] serialize(String topic, T data) {
        try {
            return mapper.writeValueAsBytes(data);
        } catch (JsonProcessingException e) {
            log.error("", e);
        }
        // On a write failure the record goes out with a zero-length value rather than an
        // exception.
        return new byte[0];
    }
}
