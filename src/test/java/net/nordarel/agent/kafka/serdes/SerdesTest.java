/*
 * Round-trips the agent's Kafka payloads through their serializer/deserializer pairs and checks
 * what comes back. Command responses and heartbeats go through the Java-serialization pair, which
 * the test builds reflectively in the way Kafka would. Measurements go through the JSON pair. Both
 * deserializers are also checked to return null for input they cannot read.
 */
package net.nordarel.agent.kafka.serdes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import heartbeat.HeartBeat;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;

import net.nordarel.agent.TestAgent;
import net.nordarel.agent.commands.AgentCommandResponse;
import net.nordarel.agent.commands.BaseAgentResponse;
import net.nordarel.agent.common.Utils;
import net.nordarel.agent.measurements.Measurements;
import net.nordarel.agent.measurements.measurable.impl.BaseMeasurable;

import org.apache.kafka.common.serialization.Deserializer;
import org.apache.kafka.common.serialization.Serializer;
import org.junit.jupiter.api.Test;

class SerdesTest {

    @Test
    @SuppressWarnings("unchecked")
    void agentSerdesRoundTripAsKafkaMakesThem() throws Exception {
        // Kafka makes them from the class names the producer and consumer factories give it
        Serializer<Serializable> serializer = NsgAgentSerdes.serializer().getDeclaredConstructor().newInstance();
        // serializer() and deserializer() return classes, not instances. A class without an
        // accessible no-argument constructor would throw here, just as it would when Kafka loads
        // it.
        Deserializer<Serializable> deserializer = NsgAgentSerdes.deserializer().getDeclaredConstructor().newInstance();

        AgentCommandResponse response = new AgentCommandResponse("uuid-1", 42);
        response.setStatus(BaseAgentResponse.STATUS.WARNING);
        response.getResponse().put("output", "line");
        AgentCommandResponse back = (AgentCommandResponse) deserializer.deserialize("t", serializer.serialize("t", response));
        // The check relies on toString instead of equals, so it only covers the fields that
        // toString prints.
        assertEquals(response.toString(), back.toString());

        HeartBeat heartBeat = (HeartBeat) deserializer.deserialize("t", serializer.serialize("t", new HeartBeat(7, 123L)));
        assertEquals(7, heartBeat.getCycleNumber());
        assertEquals(123L, heartBeat.getCycleTimeStamp());

        // A null payload and bytes that are not a Java serialization stream both give null rather
        // than an exception, so callers must treat null as an unreadable record.
        assertNull(deserializer.deserialize("t", null));
        assertNull(deserializer.deserialize("t", "not java".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void measurementsRoundTripKeepsTypesAndOffLine() {
        TestAgent.useConfig();   // the serializer reads the debug level
        // The Sigar native-library path must be set before the first Measurements is created. The
        // pid entry compared below is never added by this test, so Measurements supplies it
        // itself.
        System.setProperty("org.hyperic.sigar.path", Utils.getSigarLibPath());
        Measurements measurements = new Measurements("uuid-2");
        measurements.add(new BaseMeasurable<>("anInt", "c", () -> 5));
        measurements.add(new BaseMeasurable<>("aDouble", "c", () -> 2.5));
        measurements.add(new BaseMeasurable<>("aString", "comp", () -> "x"));
        measurements.add(new BaseMeasurable<>("aBoolean", "c", () -> true));
        // A supplier returning null checks that an absent value survives the JSON trip as null and
        // is not dropped.
        measurements.add(new BaseMeasurable<>("nothing", "c", () -> null));
        measurements.setOffline(true);

        Measurements back = new MeasurementsJsonDeserializer().deserialize("t",
                new MeasurementsJsonSerializer().serialize("t", measurements));
        assertEquals("uuid-2", back.getUuid());
        assertTrue(back.isOffline());
        // The numbers must come back as their original Java types. assertEquals(5, ...) boxes to
        // Integer, so a Long or Double 5 would fail.
        assertEquals(5, back.getData().get("anInt").observe());
        assertEquals(2.5, back.getData().get("aDouble").observe());
        assertEquals("x", back.getData().get("aString").observe());
        assertEquals("comp", back.getData().get("aString").component());
        assertEquals(true, back.getData().get("aBoolean").observe());
        assertNull(back.getData().get("nothing").observe());
        // Compares against the sender's own reading, so the test never needs to know the actual
        // pid.
        assertEquals(measurements.getData().get("pid").observe(), back.getData().get("pid").observe());
    }

    @Test
    void measurementsDeserializerRejectsNullAndMalformedInput() {
        MeasurementsJsonDeserializer deserializer = new MeasurementsJsonDeserializer();
        byte[] nullJson = new MeasurementsJsonSerializer().serialize("t", null);
        // Whatever bytes the serializer writes for a null Measurements must read back as null.
        assertNull(deserializer.deserialize("t", nullJson));
        assertNull(deserializer.deserialize("t", "{not json".getBytes(StandardCharsets.UTF_8)));
        // None of these is accepted. The first has no uuid, the next has a non-string uuid, and
        // the last has one entry carrying only a value. A single bad entry rejects the whole
        // record instead of being skipped.
        assertNull(deserializer.deserialize("t", "{\"offLine\":true}".getBytes(StandardCharsets.UTF_8)));
        assertNull(deserializer.deserialize("t", "{\"uuid\":5}".getBytes(StandardCharsets.UTF_8)));
        assertNull(deserializer.deserialize("t", "{\"uuid\":\"u\",\"x\":{\"value\":1}}".getBytes(StandardCharsets.UTF_8)));
    }
}
