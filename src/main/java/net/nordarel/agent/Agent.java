/*
 * Boots and runs the agent process and stops it again. start sets the Sigar library path if
 * needed, starts the SNMP query manager and loads polling configurations, and then calls
 * startAgent. startAgent validates settings, publishes identity measurements, creates the Kafka
 * factories and a shared producer, then starts the topic listener, the optional remote command
 * executor, the status sender and the poller. The watchdog starts last. Components created at
 * startup are kept in fields so shutdown can stop them. The process ends through
 * waitForStopCommand (stdin) or watchParent (the parent pid disappears).
 */
package net.nordarel.agent;

import com.google.common.hash.Hashing;
import com.typesafe.config.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import net.nordarel.agent.commands.RemoteCommandExecutor;
import net.nordarel.agent.common.InstanceIdentity;
import net.nordarel.agent.common.NSGZooKeeperPathSanitizer;
import net.nordarel.agent.common.Utils;
import net.nordarel.agent.common.Version;
import net.nordarel.agent.config.ConfigManager;
import net.nordarel.agent.kafka.KafkaConsumerFactory;
import net.nordarel.agent.kafka.KafkaProducerFactory;
import net.nordarel.agent.kafka.TopicListener;
import net.nordarel.agent.kafka.serdes.NsgAgentSerdes;
import net.nordarel.agent.measurements.Measurements;
import net.nordarel.agent.measurements.StatusSender;
import net.nordarel.agent.measurements.measurable.impl.BaseMeasurable;
import net.nordarel.agent.poller.Poller;
import net.nordarel.agent.polling_config.PollingConfigurationManager;
import net.nordarel.agent.snmp.query_manager.SnmpQueryManager;
import net.nordarel.agent.snmp.query_manager.impl.RealSnmpQueryManager;
import net.nordarel.agent.watchdog.KafkaProducersMonitor;
import net.nordarel.agent.watchdog.MemoryMonitor;
import net.nordarel.agent.watchdog.WatchDog;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.common.serialization.LongSerializer;
import org.apache.log4j.Logger;

public class Agent {
    
    /**
     * Element 0 of a fresh Throwable's stack trace is this class's static initializer, so the
     * logger is named after this class's fully qualified name.
     */
    private static final Logger log = Logger.getLogger(new Throwable().getStackTrace()[0].getClassName());

    /**
     * Stays empty until validateAndUpdateProperties derives it from HOME; it identifies this agent
     * to the measurements, the Kafka factories, the listener, the executor and the poller.
     */
    private String uuid = "";
    private KafkaProducerFactory producerFactory;
    private KafkaConsumerFactory consumerFactory;
    /**
     * An empty value makes watchParent return without watching anything.
     */
    private String ppid = "";
    private RemoteCommandExecutor remoteCommandExecutor;
    private SnmpQueryManager snmp;
    private PollingConfigurationManager pollingConfigurationManager;
    private Poller poller;
    private StatusSender statusSender;

    /**
     * start the agent, in non-daemon mode -- we get command arguments directly
     */
    public void start(String[] args) throws Exception {
        // The path is only filled in when absent, so a value passed with -D on the command line
        // takes precedence.
        final String sigarPathProperty = System.getProperty("org.hyperic.sigar.path");
        if (sigarPathProperty == null) {
            final String libPath = Utils.getSigarLibPath();
            System.setProperty("org.hyperic.sigar.path", libPath);
            log.info("Setting property org.hyperic.sigar.path=" + libPath);
        }

        // Created and started before startAgent because the command executor and the poller both
        // receive this manager.
        snmp = new RealSnmpQueryManager();
        snmp.start();
        
        String ppidStr = System.getProperty("ppid");   // -Dppid=1234
        if (ppidStr != null)
            this.ppid = ppidStr;

        // Must precede startAgent: the manager it builds is handed to RemoteCommandExecutor and
        // Poller, which would otherwise get null.
        reloadPollingConfigurations();

        startAgent();

        // Checks are added only after startAgent, by which time the common producer is already
        // registered with KafkaProducersMonitor.
        final WatchDog watchdog = WatchDog.getInstance();

        // some monitoring
        watchdog.addCheck(new MemoryMonitor());
        watchdog.addCheck(KafkaProducersMonitor.getInstance());

        watchdog.start();
    }

    /**
     * Replaces the manager with a new one built from configuration loaded at this moment.
     */
    private void reloadPollingConfigurations() {
        Config config = ConfigManager.load();
        pollingConfigurationManager = new PollingConfigurationManager(config);
    }

