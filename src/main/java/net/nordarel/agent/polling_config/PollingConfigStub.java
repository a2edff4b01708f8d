/*
 * Small serializable record of the configuration chosen for a device: its name, type, version and
 * context. It converts to and from a string map under "polling-config-*" keys, and polling counts
 * as enabled unless the name is "no polling".
 */
package net.nordarel.agent.polling_config;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

/** Mutable polling config descriptor.
*/
public class PollingConfigStub implements Serializable {
    private static final long serialVersionUID = 42L;
    public static final String NO_POLLING_NAME = "no polling";
    public static final String SCRIPTED_NAME = "scripted";
    /**
     * Both constants are shared instances of a mutable class; the copy constructor gives an
     * independent instance that can be changed.
     */
    public static final PollingConfigStub NO_POLLING = new PollingConfigStub(NO_POLLING_NAME, NO_POLLING_NAME, 1);
    public static final PollingConfigStub SCRIPTED = new PollingConfigStub(SCRIPTED_NAME, SCRIPTED_NAME, 1);

    private String name;
    private String type;
    private int version;
    private String context = "";

    /**
     * Starts with the no-polling name and an empty type, so isPollingEnabled returns false until a
     * name is set.
     */
    public PollingConfigStub() {
        this.name = NO_POLLING_NAME;
        this.type = "";
        this.version = 1;
    }

    public PollingConfigStub(String name, String type, int version) {
        this.name = name;
        this.type = type;
        this.version = version;
    }

    public PollingConfigStub(PollingConfigStub other) {
        this.name = other.name;
        this.type = other.type;
        this.version = other.version;
        this.context = other.context;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public int getVersion() {
        return version;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public boolean isPollingEnabled() {
        // The comparison ignores case, so "No Polling" also disables polling.
        return !name.equalsIgnoreCase(NO_POLLING_NAME);
    }


    @Override
    public String toString() {
        // The type is left out of the text form.
        return "PollingConfigStub{" +
                "name='" + name + '\'' +
                ", version=" + version +
                ", context='" + context + '\'' +
                '}';
    }

    /**
     * TreeMap keeps the keys sorted. Context is not included, and fromMap does not read it either.
     */
    public Map<String, String> toMap() {
        Map<String, String> resp = new TreeMap<>();
        resp.put("polling-config-name", name);
        resp.put("polling-config-type", type);
        resp.put("polling-config-version", String.valueOf(version));
        return resp;
    }

    /**
     * Only keys that are present overwrite fields. A key that is present with a null value throws
     * NullPointerException on toString.
     */
    public void fromMap(Map<String, Object> resp) {
        if (resp.containsKey("polling-config-name")) {
            setName(resp.get("polling-config-name").toString());
        }
        if (resp.containsKey("polling-config-type")) {
            setType(resp.get("polling-config-type").toString());
        }
        try {
            if (resp.containsKey("polling-config-version")) {
                // "7" sets version 7, while "v7" fails to parse and leaves the version unchanged.
                setVersion(Integer.parseInt(resp.get("polling-config-version").toString()));
            }
        } catch (NumberFormatException e) {
            // keep the current version if the value is not a number
        }
    }
}
