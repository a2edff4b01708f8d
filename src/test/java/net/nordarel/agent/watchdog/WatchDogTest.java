/*
 * Starts the agent and waits for its watchdog log to show memory and Kafka producer metrics, then
 * checks the format of those lines.
 */
package net.nordarel.agent.watchdog;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import net.nordarel.agent.TestAgent;

import org.junit.jupiter.api.Test;

class WatchDogTest {

    @Test
    void logsMemoryAndProducerMetrics() throws Exception {
        TestAgent.start();
        Path log = Paths.get(System.getProperty("HOME"), "logs", "watchdog.log");
        String text = "";
        // 50 tries at 200 ms wait about 10 s. The loop stops early once both markers appear, and a
        // log file that does not exist yet counts as empty.
        for (int i = 0; i < 50 && !(text.contains("mem: ") && text.contains("name=nsg-status")); i++) {
            Thread.sleep(200);
            text = Files.exists(log) ? Files.readString(log) : "";
        }
        assertTrue(text.matches("(?s).*mem: \\. free/total/max, Mb: .*; used: .*thrds: .*"), text);
        assertTrue(text.contains("name=common-producer, client-id="), text);
        assertTrue(text.contains("name=nsg-status, client-id="), text);
        assertTrue(text.contains("record-send-rate="), text);
    }
}