    /**
     * Exits the JVM with status 1 when HOME (a system property, not the environment), nsg_connect,
     * network.name or the region is null. On success it fills uuid and sets the REGION and NAME
     * system properties.
     */
    private void validateAndUpdateProperties() throws IOException {
        Config config = ConfigManager.load();

        String home = System.getProperty("HOME");
        String connect = config.getString("nsg_connect");
        String areaName = config.getString("network.name");
        String region = Utils.getMyRegion();

        if (home == null) {
            Utils.dualLogErr(log, "Missing required property HOME");
            System.exit(1);
        }

        // Computed before the NAME default below, which hashes it.
        uuid = InstanceIdentity.getServerUuid(home).toString();

        if (connect == null) {
            Utils.dualLogErr(log, "Missing required configuration parameter 'nsg_connect'");
            System.exit(1);
        }
        if (areaName == null) {
            Utils.dualLogErr(log, "Missing required configuration parameter 'network.name'");
            System.exit(1);
        }
        if (region == null) {
            Utils.dualLogErr(log, "Missing required configuration parameter 'region'");
            System.exit(1);
        }

        // we need home directory to exist right from the beginning
        Files.createDirectories(Paths.get(home));

        // REGION holds the sanitized form, while startAgent logs and publishes the raw region from
        // Utils.getMyRegion.
        String sr = NSGZooKeeperPathSanitizer.sanitize(region);
        System.setProperty("REGION", sr);

        // Without NAME, the name becomes "agent-", then the sanitized region, then the murmur3_32
        // hash of the uuid bytes in Guava's hex form. For example, region "lab" gives "agent-lab-"
        // followed by 8 hex digits. A supplied NAME is only sanitized.
        String name = System.getProperty("NAME");
        if (name == null || name.isEmpty())
            System.setProperty("NAME", "agent-" + sr + "-" + Hashing.murmur3_32().hashBytes(uuid.getBytes()));
        else
            System.setProperty("NAME", NSGZooKeeperPathSanitizer.sanitize(name));
    }

    /**
     * Validation runs first and may exit the process; the configuration is then reloaded and the
     * same values are read again for wiring.
     */
    private void startAgent() throws IOException {
        validateAndUpdateProperties();
        Config config = ConfigManager.load();
        String home = System.getProperty("HOME");
        String connect = config.getString("nsg_connect");
        String areaName = config.getString("network.name");
        String region = Utils.getMyRegion();

        Utils.dualMsg(log, "Starting NetSpyGlass Agent with parameters: " +
                " name=" + Utils.getMyName() +
                " network.name=" + areaName +
                " region=" + region +
                " nsg_connect=" + connect +
                " version=" + Version.getBuildId());

        // Each measurable pairs a name and the group "NetSpyGlass" with a supplier. The lambdas
        // capture values read once here, while the Utils::getMyName reference calls that method
        // each time it is evaluated.
        Measurements measurements = new Measurements(uuid);
        measurements.add(new BaseMeasurable<>("nsgVersion", "NetSpyGlass", Version::getVersion));
        measurements.add(new BaseMeasurable<>("revision", "NetSpyGlass", Version::getRevision));
        measurements.add(new BaseMeasurable<>("name", "NetSpyGlass", Utils::getMyName));
        measurements.add(new BaseMeasurable<>("areaName", "NetSpyGlass", () -> areaName));
        measurements.add(new BaseMeasurable<>("region", "NetSpyGlass", () -> region));
        measurements.add(new BaseMeasurable<>("role", "NetSpyGlass", () -> "agent"));
        measurements.add(new BaseMeasurable<>("connect", "NetSpyGlass", () -> connect));
        // Copied into a final local so the lambda below captures one fixed address.
        final String hostAddress = Utils.getHostAddress();
        measurements.add(new BaseMeasurable<>("hostAddress", "NetSpyGlass", () -> hostAddress));

        producerFactory = new KafkaProducerFactory(uuid, home, areaName, connect);
        consumerFactory = new KafkaConsumerFactory(uuid, home, areaName, connect);

        // A single producer with Long keys, shared by the command executor and the poller.
        KafkaProducer<Long, Serializable> commonProducer =
                producerFactory.make(LongSerializer.class, NsgAgentSerdes.serializer());

        // Registered under "common-producer" so the KafkaProducersMonitor watchdog check covers
        // it.
        KafkaProducersMonitor.getInstance().registerProducer("common-producer", commonProducer);

        log.info("Created common Kafka producer");

        // Published as the singleton and started before the executor, whose constructor attaches
        // its callbacks to this listener.
        TopicListener topicListener = new TopicListener(uuid, areaName, region, consumerFactory);
        TopicListener.setInstance(topicListener);
        topicListener.start();

        // start executor of remote commands, unless disabled by configuration
        if( !config.hasPath("internal.commands.enable") || config.getBoolean("internal.commands.enable") ) {
            remoteCommandExecutor = new RemoteCommandExecutor(uuid, areaName, snmp, topicListener, commonProducer, pollingConfigurationManager);
            RemoteCommandExecutor.setInstance(remoteCommandExecutor);
            remoteCommandExecutor.start();
        }

        statusSender = new StatusSender(areaName, measurements, producerFactory);

        // Retries Poller creation and start immediately, with no pause, until one attempt
        // succeeds. A poller that was built but failed to start is shut down and cleared first.
        // startAgent does not return before this succeeds.
        while(true) {
            try {
                poller = new Poller(uuid, areaName, region, snmp, commonProducer, pollingConfigurationManager, measurements);
                poller.start();
            } catch (Exception e) {
                String err = "Can not connect to Kafka, will keep trying";
                System.err.println(err);
                log.warn(err);
                if (poller != null) {
                    poller.shutdown();
                    poller = null;
                }
                continue;
            }
            break;
        }
        
        // Printed only once the poller has started; the flush pushes the line out at once.
        System.out.println("STARTED");
        System.out.flush();
    }

