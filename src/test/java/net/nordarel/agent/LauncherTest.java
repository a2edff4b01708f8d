/*
 * Runs the agent's Launcher as a separate process, first as a plain child JVM and then through
 * jsvc, and checks it only from outside: its start line on stdout, the status records it writes to
 * Kafka, and its exit on a quit line, on its parent's death and on a jsvc stop. The child reuses
 * this JVM's java binary and class path, with CONFIG pointing at the file written in setUp and
 * HOME at a launcher directory under the HOME property. Status records are read through a
 * TestServer made before the launch, because a TestServer sees only records written after it is
 * built.
 */
package net.nordarel.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.nordarel.agent.common.Utils;
import net.nordarel.agent.kafka.serdes.MeasurementsJsonDeserializer;
import net.nordarel.agent.measurements.Measurements;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The agent as a user starts it: Launcher in its own JVM, in the foreground and under jsvc.
 */
class LauncherTest {
    /**
     * The clock suffix keeps this run's topics apart from those of earlier runs on the same
     * broker.
     */
    private static final String NETWORK = "launch" + System.currentTimeMillis();
    private static Path config;

    @BeforeAll
    static void setUp() {
        System.setProperty("org.hyperic.sigar.path", Utils.getSigarLibPath());
        config = TestAgent.writeConfig("launcher", NETWORK);
    }

    private static Process launch(String... properties) throws Exception {
        // The extra properties go in before the class name, because anything after the main class
        // reaches the program as arguments, not as system properties.
        List<String> command = new ArrayList<>(List.of(javaBin(), "-cp", System.getProperty("java.class.path"),
                "-DCONFIG=" + config, "-DHOME=" + home()));
        command.addAll(List.of(properties));
        command.add(Launcher.class.getName());
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        String start = "";
        // If the child ends before printing STARTED, readLine returns null, the loop stops and the
        // assertion below fails. The lines read before STARTED are joined without separators and
        // must contain " version=1.0.0-local".
        while ((line = out.readLine()) != null && !line.equals("STARTED")) {
            start += line;   // the start message comes first, with the build id
        }
        assertEquals("STARTED", line);
        assertTrue(start.contains(" version=1.0.0-local"), start);
        return process;
    }

    private static String javaBin() {
        return Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    }

    private static String home() {
        return Paths.get(System.getProperty("HOME"), "launcher").toString();
    }

    @Test
    void reportsStatusUntilQuitThenGoesOffLine() throws Exception {
        try (TestServer server = new TestServer(NETWORK, new MeasurementsJsonDeserializer(), "nsg-status")) {
            Process agent = launch();
            // Waits up to 20 s for the first status that is not offline; it must carry the child's
            // own pid and cycle number 0.
            List<Measurements> online = server.collect(Measurements.class, m -> !m.isOffline(), 1, 20000);
            assertEquals(1, online.size());
            Measurements status = online.get(0);
            assertTrue(status.getData().get("name").observe().toString().startsWith("agent-test-"));
            assertEquals(TestAgent.REGION, status.getData().get("region").observe());
            assertEquals(agent.pid(), status.getData().get("pid").observe());
            assertEquals(0, status.getData().get("cycleNumber").observe());
            assertTrue((Long) status.getData().get("jvmMemUsed").observe() > 0);

            agent.getOutputStream().write("quit\n".getBytes());
            // Without the flush the line can stay in the pipe's buffer, and the agent never reads
            // quit.
            agent.getOutputStream().flush();
            assertTrue(agent.waitFor(30, TimeUnit.SECONDS));
            assertEquals(0, agent.exitValue());
            // The offline record is read from the point where the first collect stopped, so it
            // must come after the records that collect consumed.
            assertEquals(1, server.collect(Measurements.class, Measurements::isOffline, 1, 10000).size());
        }
    }

    @Test
    void exitsWhenItsParentEnds() throws Exception {
        Process parent = new ProcessBuilder("sleep", "600").start();
        Process agent = launch("-Dppid=" + parent.pid());
        assertFalse(agent.waitFor(2, TimeUnit.SECONDS));
        parent.destroy();
        assertTrue(agent.waitFor(20, TimeUnit.SECONDS));
    }

    @Test
    void startsAndStopsUnderJsvc() throws Exception {
        // Collapses doubled separators, so "a::b" becomes "a:b", which drops the empty class path
        // entry before it goes to jsvc.
        String classPath = System.getProperty("java.class.path").replace(File.pathSeparator + File.pathSeparator, File.pathSeparator);
        Path out = Paths.get(home(), "jsvc.out");
        Path pidFile = Paths.get(home(), "jsvc.pid");
        Files.createDirectories(out.getParent());
        // Deleting old output stops a STARTED left by an earlier run from ending the wait below
        // early.
        Files.deleteIfExists(out);
        List<String> jsvc = List.of("/usr/bin/jsvc", "-java-home", System.getProperty("java.home"), "-cp", classPath,
                "-pidfile", pidFile.toString(), "-outfile", out.toString(), "-errfile", "&1");
        List<String> start = new ArrayList<>(jsvc);
        start.addAll(List.of("-DCONFIG=" + config, "-DHOME=" + home(), Launcher.class.getName()));
        ProcessBuilder builder = new ProcessBuilder(start).inheritIO();
        assertEquals(0, builder.start().waitFor());
        long end = System.currentTimeMillis() + 60000;
        // STARTED may appear after the jsvc command has returned, so the output file is polled
        // every 200 ms for up to 60 s.
        while (!(Files.exists(out) && Files.readString(out).contains("STARTED")) && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        assertTrue(Files.readString(out).contains("STARTED"));
        long pid = Long.parseLong(Files.readString(pidFile).trim());

        List<String> stop = new ArrayList<>(jsvc);
        stop.addAll(List.of("-stop", Launcher.class.getName()));
        assertEquals(0, new ProcessBuilder(stop).inheritIO().start().waitFor());
        // The stop command uses the same pidfile as the start; a pid with no process handle counts
        // as not alive.
        assertFalse(ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false));
        assertTrue(Files.readString(out).contains("Shutting down"));
    }
}
