/*
 * Writes a Measurements object as one compact JSON object with 'uuid', 'offLine' and, for each
 * measurable in map order, a nested object of 'component', 'type' and 'value'; this is the shape
 * MeasurementsJsonDeserializer reads back. A fresh generator over an in-memory stream is built on
 * each call. A null Measurements becomes the JSON literal null, and a failure while writing is
 * logged and returns an empty array.
 */
package net.nordarel.agent.kafka.serdes;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import net.nordarel.agent.common.Utils;
import net.nordarel.agent.json.JsonObjectMapperFactory;
import net.nordarel.agent.measurements.Measurements;
import net.nordarel.agent.measurements.measurable.Measurable;

import org.apache.kafka.common.serialization.Serializer;
import org.apache.log4j.Logger;

/**
 * Measurements JSON serializer.
 *
 @see Measurements
 */
public class MeasurementsJsonSerializer implements Serializer<Measurements> {
    private static final Logger log = Logger.getLogger(new Throwable().getStackTrace()[0].getClassName());
    private static final ObjectMapper mapper = JsonObjectMapperFactory.createUnIndentedMapper();
    private static final byte[] EMPTY_BYTES = new byte[0];

    /**
     * Inherited from Serializer interface, does nothing.
     */
    @Override
    public void configure(Map<String, ?> configs, boolean isKey) {
    }

    /**
     * Inherited from Serializer interface, does nothing.
     */
    @Override
    public void close() {
    }

    /**
     * Serializes Measurements object into a byte array
     * @param topic Topic name, ignored.
     * @param measurements Measurements object
     * @return byte array
     */
    @Override
    public byte[] serialize(String topic, Measurements measurements) {
        JsonGenerator generator = null;
        ByteArrayOutputStream bas = new ByteArrayOutputStream();
        try {
            generator = mapper.getFactory().createGenerator(bas);
            // Makes NaN and infinite doubles be written as quoted strings rather than bare tokens.
            generator.configure(JsonGenerator.Feature.QUOTE_NON_NUMERIC_NUMBERS, true);
        } catch (IOException e) {
            log.error(e);
        }
        try {
            if (generator != null) {
                bas.reset();
                if (measurements == null) {
                    generator.writeNull();
                    generator.flush();
                    bas.flush();
                    return bas.toByteArray();
                }

                generator.writeStartObject();
                generator.writeStringField("uuid", measurements.getUuid());
                generator.writeBooleanField("offLine", measurements.isOffline());
                // Each measurable is observed here, so the GC rate readings of Measurements, which
                // store their previous totals, advance once per serialization.
                for(Measurable measurable: measurements.getData().values()) {
                    generator.writeFieldName(measurable.name());
                    generator.writeStartObject();
                    generator.writeStringField("component", measurable.component());
                    Object value = measurable.observe();
                    // The type tag is the value's simple class name. For example, a processUptime
                    // of 90.5 is written as {"component":"Process","type":"Double","value":90.5},
                    // and a null value gets the tag 'Null'.
                    generator.writeStringField("type", value != null ? value.getClass().getSimpleName() : "Null");
                    generator.writeObjectField("value", value);
                    generator.writeEndObject();
                }
                generator.writeEndObject();
                // The generator buffers output, so it must be flushed before the stream's bytes
                // are read.
                generator.flush();
                bas.flush();
                // The JSON is logged only when the debug level is above zero, using the platform
                // default charset to turn the bytes into text.
                if (Utils.getDebugLevel() > 0) {
                    log.info("Serialized Measurements:");
                    log.info("\n" + new String(bas.toByteArray()) + "\n");
                }
                return bas.toByteArray();
            }
        } catch (Throwable e) {
            log.error("", e);
        }
        return EMPTY_BYTES;
    }

}
