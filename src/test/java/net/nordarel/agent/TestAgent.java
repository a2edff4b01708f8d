package net.nordarel.agent;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The agent as Launcher starts it, once per test JVM, on a network of its own for this run. Its
 * configuration file is re-read at every use, so tests switch settings with useConfig.
 */
public class TestAgent {
    /**
     * One network per test JVM, shared by every test class that uses this agent.
     */
    public static final String NETWORK = "test" + System.currentTimeMillis();
    public static final String REGION = "test";

    private static Agent agent = null;

    public static synchronized void start() throws Exception {
        // Only the first call starts the agent; synchronized so that concurrent callers still
        // share one agent.
        if (agent == null) {
            // The configuration file is written first, so it exists when the agent starts.
            useConfig();
            agent = new Agent();
            agent.start(new String[0]);
        }
    }

    /**
     * Writes the agent's configuration file (the CONFIG the build sets), with the given lines added
     * after the defaults (a later line wins).
     */
    public static void useConfig(String... lines) {
        writeConfig("agent", NETWORK, lines);
    }

    public static Path writeConfig(String name, String network, String... lines) {
        // The file is HOME/<name>.conf; for example, "agent" gives HOME/agent.conf.
        Path file = Paths.get(System.getProperty("HOME"), name + ".conf");
        String text = "nsg_connect = \"127.0.0.1:9092\"\n"
                + "network.name = \"" + network + "\"\n"
                + "region = \"" + REGION + "\"\n"
                + "network.polling { v2public { protocol = \"snmp\", version = 2, community = \"public\" } }\n"
                + "monitor.fpingPath = \"/usr/bin/fping\"\n"
                + String.join("\n", lines) + "\n";
        try {
            Files.createDirectories(file.getParent());
            return Files.writeString(file, text);
        } catch (IOException e) {
            // Unchecked, so callers such as useConfig need not declare IOException.
            throw new UncheckedIOException(e);
        }
    }
}
