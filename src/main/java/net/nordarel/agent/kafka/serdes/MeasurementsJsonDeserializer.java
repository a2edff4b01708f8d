/*
 * Rebuilds a Measurements object from the JSON that MeasurementsJsonSerializer writes. That JSON
 * is a top-level object with 'uuid' and 'offLine', plus one nested object per measurable holding
 * 'component', 'type' and 'value'. deserialize walks the fields twice: first to read the uuid the
 * Measurements constructor needs, then to add one fixed-value measurable per remaining field,
 * using getValue to turn the type tag back into a Java value. Each failure is logged and yields
 * null instead of an exception.
 */
package net.nordarel.agent.kafka.serdes;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Iterator;
import java.util.Map;

import net.nordarel.agent.json.JsonObjectMapperFactory;
import net.nordarel.agent.measurements.Measurements;
import net.nordarel.agent.measurements.measurable.impl.BaseMeasurable;

import org.apache.kafka.common.serialization.Deserializer;
import org.apache.log4j.Logger;

/**
 * Measurements JSON deserializer
 *
 @see Measurements
 */
public class MeasurementsJsonDeserializer implements Deserializer<Measurements> {
    private static final Logger log = Logger.getLogger(new Throwable().getStackTrace()[0].getClassName());
    private static final ObjectMapper mapper = JsonObjectMapperFactory.createUnIndentedMapper();

    /**
     * Inherited from Deserializer interface, does nothing.
     */
    @Override
    public void configure(Map<String, ?> configs, boolean isKey) {
    }

    /**
     * Inherited from Deserializer interface, does nothing.
     */
    @Override
    public void close() {

    }

    /**
     * Deserializes Measurements object from byte array
     * @param topic Topic name - ignored.
     * @param data byte array
     * @return Measurements
     */
    @Override
    public Measurements deserialize(String topic, byte[] data) {
        try {
            JsonNode tree = mapper.readTree(data);
            if (tree == null) {
                log.error("[1] Can not deserialize Measurements object");
                return null;
            }
            String uuid = "";
            boolean offLine = false;
            // The first pass only collects uuid and offLine, because the Measurements constructor
            // needs the uuid before any measurable can be added.
            Iterator<Map.Entry<String, JsonNode>> iter = tree.fields();
            while(iter.hasNext()) {
                Map.Entry<String, JsonNode> ent = iter.next();
                if (ent.getKey().equals("uuid")) {
                    JsonNode value = ent.getValue();
                    if (value.isTextual()) {
                        uuid = value.asText();
                    } else {
                        log.error("[2] Can not deserialize Measurements object: field 'uuid' is not textual");
                        return null;
                    }
                } else if (ent.getKey().equals("offLine")) {
                    JsonNode value = ent.getValue();
                    // asBoolean coerces rather than checks, so a non-boolean value still gives a
                    // result, and a missing key leaves false.
                    offLine = value.asBoolean();
                }

            }
            // An empty textual uuid is treated the same as a missing one.
            if (uuid.isEmpty()) {
                log.error("[3] Can not deserialize Measurements object: field 'uuid' is missing");
                return null;
            }
            // The constructor registers its own live readings; a received field with the same name
            // replaces that reading, since add keys the map by name.
            Measurements measurements = new Measurements(uuid);
            measurements.setOffline(offLine);
            iter = tree.fields();
            while(iter.hasNext()) {
                Map.Entry<String, JsonNode> ent = iter.next();
                String field = ent.getKey();
                if (field.equals("uuid") || field.equals("offLine"))
                    continue;
                JsonNode node = ent.getValue();
                // findValue searches this node and its descendants, and a missing component
                // becomes an empty string.
                JsonNode compValue = node.findValue("component");
                String component = compValue != null ? compValue.asText() : "";
                Object value = getValue(node);
                // The value is captured once, so the rebuilt measurable reports what was received,
                // not a live reading.
                measurements.add(new BaseMeasurable<>(field, component, () -> value));
            }
            return measurements;
        } catch (Exception e) {
            log.error("[4] Can not deserialize Measurements object: unknown exception: ", e);
        }
        return null;
    }

    /**
     * Maps the 'type' tag, which is the simple class name written by the serializer, back to a
     * Java value. For example {"type":"Long","value":42} gives the Long 42, 'Null' gives null, and
     * unrecognised tags fall back to the text form.
     */
    private Object getValue(JsonNode node) {
        JsonNode nodeValue = node.findValue("value");
        String type = node.findValue("type").asText();
        switch (type) {
            case "Integer":
                return nodeValue.asInt();
            case "Long":
                return nodeValue.asLong();
            case "Double":

                return nodeValue.asDouble();
            case "Boolean":
                return nodeValue.asBoolean();
            case "Null":
                return null;
            case "String":
                return nodeValue.asText();
            default:
                return nodeValue.asText();
        }
    }
}
