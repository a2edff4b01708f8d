package net.nordarel.agent.common;

import com.typesafe.config.Config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.zip.GZIPOutputStream;

import net.nordarel.agent.config.ConfigManager;
import net.nordarel.agent.poller.DevicePoller;
import net.nordarel.agent.poller.PollingCycleContext;

import org.apache.log4j.Logger;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.Variable;

/**
 * Static helpers shared by the whole agent: settings, names, log formats and byte conversions.
 */
public class Utils {

    public static String getSigarLibPath() {
        return "/usr/lib/jni";   // Debian's libhyperic-sigar-java
    }

    /**
     * The 'region' setting of the configuration file, or null when it is missing.
     */
    public static String getMyRegion() {
        Config config = ConfigManager.load();
        // A missing setting gives null instead of the ConfigException that getString would throw.
        return config.hasPath("region") ? config.getString("region") : null;
    }

    /**
     * The agent's name, as Agent sets it in the NAME system property.
     */
    public static String getMyName() {
        // Null when the property has not been set.
        return System.getProperty("NAME");
    }

    public static String getHostAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            // When the local host name cannot be resolved, the loopback address is used, so the
            // caller always gets an address.
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }

    /**
     * Logs the message and also prints it to standard output, so it shows on the console as well.
     */
    public static void dualMsg(Logger log, String msg) {
        log.info(msg);
        System.out.println(msg);
    }

    /**
     * Same as dualMsg, but it logs at error level and prints to standard error.
     */
    public static void dualLogErr(Logger log, String msg) {
        log.error(msg);
        System.err.println(msg);
    }

    /**
     * The Kafka topic that carries the given topic name within the network, e.g. "lab" and
     * "heartbeat" give "lab.heartbeat".
     */
    public static String topic(String networkName, String name) {
        // Only the network name goes through the sanitizer; name is appended as it is.
        return NSGZooKeeperPathSanitizer.sanitize(networkName) + "." + name;
    }

    public static String commonLog(PollingCycleContext context, String tag, String msg) {
        return commonLog(context.getCycleNumber(), context.getCycleTimestamp(), tag, msg);
    }

    public static String commonLog(int cycleNumber, long cycleTimestamp, String tag, String msg) {
        // For example, cycle 7, timestamp 1000, tag "snmp" and message "done" give "[7/1000] snmp:
        // done".
        return "[" + cycleNumber + "/" + cycleTimestamp + "] " + tag + ": " + msg;
    }

    public static String logPrefix(String address, String msg) {
        return address + ": " + msg;
    }

    public static String logPrefix(DevicePoller devicePoller, String msg) {
        return logPrefix(devicePoller.getAddress(), msg);
    }

    public static int getDebugLevel() {
        // getInt and getBoolean throw when the key is missing, so the configuration must define
        // internal.debug and internal.emulator.
        return ConfigManager.load().getInt("internal.debug");
    }

    public static boolean isEmulator() {
        return ConfigManager.load().getBoolean("internal.emulator");
    }

    /**
     * True for SNMP null, noSuchObject, noSuchInstance and endOfMibView values.
     */
    public static boolean isNull(Variable variable) {
        return variable == null || variable instanceof Null;
    }

    /**
     * Eight big-endian bytes, the inverse of DoubleVariable.bytesToDouble.
     */
    public static byte[] doubleToBytes(double value) {
        return ByteBuffer.allocate(8).putDouble(value).array();
    }

    /**
     * Java serialization of the object, gzipped when compress is set.
     */
    public static byte[] serializeObjectAsBytes(Object object, boolean compress) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the object stream also finishes the gzip stream and writes its trailer. That
        // must happen before toByteArray, or the compressed bytes come out truncated.
        OutputStream out = compress ? new GZIPOutputStream(bytes) : bytes;
        try (ObjectOutputStream oos = new ObjectOutputStream(out)) {
            oos.writeObject(object);
        }
        return bytes.toByteArray();
    }
}
