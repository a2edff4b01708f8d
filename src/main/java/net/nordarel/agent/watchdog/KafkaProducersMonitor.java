/*
 * Maps Kafka producer metric MBeans back to the names under which producers were registered, and
 * on each run logs a fixed set of producer metrics for the MBeans matching the producer-metrics
 * pattern. Producers must be registered before run for their names to be resolved. A shared
 * instance is available alongside the public constructor.
 */
package net.nordarel.agent.watchdog;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.management.ObjectName;

import net.nordarel.agent.kafka.KafkaMonitor;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.common.Metric;
import org.apache.kafka.common.MetricName;
import org.apache.log4j.Logger;

public class KafkaProducersMonitor extends KafkaMonitor {
    private static final String LOGGER_NAME = "watchdog";
    private static final Logger log = Logger.getLogger(LOGGER_NAME);
    private static final KafkaProducersMonitor instance = new KafkaProducersMonitor();
    private static final List<String> METRIC_NAMES = Lists.newArrayList(
        "record-size-avg", "record-size-max", "record-send-rate", "record-error-rate", "record-queue-time-avg", "record-retry-total", "incoming-byte-rate", "outgoing-byte-rate");

    public static KafkaProducersMonitor getInstance() {
        return instance;
    }

    /**
     * Sorted by name, so when several producers carry the same client id, findObject returns the
     * alphabetically first name.
     */
    private final Map<String,KafkaProducer<?,?>> producers = new TreeMap<>();

    public KafkaProducersMonitor() {}

    public void registerProducer(String name, KafkaProducer<?,?> producer) {
        producers.put(name, producer);
    }

    /**
     * Checks every metric of every registered producer for a client-id tag equal to the MBean's
     * client id, and returns that producer's name, or an empty string when nothing matches.
     */
    @Override
    protected String findObject(ObjectName oname) {
        String clientId = getClientId(oname);

        for (String name: producers.keySet()) {
            Map<MetricName, ? extends Metric> metrics = producers.get(name).metrics();
            for (MetricName mn: metrics.keySet()) {
                if (mn.tags().get("client-id").equals(clientId)) {
                    return name;
                }
            }
        }
        return "";
    }

    public void run() {
        log.info("Kafka producer metrics: ");
        Set<ObjectName> mBeanServerObjectNames = scan("kafka.producer:type=producer-metrics,client-id=*");
        execute(mBeanServerObjectNames, METRIC_NAMES, false);
    }
}
