/*
 * Returns a fresh Jackson ObjectMapper that writes each value as one unindented line of JSON.
 */
package net.nordarel.agent.json;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

public class JsonObjectMapperFactory {

    public static ObjectMapper createUnIndentedMapper() {
        return new ObjectMapper().disable(SerializationFeature.INDENT_OUTPUT);
    }
}
