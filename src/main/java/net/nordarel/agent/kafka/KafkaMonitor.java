package net.nordarel.agent.kafka;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.lang.management.ManagementFactory;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import net.nordarel.agent.common.TableFormatter;

import org.apache.log4j.Logger;

/**
 * Base of the watchdog checks that log the metrics Kafka clients publish as MBeans.
 */
public abstract class KafkaMonitor implements Runnable {
    private static final Logger log = Logger.getLogger("watchdog");

    private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();

    /**
     * The MBeans whose names match the pattern, e.g. "kafka.producer:type=producer-metrics,client-id=*".
     */
    protected Set<ObjectName> scan(String objectNamePattern) {
        try {
            // A null query means no filter. A malformed pattern or a failed query is logged and
            // gives an empty set, so the caller then logs no rows.
            return server.queryNames(new ObjectName(objectNamePattern), null);
        } catch (Exception e) {
            log.error("", e);
        }
        return Collections.emptySet();
    }

    protected String getClientId(ObjectName objectName) {
        // Null when the name has no client-id key.
        return objectName.getKeyProperty("client-id");
    }

    /**
     * The name under which the object's metrics are logged.
     */
    protected abstract String findObject(ObjectName objectName);

    /**
     * Logs the named metrics of each object, one row per object: as a table, or as name=value pairs.
     */
    protected void execute(Set<ObjectName> objectNames, List<String> metricNames, boolean asTable) {
        // Rows are keyed by client id, and the "header" row holds the column titles.
        // ArrayListMultimap keeps each key's values in insertion order, so cells line up with the
        // titles: name, client-id, then the metrics.
        Multimap<String, String> table = ArrayListMultimap.create();
        table.put("header", "name");
        table.put("header", "client-id");
        table.putAll("header", metricNames);
        for (ObjectName objectName : objectNames) {
            String clientId = getClientId(objectName);
            // Objects that share a client-id add their cells to the same row.
            table.put(clientId, findObject(objectName));
            table.put(clientId, clientId);
            for (String metric : metricNames) {
                try {
                    table.put(clientId, String.valueOf(server.getAttribute(objectName, metric)));
                } catch (Exception e) {
                    // An unreadable attribute becomes "?" so the row keeps as many cells as the
                    // header.
                    table.put(clientId, "?");
                }
            }
        }
        if (asTable) {
            TableFormatter.printTable(log, table);
        } else {
            TableFormatter.printKeyValuePairs(log, table);
        }
    }
}
