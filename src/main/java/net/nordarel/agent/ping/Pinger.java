/*
 * Runs the system ping command against one address and reports whether it succeeded. execute
 * builds an OS-specific command line, starts it as a child process and polls it until it exits or
 * a three-second deadline passes. If the deadline passes it kills the process, then returns the
 * exit code. Each call overwrites the result field with a short summary, so getResult reflects
 * only the most recent call on this instance.
 */
package net.nordarel.agent.ping;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.lang3.SystemUtils;
import org.apache.log4j.Logger;

public class Pinger {
    /**
     * Takes the name of the class whose static initializer runs this line, which is Pinger.
     */
    private static final Logger log = Logger.getLogger(new Throwable().getStackTrace()[0].getClassName());
    private String result = "";

    public Pinger() {
    }

    /**
     * Returns -1 without running anything on an unsupported OS, otherwise the ping exit code,
     * where 0 counts as success. Any failure, not only an interrupt, surfaces as
     * PingerInterruptionException.
     */
    public int execute(String destAddress) throws PingerInterruptionException {
        if (!isSupportedOs()) {
            return -1;
        }

        int exitVal;
        long endTimeNs;
        Process process = null;
        Stopwatch sw = Stopwatch.createStarted();
        String prefix = "Ping " + destAddress + ": ";
        try {
            List<String> command = Lists.newArrayList();

            // The macOS and BSD ping takes the -W wait in milliseconds while the Linux one takes
            // seconds, hence two lists; both send two echo requests.
            if (SystemUtils.IS_OS_MAC_OSX || SystemUtils.IS_OS_FREE_BSD || SystemUtils.IS_OS_NET_BSD || SystemUtils.IS_OS_OPEN_BSD) {
                command.add("/sbin/ping");
                command.add("-n");             //  -n         Print host addresses numerically
                command.add("-c");
                command.add("2");              //  count 2
                command.add("-W");
                command.add("2000");           //  timeout 2000 ms
                command.add(destAddress);
            }
            if (SystemUtils.IS_OS_LINUX) {
                command.add("/bin/ping");
                command.add("-n");             //  -n         Print host addresses numerically
                command.add("-c");
                command.add("2");              //  count 2
                command.add("-W");
                command.add("2");              //  timeout 2 sec
                command.add(destAddress);
            }

            ProcessBuilder pb = new ProcessBuilder(command);
            process = pb.start();

            // The deadline is three seconds from process start, one second beyond the per-reply
            // wait, and it is checked in 100 ms steps.
            endTimeNs = System.nanoTime() + 3_000_000_000L;

            while (process.isAlive() && System.nanoTime() < endTimeNs) {
                Thread.sleep(100);
            }
            // A ping still running at the deadline is told to terminate, and the next loop waits
            // until it is gone, because exitValue throws while the process is alive.
            if (process.isAlive()) {
                process.destroy();
            }
            while (process.isAlive()) {
                Thread.sleep(100);
            }

            exitVal = process.exitValue();
            // A zero exit gives "result: true after " followed by the stopwatch's elapsed time;
            // any other exit code gives false.
            result = "result: " + (exitVal == 0) + " after " + sw;
            log.info(prefix + result);
            return exitVal;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up still see the interruption.
            Thread.currentThread().interrupt();
            String err = prefix + "has been interrupted";
            result = err;
            log.error(err);
            throw new PingerInterruptionException(err);
        } catch (Exception e) {
            log.error(prefix + "unknown exception: ", e);
            result = ("unknown exception: " + e);
            throw new PingerInterruptionException("Unknown exception in Pinger");
        }
    }

    public String getResult() {
        return result;
    }

    private boolean isSupportedOs() {
        return SystemUtils.IS_OS_LINUX || SystemUtils.IS_OS_MAC_OSX || SystemUtils.IS_OS_FREE_BSD || SystemUtils.IS_OS_NET_BSD || SystemUtils.IS_OS_OPEN_BSD;
    }
}
