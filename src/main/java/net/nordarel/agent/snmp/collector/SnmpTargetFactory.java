/*
 * Builds the SNMP4J target for one address from a polling configuration, always over UDP port 161,
 * with retries and timeout taken from Constants. It returns null for any protocol other than snmp.
 * Versions below 3 get a community target. Version 3 and above get a user target under the USM
 * security model, and the USM user is also registered on the given Snmp session so that session
 * can authenticate and encrypt for that user.
 */
package net.nordarel.agent.snmp.collector;

import net.nordarel.agent.common.Constants;
import net.nordarel.agent.common.Utils;
import net.nordarel.agent.polling_config.PollingConfiguration;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;
import org.snmp4j.CommunityTarget;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.UserTarget;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModel;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;

public class SnmpTargetFactory {
    private static final Logger log = Logger.getLogger(new Throwable().getStackTrace()[0].getClassName());

    /**
     * Returns null only for a wrong protocol; in every other case a target comes back, even when
     * the USM user could not be registered.
     */
    @Nullable
    public static Target make(Snmp snmp, String targetAddress, PollingConfiguration config) {
        // The comparison lowercases first, so "SNMP" and "Snmp" are accepted as well.
        if (!config.getProtocol().toLowerCase().equals("snmp")) {
            log.error(Utils.logPrefix(targetAddress, "Can not create SNMP target object: polling configuration uses unknown protocol '" + config.getProtocol() + "'"));
            return null;
        }

        // A target address of host becomes "udp:host/161"; the address is expected without a port
        // of its own.
        String hostSpec = "udp:" + targetAddress + "/161"; // SNMP port is fixed
        Address address = GenericAddress.parse(hostSpec);

        if (Utils.getDebugLevel() > 0) {
            log.info(Utils.logPrefix(targetAddress, "  setting target address: " + address));
        }
        // Every version below 3, including 0 and negatives, lands here; the switch maps 1 to
        // SNMPv1 and all other values to v2c.
        if (config.getVersion() < 3) {
            CommunityTarget target = new CommunityTarget();
            target.setAddress(address);
            // Retries and timeout are fixed
            target.setRetries(Constants.snmpRetries);
            target.setTimeout(Constants.snmpTimeoutMSec);

            switch (config.getVersion()) {
                case 1:
                    target.setVersion(SnmpConstants.version1);
                    break;
                case 2:
                default:
                    target.setVersion(SnmpConstants.version2c);
                    break;
            }
            // Community-based targets carry no authentication or privacy.
            target.setSecurityLevel(SecurityLevel.NOAUTH_NOPRIV);
            return target;
        } else {
            UserTarget target = new UserTarget();
            target.setAddress(address);
            // Retries and timeout are fixed
            target.setRetries(Constants.snmpRetries);
            target.setTimeout(Constants.snmpTimeoutMSec);
            // The security name must match the user name registered with the USM below, and both
            // come from config.getUser().
            target.setSecurityName(new OctetString(config.getUser()));
            target.setVersion(SnmpConstants.version3);
            target.setSecurityModel(SecurityModel.SECURITY_MODEL_USM);

            // Matching ignores case, so "authPriv" selects AUTH_PRIV; an unknown string leaves the
            // level as UserTarget's default.
            switch (config.getSecLevel().toLowerCase()) {
                case "noauthnopriv":
                    target.setSecurityLevel(SecurityLevel.NOAUTH_NOPRIV);
                    break;
                case "authnopriv":
                    target.setSecurityLevel(SecurityLevel.AUTH_NOPRIV);
                    break;
                case "authpriv":
                    target.setSecurityLevel(SecurityLevel.AUTH_PRIV);
                    break;
                default:
                    break;
            }

            // Register the USM user with the SNMP session
            if (snmp != null) {
                String auth = config.getAuth();
                OID authOid = null;
                // Only md5 and sha, in any case, select an auth protocol; any other value leaves
                // authOid null.
                if (auth.toLowerCase().equals("md5")) {
                    authOid = AuthMD5.ID;
                }
                if (auth.toLowerCase().equals("sha")) {
                    authOid = AuthSHA.ID;
                }
                // Privacy is AES when priv is "aes", else DES; its key is privPassword, or the
                // auth password when privPassword is not set.
                String privPassword = config.getPrivPassword().isEmpty() ? config.getPassword() : config.getPrivPassword();
                UsmUser user = new UsmUser(
                        new OctetString(config.getUser()),
                        authOid,
                        new OctetString(config.getPassword()),
                        config.getPriv().equalsIgnoreCase("aes") ? PrivAES128.ID : PrivDES.ID,
                        new OctetString(privPassword)
                );
                snmp.getUSM().addUser(new OctetString(config.getUser()), user);
            }
            return target;
        }
    }
}