    /**
     * Every component is null-checked because shutdown can run before startAgent finished, for
     * example from Launcher.stop. Components are stopped in the order status sender, SNMP, poller,
     * executor.
     */
    void shutdown() {
        System.out.println("Shutting down ");
        log.info("Shutting down");
        
        if (statusSender != null)
            statusSender.shutdown();

        if (snmp != null) {
            snmp.shutdown();
        }

        if (poller != null) {
            poller.shutdown();
        }
        if (remoteCommandExecutor != null) {
            remoteCommandExecutor.shutdown();
        }

        log.info("done");
    }

    /**
     * Blocks the calling thread on stdin. End of stream, a "quit" or "stop" line, or any exception
     * while reading leads to shutdown and System.exit(0).
     */
    public void waitForStopCommand() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
            while(true) {
                String line = in.readLine();
                log.info(line);
                if (line == null) {
                    log.warn("stdin was closed, stopping the server and exiting");
                    break;
                }
                // Lowercasing lets "QUIT" or "Stop" match; whitespace is not trimmed, so " stop"
                // does not.
                line = line.toLowerCase();
                if ("quit".equals(line) || "stop".equals(line)) {
                    log.warn("Received command 'quit'; stopping server and exiting");
                    break;
                }
            }
        } catch (Exception e) {
            log.error("", e);
        }
        shutdown();
        System.exit(0);
    }

    /**
     * Returns at once; the watch runs on one background executor thread. executor.shutdown only
     * refuses new tasks, so the submitted watch keeps running. The lack of /proc selects kill -0
     * polling; otherwise /proc/<ppid> is checked.
     */
    public void watchParent() {
        if (ppid == null || ppid.isEmpty()) {
            log.warn("We did not receive parent pid via properties, can not watch parent process");
            return;
        }
        log.info("Watching parent process pid="+ppid);
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        final File proc = new File("/proc");
        if (!proc.exists())
            executor.submit(this::watchProcessMacOSX);
        else
            executor.submit(this::watchProcessLinux);
        executor.shutdown();
    }

    /**
     * kill -0 sends no signal and only tests the pid, exiting non-zero when the process is gone.
     * Each check waits up to 10 seconds and then sleeps 10 seconds. IOExceptions from exec are
     * logged and the loop keeps going.
     */
    private void watchProcessMacOSX() {
        while (true) {
            try {
                final java.lang.Process process = Runtime.getRuntime().exec("kill -0 " + ppid);
                process.waitFor(10, TimeUnit.SECONDS);
                if (process.exitValue() != 0) {
                    log.warn("Parent process with pid=" + ppid + " has exited, terminating");
                    shutdown();
                    System.exit(0);
                }
                Thread.sleep(10000);
            } catch (IOException e) {
                log.error("", e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * /proc/<ppid> exists while the parent is alive and is polled once a second. Interruption ends
     * the watch; other exceptions are logged and polling continues.
     */
    private void watchProcessLinux() {
        final File procDir = new File("/proc/" + ppid);
        while(true) {
            try {
                if (!procDir.exists()) {
                    log.warn("Parent process with pid=" + ppid + " has exited, terminating");
                    shutdown();
                    System.exit(0);
                }
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            } catch (Exception e) {
                log.error("", e);
            }
        }
    }
}
