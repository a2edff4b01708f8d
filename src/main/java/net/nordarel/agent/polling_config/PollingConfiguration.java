/*
 * Holds every setting of one named polling configuration: protocol, SNMP version, SNMPv3 security
 * fields, password or community, context and two flags. All string fields start empty rather than
 * null. The copy constructor copies all twelve instance fields, so the copy can be changed without
 * touching the source.
 */
package net.nordarel.agent.polling_config;

import java.io.Serializable;

import net.nordarel.agent.common.Constants;

import org.apache.log4j.Logger;

public class PollingConfiguration implements Serializable {
    private static final Logger log = Logger.getLogger(new Throwable().getStackTrace()[0].getClassName());

    /**
     * makeNoPollingConfig sets this to "snmp"; makeFromConfig sets it only when the "protocol" key
     * exists.
     */
    private String protocol = "";
    private String name = "";
    /**
     * Kept when a configuration has no "version" key; makeFromConfig overrides it otherwise.
     */
    private int version = Constants.defaultSnmpVersion;
    private String secLevel = "";
    private String auth = "";
    private String user = "";
    /**
     * makeFromConfig fills this from either "community" or "password", so it also serves as the
     * community string.
     */
    private String password = "";
    private String priv = "";
    private String privPassword = "";
    private String context = "";
    private boolean legacy = false;

    /**
     * True by default, but makeFromConfig sets it from whether the password is non-empty, and the
     * no-polling configuration sets it to false.
     */
    private boolean enablePolling = true;

    public PollingConfiguration() {
    }

    public PollingConfiguration(PollingConfiguration other) {
        this.protocol = other.protocol;
        this.name = other.name;
        this.version = other.version;
        this.secLevel = other.secLevel;
        this.auth = other.auth;
        this.user = other.user;
        this.password = other.password;
        this.priv = other.priv;
        this.privPassword = other.privPassword;
        this.context = other.context;
        this.legacy = other.legacy;
        this.enablePolling = other.enablePolling;
    }


    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getSecLevel() {
        return secLevel;
    }

    public void setSecLevel(String secLevel) {
        this.secLevel = secLevel;
    }

    public String getAuth() {
        return auth;
    }

    public void setAuth(String auth) {
        this.auth = auth;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPriv() {
        return priv;
    }

    public void setPriv(String priv) {
        this.priv = priv;
    }

    public String getPrivPassword() {
        return privPassword;
    }

    public void setPrivPassword(String privPassword) {
        this.privPassword = privPassword;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public boolean isLegacy() {
        return legacy;
    }

    public void setLegacy(boolean legacy) {
        this.legacy = legacy;
    }

    public boolean isEnablePolling() {
        return enablePolling;
    }

    public void setEnablePolling(boolean enablePolling) {
        this.enablePolling = enablePolling;
    }

    @Override
    public String toString() {
        // The password is masked as XXXXXX when set and shown as '' when empty, and user, priv and
        // privPassword are left out. A null password would make isEmpty throw
        // NullPointerException.
        return "PollingConfiguration{" +
                "n='" + name + '\'' +
                ", p=" + protocol +
                ", v=" + version +
                ", c='" + context + '\'' +
                ", a=" + auth +
                ", s=" + secLevel +
                ", pwd=" + (!password.isEmpty() ? "XXXXXX" :"''") +
                ", legacy=" + legacy +
                ", enablePolling=" + enablePolling +
                '}';
    }

}
