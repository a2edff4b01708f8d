/*
 * STAND-IN for the monitoring server that commands agents; that server is not part of this
 * project and is not rebuilt. This small program plays its part over the real Kafka broker with
 * the agent's own classes, so Java serialization matches. It reads the agent's configuration file
 * (-DCONFIG) for nsg_connect, network.name and region, takes typed lines on stdin and prints every
 * record the agent writes to agent-response.<region>, command-responses and nsg-status.
 *
 * Run (after mvn package):
 *   java -cp "target/agent-1.0.0.jar:target/lib/*" -DCONFIG=conf/agent.conf stubs/MonitoringServerStandIn.java
 *
 * Lines ("-" stands for an empty value):
 *   hb [CYCLE [AGE_MS]]        heartbeat: next cycle number (or CYCLE), stamped now (less AGE_MS)
 *   bulk KEY TYPE COMMAND DEVID ADDRESS PC INTERVAL_MS [REST]
 *                              bulk request into the table; REST is fping's parameters for type
 *                              icmp, else the blocks: "OFFSET_MS: handle; handle | OFFSET_MS: handle"
 *   updated_at                 the marker: requests put before it are skipped
 *   region NAME                region the next commands and queries are for (default "-", any)
 *   cmd COMMAND ADDRESS [ARG...]      an AgentCommand
 *   get PC ADDRESS OID...  /  walk PC ADDRESS OID      an AgentQuery
 *   quit
 */

import com.typesafe.config.Config;

import heartbeat.HeartBeat;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringJoiner;

import net.nordarel.agent.commands.AgentCommand;
import net.nordarel.agent.commands.AgentQuery;
import net.nordarel.agent.common.Utils;
import net.nordarel.agent.config.ConfigManager;
import net.nordarel.agent.kafka.TopicListener;
import net.nordarel.agent.kafka.serdes.MeasurementsJsonDeserializer;
import net.nordarel.agent.kafka.serdes.impl.AgentDeserializer;
import net.nordarel.agent.kafka.serdes.impl.AgentSerializer;
import net.nordarel.agent.measurements.Measurements;
import net.nordarel.agent.measurements.measurable.Measurable;
import net.nordarel.agent.poller.AgentResponse;
import net.nordarel.agent.poller.requests.BulkRequest;
import net.nordarel.agent.poller.requests.ReqBlock;
import net.nordarel.agent.snmp.DoubleVariable;
import net.nordarel.agent.snmp.query.GetQuery;
import net.nordarel.agent.snmp.query.Query;
import net.nordarel.agent.snmp.query.WalkQuery;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

public class MonitoringServerStandIn {
    private static String network;
    private static String region;
    private static KafkaProducer<String, Serializable> producer;
    private static int cycle = (int) (System.currentTimeMillis() / 1000);
    private static long nextId = 1;
    private static String targetRegion = "";

    public static void main(String[] args) throws Exception {
        // status records are read back into Measurements, which loads Sigar's native library
        System.setProperty("org.hyperic.sigar.path", Utils.getSigarLibPath());
        Config config = ConfigManager.load();
        String connect = config.getString("nsg_connect");
        network = config.getString("network.name");
        region = config.getString("region");

        Properties props = new Properties();
        props.put("bootstrap.servers", connect);
        producer = new KafkaProducer<>(props, new StringSerializer(), new AgentSerializer<>());

        KafkaConsumer<byte[], byte[]> consumer = new KafkaConsumer<>(props, new ByteArrayDeserializer(), new ByteArrayDeserializer());
        List<TopicPartition> partitions = new ArrayList<>();
        for (String name : List.of("agent-response." + region, "command-responses", "nsg-status")) {
            // the first look-up of a new topic creates it and finds no partition yet
            List<PartitionInfo> found;
            while ((found = consumer.partitionsFor(Utils.topic(network, name), Duration.ofSeconds(30))).isEmpty()) {
                Thread.sleep(500);
            }
            found.forEach(p -> partitions.add(new TopicPartition(p.topic(), p.partition())));
        }
        consumer.assign(partitions);
        consumer.seekToEnd(partitions);
        partitions.forEach(consumer::position);
        Thread printer = new Thread(() -> print(consumer), "printer");
        printer.setDaemon(true);
        printer.start();
        System.out.println("stand-in server ready: network=" + network + " region=" + region);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            try {
                if (!line.isBlank()) {
                    handle(line.trim());
                }
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
        }
        producer.close();
    }

