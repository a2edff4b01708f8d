/*
 * Runs an external command once per execute call and captures its combined stdout and stderr line
 * by line, with the collected addresses appended as trailing arguments. execute drives run, which
 * builds the command line, starts the process and lets subclasses write to stdin through
 * sendToStdIn. It then reads the output until end of stream and polls for the exit code. The
 * process, pid, exitCode and cmdOutput fields are shared by these steps and by stop and isAlive,
 * which another thread may call while output is being read.
 */
package net.nordarel.agent.process_runner;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.TimeUnit;

import net.nordarel.agent.common.Utils;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class ExternalProcessRunner {
    private static final Logger log = Logger.getLogger(new Throwable().getStackTrace()[0].getClassName());

    /**
     * A sorted concurrent set, so duplicate addresses are dropped and addresses appear on the
     * command line in sorted order rather than in insertion order; adding a null address throws
     * NullPointerException.
     */
    protected final Set<String> addresses = new ConcurrentSkipListSet<>();
    protected final String cmdPath;
    protected final String cmdArgsStr;
    protected int pid = 0;
    protected Process process;
    /**
     * Stays -1 when no exit code could be read, for example when the process failed to start; it
     * is set to 255 while output has ended but the process has not yet exited.
     */
    protected int exitCode = -1;
    protected final List<String> cmdOutput = Lists.newLinkedList();

    protected ExternalProcessRunner(String cmdPath, String cmdArgsStr, Collection<String> addresses) {
        this.cmdPath = cmdPath;
        this.cmdArgsStr = cmdArgsStr;
        addresses.forEach(this::addDevice);
    }

    public ExternalProcessRunner(String cmdPath, String cmdArgsStr, String[] addresses) {
        this.cmdPath = cmdPath;
        this.cmdArgsStr = cmdArgsStr;
        for (String addr : addresses) {
            addDevice(addr);
        }
    }

    /**
     * Never throws: any failure inside run is logged and the current exitCode is returned, so -1
     * means no exit code was obtained.
     */
    public int execute() {
        try {
            run();
        } catch (Exception ex) {
            log.error(prefix(), ex);
        }
        return exitCode;
    }

    public void stop() {
        if (process != null && process.isAlive()) {
            log.info(prefix() + "Stopping process");
            process.destroy();
        }
        // Cleared even when the process had already ended, so isAlive returns false afterwards and
        // readExitCode stops its retries.
        process = null;
    }

    public int getNumAddresses() {
        return addresses.size();
    }

    public boolean isAlive() {
        return (process != null) && process.isAlive();
    }

    private void run() throws IOException {
        String cmdStr = buildCommandLine();
        if (Utils.getDebugLevel() > 0) {
            log.info("Running command '" + cmdStr + "'");
        }
        // Splitting on single spaces is why buildCommandLine collapses runs of spaces; an argument
        // that itself contains a space becomes two arguments.
        ProcessBuilder pb = new ProcessBuilder(cmdStr.split(" "));
        // Merging stderr into stdout lets readAndParseOutput drain one stream, so the child cannot
        // block on a full, unread error pipe.
        pb.redirectErrorStream(true);
        process = pb.start();
        pid = (int) process.pid();
        // Called after the process has started and before any of its output is read.
        sendToStdIn();
        if (Utils.getDebugLevel() > 0) {
            log.info(prefix() + "Process started");
        }
        try {
            readAndParseOutput();
            readExitCode();
        } catch (Exception e) {
            log.error(prefix(), e);
        }
    }

    @NotNull
    protected String buildCommandLine() {
        // For example, cmdPath "ping", an empty cmdArgsStr and addresses {a, b} give "ping  a b",
        // which the steps below reduce to "ping a b"; with no addresses the trailing space is
        // trimmed.
        String cmdStr = cmdPath + " " + cmdArgsStr + " " +
                String.join(" ", addresses);
        cmdStr = cmdStr.trim();
        while (cmdStr.contains("  ")) {
            cmdStr = cmdStr.replace("  ", " ");
        }
        return cmdStr;
    }

    private void readExitCode() throws InterruptedException {
        if (process == null) {
            return;
        }
        // The pre-decrement allows four attempts, each followed by a wait of up to one second, so
        // a process still running after about four seconds is reported with exitCode 255.
        int retry = 5;
        while (--retry > 0) {
            try {
                if (process == null) { // !!! Concurrency problems
                    return;
                }
                exitCode = process.exitValue();
                if (Utils.getDebugLevel() > 0) {
                    log.warn(prefix() + "exited, exit=" + exitCode);
                }
                return;
            } catch (IllegalThreadStateException e) {
                if (Utils.getDebugLevel() > 0) {
                    log.warn(prefix() + "Reached EOF in " + cmdPath + " output but the " +
                            "process appears to still be running");
                }
                exitCode = 255;
                if (process == null) { // !!! Concurrency problems
                    return;
                }
                process.waitFor(1, TimeUnit.SECONDS);
            }
        }
    }

    public List<String> getCmdOutput() {
        return cmdOutput;
    }

    protected void sendToStdIn() throws IOException {
        // do nothing here
    }

    protected void readAndParseOutput() {
        Scanner scanner = new Scanner(process.getInputStream());
        try {
            // Only "\n" separates lines, so any trailing "\r" from CRLF output stays in each
            // stored line; the loop blocks until the process closes its output.
            scanner.useDelimiter("\\n");
            while (scanner.hasNext()) {
                String line = scanner.next();
                cmdOutput.add(line);
            }
        } finally {
            scanner.close();
        }
    }

    protected void addDevice(String addr) {
        addresses.add(addr);
    }

    protected String prefix() {
        // pid is 0 until the process has started.
        return cmdPath + "(" + pid + "): ";
    }
}
