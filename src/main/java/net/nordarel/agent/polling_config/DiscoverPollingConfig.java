/*
 * Finds a polling configuration that answers an SNMP test query from a device address, and
 * remembers the winning name for each address. Candidates are ordered by version, highest first,
 * and the name that last worked for the address is moved to the front. Each candidate is tried in
 * turn by building an SnmpCollector and sending a single get, stopping at the first answer. The
 * result is a PollingConfigStub, or null when no candidate answers.
 */
package net.nordarel.agent.polling_config;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentSkipListMap;

import net.nordarel.agent.common.Utils;
import net.nordarel.agent.snmp.collector.SnmpCollector;
import net.nordarel.agent.snmp.query.GetQuery;
import net.nordarel.agent.snmp.query_manager.SnmpQueryManager;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;
import org.snmp4j.Target;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

public class DiscoverPollingConfig {
    private static final Logger log = Logger.getLogger(new Throwable().getStackTrace()[0].getClassName());

    private final SnmpQueryManager snmp;
    private final PollingConfigurationManager pollingConfigurationManager;

    /**
     * Maps each address to the name of the configuration that last answered. Entries are written
     * on success and never removed here, so an address that fails keeps its earlier name for the
     * next attempt.
     */
    private final Map<String, String> workingPollingConfigurationNames = new ConcurrentSkipListMap<>();

    private final long snmpTimeoutMs;
    private final int snmpRetries;

    public DiscoverPollingConfig(SnmpQueryManager snmp, PollingConfigurationManager pollingConfigurationManager, long snmpTimeoutMs, int snmpRetries) {
        this.snmp = snmp;
        this.pollingConfigurationManager = pollingConfigurationManager;
        this.snmpTimeoutMs = snmpTimeoutMs;
        this.snmpRetries = snmpRetries;
    }

    @Nullable
    public PollingConfigStub discoverPollingConfig(String address, List<String> pollingConfigurations) {
        List<PollingConfiguration> configurations = Lists.newArrayList();
        // Names the manager does not know are dropped without a message; a null or empty name
        // becomes the disabled no-polling configuration instead.
        for (String pc : pollingConfigurations) {
            try {
                configurations.add(pollingConfigurationManager.getByName(pc));
            } catch (PollingConfigError e) {
                // skip it, continue
            }
        }
        return discoverConfiguration(address, configurations);
    }

    @Nullable
    public PollingConfigStub discoverPollingConfig(String address) {
        return discoverConfiguration(address, Lists.newArrayList(pollingConfigurationManager.getPollingConfigurations()));
    }

    /**
     * Both callers pass a freshly built list, so the in-place sort and reordering change no shared
     * collection. Integer.compare avoids subtraction overflow, and List.sort is stable, so
     * configurations with equal versions keep their input order.
     */
    @Nullable
    private PollingConfigStub discoverConfiguration(String address, List<PollingConfiguration> configurations) {
        // Sort by version: highest first
        configurations.sort((o1, o2) -> Integer.compare(o2.getVersion(), o1.getVersion()));

        if (workingPollingConfigurationNames.containsKey(address)) {
            String cachedName = workingPollingConfigurationNames.get(address);
            try {
                // The cached entry is removed before the lookup, so a name that is no longer
                // defined is dropped rather than left in its sorted place. Example: b(v3), a(v2),
                // c(v1) with cached name c becomes c, b, a.
                configurations.removeIf(configuration -> configuration.getName().equals(cachedName));
                PollingConfiguration pc = pollingConfigurationManager.getByName(cachedName);
                configurations.add(0, pc);
            } catch (PollingConfigError e) {
                // cached configuration is no longer defined; try the remaining ones
            }
        }

        // The stream is lazy, so findFirst stops after the first configuration that answers, and
        // later candidates send no query.
        Optional<@Nullable PollingConfigStub> workingOne = configurations.stream()
                .map((PollingConfiguration configuration) -> tryConfiguration(address, configuration.getName()))
                .filter(Objects::nonNull)
                .findFirst();

        if (!workingOne.isPresent()) {
            log.warn(Utils.logPrefix(address, "Could not find working polling configuration for this device. Tried: " + configurations));
            return null;
        }
        workingPollingConfigurationNames.put(address, workingOne.get().getName());
        return workingOne.get();
    }

    @Nullable
    private PollingConfigStub tryConfiguration(String address, String name) {
        SnmpCollector snmpCollector = usePollingConfig(address, name);
        if (trySnmp(snmpCollector)) {
            log.info(Utils.logPrefix(address, "Using snmp polling configuration: address=" + address + "; '" + name + "'"));

            PollingConfiguration pc = snmpCollector.getPollingConfiguration();
            PollingConfigStub stub = new PollingConfigStub();
            stub.setName(pc.getName());
            stub.setType("snmp");
            stub.setVersion(pc.getVersion());

            return stub;
        }
        return null;
    }


    /**
     * If the lookup or collector setup throws, the error is logged and a collector with the
     * no-polling configuration is returned; a successful test query then reports that
     * configuration's name. Retries and timeout are applied only on the normal path.
     */
    private SnmpCollector usePollingConfig(String address, String pcName) {
        log.info(Utils.logPrefix(address, "Trying polling configuration '" + pcName + "'"));
        PollingConfiguration pc = null;
        SnmpCollector collector;
        try {
            pc = pollingConfigurationManager.getByName(pcName);
            collector = new SnmpCollector(snmp, address, pc);
            collector.setRetries(snmpRetries);
            collector.setTimeout(snmpTimeoutMs);
        } catch (Exception e) {
            log.error(e.getMessage());
            collector = new SnmpCollector(snmp, address, PollingConfigurationManager.makeNoPollingConfig());
        }
        return collector;
    }

    /**
     * Sends one get for sysObjectID and treats three results as failure: no value for the OID, the
     * timeout sentinel from SnmpQueryManager, and a value Utils.isNull rejects. Any other value
     * counts as a working configuration.
     */
    private boolean trySnmp(SnmpCollector snmpCollector) {
        OID sysObjectID = new OID(".1.3.6.1.2.1.1.2.0");
        Target target = snmpCollector.getTarget();
        // A collector without a target is still logged, under the label "null".
        String targetName = target != null ? target.getAddress().toString() : "null";
        log.info(Utils.logPrefix(targetName, "Sending test query for " + sysObjectID));
        Map<OID, Variable> res = snmpCollector.execute(new GetQuery(sysObjectID));
        Variable value = res.get(sysObjectID);

        if (value == null) {
            log.warn(Utils.logPrefix(targetName, "Received null response"));
            return false;
        } else if (value.equals(SnmpQueryManager.timeout)) {
            log.warn(Utils.logPrefix(targetName, "Query has timed out"));
            return false;
        } else if (Utils.isNull(value)) {
            log.warn(Utils.logPrefix(targetName, "Received response=" + value));
            return false;
        }
        return true;
    }
}
