/*
 * Holds shared constants: data file paths relative to the agent home, the ICMP result OIDs derived
 * from one base, SNMP polling defaults and a Kafka Streams store name.
 */
package net.nordarel.agent.common;

/**
 * Класс для хранения констант
 *
 */
public class Constants {

    /**
     * InstanceIdentity appends this to the home directory with "/" to locate the stored server
     * UUID.
     */
    public static final String serverIdentifierFileName = "data/kafka/.client.id";

    private final static String nordaRelInternalMonitoringOids =
        "";

    private final static String happyDeviceMonitoringOids =
        "";

    public final static String icmpOids =
        "1.3.6.1.4.1.32473.1";

    /**
     * Each ICMP OID is the base plus a suffix, e.g. icmpAvgRttOid is "1.3.6.1.4.1.32473.1.2" and
     * icmpLossOid ends in ".4".
     */
    public final static String icmpAvgRttOid = icmpOids + ".2";
    public final static String icmpMinRttOid = icmpOids + ".1";
    public final static String icmpMaxRttOid = icmpOids + ".3";
    public final static String icmpLossOid = icmpOids + ".4";

    public final static String KafkaSSLDir = "";
    /**
     * Both store paths are built by putting KafkaSSLDir in front of the relative path.
     */
    public final static String KafkaKeystore = KafkaSSLDir + "data/kafka/ssl/client.keystore.p12";
    public final static String KafkaTruststore = KafkaSSLDir + "data/kafka/ssl/client.truststore.jks";
    public final static String KafkaStorePassword = "";

    public final static int snmpTimeoutMSec = 3000;
    public final static int snmpRetries = 3;
    public final static int snmpQueryMaxOids = 8;
    public final static int snmpQueryMaxPDUPayloadSize = 480;
    public final static int snmpPollingSpreadOutTimeSec = 50;

    public final static int defaultSnmpVersion = 2;

    public final static String KafkaStreamsDir = "data/kafka/streams";

    public static final String BULK_REQUEST_TABLE_STORE = "bulk-request-table-store";
}