    private static void handle(String line) {
        String[] w = line.split("\\s+");
        switch (w[0]) {
            case "hb": {
                cycle = w.length > 1 ? Integer.parseInt(w[1]) : cycle + 1;
                long age = w.length > 2 ? Long.parseLong(w[2]) : 0;
                send(TopicListener.HEARTBEAT_TOPIC, "hb", new HeartBeat(cycle, System.currentTimeMillis() - age));
                break;
            }
            case "bulk": {
                String[] f = line.split("\\s+", 9);
                String rest = f.length > 8 ? f[8] : "";
                boolean icmp = f[2].equalsIgnoreCase("icmp");
                send(TopicListener.BULK_REQUESTS_TOPIC_PREFIX + region, f[1], new BulkRequest(f[2], f[3],
                        icmp ? rest : "", Integer.parseInt(f[4]), value(f[5]), value(f[6]), Integer.parseInt(f[7]),
                        2, 2000, 10, System.currentTimeMillis(), icmp ? List.of() : blocks(rest)));
                break;
            }
            case "updated_at":
                send(TopicListener.BULK_REQUESTS_TOPIC_PREFIX + region, "updated_at", new BulkRequest("updated_at", "",
                        "", 0, "", "", 0, 0, 0, 0, System.currentTimeMillis(), List.of()));
                break;
            case "region":
                targetRegion = value(w[1]);
                break;
            case "cmd": {
                AgentCommand command = new AgentCommand(nextId++, w[1], value(w[2]),
                        Arrays.asList(w).subList(3, w.length));
                command.setExecuteOnRegion(targetRegion);
                send(TopicListener.COMMANDS_TOPIC, String.valueOf(command.getId()), command);
                break;
            }
            case "get":
            case "walk": {
                Query query = w[0].equals("get") ? new GetQuery() : new WalkQuery();
                for (int i = 3; i < w.length; i++) {
                    query.addOid(new OID(w[i]));
                }
                AgentQuery q = new AgentQuery(nextId++, w[2], value(w[1]), query);
                q.setRetries(2);
                q.setTimeoutMs(2000);
                q.setMaxRepetitions(10);
                q.setExecuteOnRegion(targetRegion);
                send(TopicListener.QUERIES_TOPIC, String.valueOf(q.getId()), q);
                break;
            }
            default:
                System.out.println("unknown line: " + line);
        }
    }

    private static String value(String word) {
        return word.equals("-") ? "" : word;
    }

    // "0: 1.3.6.1.2.1.1.1.0; 1.3.6.1.2.1.1.5.0 | 2000: 1.3.6.1.2.1.1.3.0"
    private static List<ReqBlock> blocks(String spec) {
        List<ReqBlock> blocks = new ArrayList<>();
        for (String block : spec.split("\\|")) {
            String[] parts = block.split(":", 2);
            List<String> handles = new ArrayList<>();
            for (String handle : parts[1].split(";")) {
                handles.add(handle.trim());
            }
            blocks.add(new ReqBlock(handles, Long.parseLong(parts[0].trim()) * 1_000_000));
        }
        return blocks;
    }

    private static void send(String name, String key, Serializable value) {
        producer.send(new ProducerRecord<>(Utils.topic(network, name), key, value));
        producer.flush();
        System.out.println("sent " + value);
    }

    private static void print(KafkaConsumer<byte[], byte[]> consumer) {
        AgentDeserializer<Serializable> agentDeserializer = new AgentDeserializer<>();
        MeasurementsJsonDeserializer statusDeserializer = new MeasurementsJsonDeserializer();
        while (true) {
            for (ConsumerRecord<byte[], byte[]> record : consumer.poll(Duration.ofMillis(500))) {
                String text;
                if (record.topic().endsWith("nsg-status")) {
                    text = format(statusDeserializer.deserialize(record.topic(), record.value()));
                } else {
                    Object value = agentDeserializer.deserialize(record.topic(), record.value());
                    text = value instanceof AgentResponse ? format((AgentResponse) value) : String.valueOf(value);
                }
                System.out.println(record.topic() + ": " + text);
            }
        }
    }

    private static String format(AgentResponse r) {
        StringJoiner values = new StringJoiner(", ", "{", "}");
        for (Map.Entry<String, Variable> e : r.getValues().entrySet()) {
            Variable v = e.getValue();
            values.add(e.getKey() + "=" + (v instanceof DoubleVariable ? ((DoubleVariable) v).asDouble() : v));
        }
        return r.getRole() + " cycle=" + r.getCycleNumber() + " address=" + r.getAddress()
                + " expectedEoc=" + r.getExpectedNumberOfEoc() + " numQueries=" + r.getNumQueries()
                + " responses=" + r.getResponseCounter() + " timeouts=" + r.getTimeoutCounter()
                + " rttMs=" + r.getLastSnmpRttMs() + " values=" + values;
    }

    private static String format(Measurements m) {
        if (m == null) {
            return "unreadable status record";
        }
        StringJoiner values = new StringJoiner(", ");
        for (Measurable<?> measurable : m.getData().values()) {
            values.add(measurable.name() + "=" + measurable.observe());
        }
        return "uuid=" + m.getUuid() + " offLine=" + m.isOffline() + " " + values;
    }
}
