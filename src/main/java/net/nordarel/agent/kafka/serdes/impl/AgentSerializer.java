package net.nordarel.agent.kafka.serdes.impl;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

import net.nordarel.agent.common.Utils;
import net.nordarel.agent.json.JsonObjectMapperFactory;

import org.apache.kafka.common.serialization.Serializer;
import org.apache.log4j.Logger;

/**
 * Kafka serializer that turns any Serializable value into bytes through
 * Utils.serializeObjectAsBytes, passing false as the second argument; configure and close do
 * nothing.
 */
public class AgentSerializer<T extends Serializable> implements Serializer<T> {
    private static final Logger log = Logger.getLogger(new Throwable().getStackTrace()[0].getClassName());
    private static final ObjectMapper mapper = JsonObjectMapperFactory.createUnIndentedMapper();
    private static final byte[] EMPTY_BYTES = new byte[0];

    @Override
    public void configure(Map<String, ?> configs, boolean isKey) {
    }

    @Override
    public void close() {

    }

    @Override
    public byte[] serialize(String topic, T data) {
        try {
            return Utils.serializeObjectAsBytes(data, false);
        } catch (IOException e) {
            log.error("", e);
        }
        // An IOException is logged and the shared empty array is returned, so the producer gets
        // zero bytes instead of an exception.
        return EMPTY_BYTES;
    }

}
