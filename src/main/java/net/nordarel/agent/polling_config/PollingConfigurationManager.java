/*
 * Loads named polling configurations from the "network.polling" subtree of a Typesafe Config,
 * validates them and serves lookups by name. Each load builds a new map holding a built-in "no
 * polling" entry plus every valid configuration, then replaces the previous map as a whole, so
 * names removed from the config disappear. getByName, the lookup the discovery code uses, never
 * returns null.
 */
package net.nordarel.agent.polling_config;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.typesafe.config.Config;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.nordarel.agent.common.Utils;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class PollingConfigurationManager {
    private static final Logger log = Logger.getLogger(new Throwable().getStackTrace()[0].getClassName());

    private static final String POLLING_CONFIGURATIONS_PATH = "network.polling";

    public static final String NO_POLLING = "no polling";

    /**
     * Null only until the constructor's readFromConfig call assigns it.
     */
    private Map<String, PollingConfiguration> pollingConfigurations = null;
    private final List<String> errors = Lists.newArrayList();


    public PollingConfigurationManager(Config config) {
        readFromConfig(config);
    }

    public void readFromConfig(Config config) {
        Map<String, PollingConfiguration> newPc = new ConcurrentHashMap<>();
        // Added first, so a configuration named "no polling" in the config replaces it.
        newPc.put(NO_POLLING, makeNoPollingConfig());

        // Typesafe Config throws ConfigException.Missing when the path is absent, so a config
        // without "network.polling" fails the whole load and the previous map stays.
        Config pollingConfigs = config.getConfig(POLLING_CONFIGURATIONS_PATH);
        for (String name : pollingConfigs.root().keySet()) {
            // Each top-level key is one configuration name; a key whose value is not an object
            // makes getConfig throw.
            PollingConfiguration pc = makeFromConfig(name, pollingConfigs.getConfig(name));
            // validate logs invalid entries, and they are left out of the map.
            if (validate(pc)) {
                newPc.put(pc.getName(), pc);
            }
        }
        if (Utils.getDebugLevel() > 0) {
            log.info("Loaded " + newPc.size() + " polling configurations: ");
            for (String name : newPc.keySet()) {
                log.info("    " + newPc.get(name));
            }
        }
        this.pollingConfigurations = newPc;
    }

    @NotNull
    public static PollingConfiguration makeNoPollingConfig() {
        PollingConfiguration noPolling = new PollingConfiguration();
        noPolling.setName(NO_POLLING);
        noPolling.setProtocol("snmp");
        noPolling.setVersion(2);
        noPolling.setPassword("");
        noPolling.setEnablePolling(false);
        return noPolling;
    }

    @VisibleForTesting
    public PollingConfiguration makeFromConfig(String name, Config scconfig)  {
        PollingConfiguration pc = new PollingConfiguration();
        pc.setName(name);
        if (scconfig.hasPath("protocol"))
            pc.setProtocol(scconfig.getString("protocol"));
        if (scconfig.hasPath("version"))
            pc.setVersion(scconfig.getInt("version"));
        if (scconfig.hasPath("community"))
            pc.setPassword(scconfig.getString("community"));
        if (scconfig.hasPath("secLevel"))
            pc.setSecLevel(scconfig.getString("secLevel"));
        if (scconfig.hasPath("auth"))
            pc.setAuth(scconfig.getString("auth"));
        if (scconfig.hasPath("user"))
            pc.setUser(scconfig.getString("user"));
        if (scconfig.hasPath("password"))
            pc.setPassword(scconfig.getString("password"));
        if (scconfig.hasPath("priv"))
            pc.setPriv(scconfig.getString("priv"));
        if (scconfig.hasPath("privPassword"))
            pc.setPrivPassword(scconfig.getString("privPassword"));

        pc.setEnablePolling(!pc.getPassword().isEmpty());

        return pc;
    }

    /**
     * Only version 3 is checked: auth must be md5 or sha, priv empty, des or aes, and secLevel one
     * of the three levels, all ignoring case.
     */
    boolean validate(PollingConfiguration pc) {
        // Example: version 3 with auth "SHA", no priv and secLevel "authNoPriv" passes. The same
        // entry with an empty auth fails, and any version 2 entry passes unchecked.
        if (pc.getVersion() == 3) {
            String auth = pc.getAuth().toLowerCase();
            if (!auth.equals("md5") && !auth.equals("sha")) {
                log.error("Invalid authentication method '"+pc.getAuth()+"'");
                return false;
            }
            String priv = pc.getPriv().toLowerCase();
            if (!priv.isEmpty() && !priv.equals("des") && !priv.equals("aes")) {
                log.error("Invalid privacy method '"+pc.getPriv()+"'");
                return false;
            }
            switch (pc.getSecLevel().toLowerCase()) {
                case "noauthnopriv":
                case "authnopriv":
                case "authpriv":
                    break;
                default:
                    log.error("Invalid security level '"+pc.getSecLevel()+"'");
                    return false;
            }
        }
        return true;
    }

    /**
     * This also removes the "no polling" entry, so getByName throws for every non-empty name until
     * readFromConfig runs again.
     */
    public void clearCache() {
        this.pollingConfigurations.clear();
    }

    public Collection<PollingConfiguration> getPollingConfigurations() {
        // Returns a live view of the current map; after a reload it still reflects the old map.
        return pollingConfigurations.values();
    }

    @NotNull
    public PollingConfiguration getByName(String confName) throws PollingConfigError {
        // A null or empty name gets a new no-polling configuration, not the stored entry.
        if (confName == null || confName.isEmpty()) {
            return makeNoPollingConfig();
        }
        PollingConfiguration pc = pollingConfigurations.get(confName);
        if (pc == null) {
            throw new PollingConfigError("Undefined polling configuration '" + confName + "'");
        }
        return pc;
    }
}
