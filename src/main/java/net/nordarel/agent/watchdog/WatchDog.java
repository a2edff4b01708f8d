/*
 * Runs the registered checks one after another on a single background thread every 30 seconds,
 * with the first run starting as soon as start is called. A check that throws an Exception is
 * logged, and the remaining checks still run in the same pass.
 */
package net.nordarel.agent.watchdog;

import java.util.ArrayDeque;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class WatchDog {
    private static final String LOGGER_NAME = "watchdog";
    private static Logger log = Logger.getLogger(LOGGER_NAME);

    private static WatchDog instance = null;
    public static synchronized WatchDog getInstance() {
        if (instance == null) instance = new WatchDog();
        return instance;
    }

    private long lastUsed = 0;
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private final ArrayDeque<Runnable> checks = new ArrayDeque<>();

    public void start() {
        executor.scheduleAtFixedRate(this::check, 0, 30, TimeUnit.SECONDS);
    }

    /**
     * Interrupts a running pass and drops the schedule; the executor cannot be started again
     * afterwards.
     */
    public void stop() {
        executor.shutdownNow();
    }

    public void addCheck(Runnable check) {
        checks.add(check);
    }

    private void check() {
        for (Runnable check : checks) {
            try {
                check.run();
            } catch (Exception ex) {
                log.error("", ex);
            }
        }
    }
}
