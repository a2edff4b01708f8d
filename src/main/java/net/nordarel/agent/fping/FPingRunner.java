/*
 * Runs fping as an external process through ExternalProcessRunner, which holds the address list,
 * the process and the collected output lines. readAndParseOutput reads the process's standard
 * output line by line, and each line that matches the summary pattern goes through parse() to
 * send(). In emulator mode, emulate() feeds send() with generated values instead. send() builds
 * one record per address from the shared PollingCycleContext (uuid, cycle number and timestamp)
 * and counts each message in that context.
 */
package net.nordarel.agent.fping;

import java.io.Serializable;
import java.util.Collections;
import java.util.Scanner;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.nordarel.agent.common.Constants;
import net.nordarel.agent.common.Utils;
import net.nordarel.agent.emulator.MonitoringDataType;
import net.nordarel.agent.emulator.impl.FPingEmulator;
import net.nordarel.agent.kafka.KafkaProducerFactory;
import net.nordarel.agent.poller.AgentResponse;
import net.nordarel.agent.poller.PollingCycleContext;
import net.nordarel.agent.process_runner.ExternalProcessRunner;
import net.nordarel.agent.snmp.DoubleVariable;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.log4j.Logger;
import org.snmp4j.smi.Variable;

/**
 * Runs one fping process over its addresses (or, in emulator mode, makes up the figures) and
 * sends one DATA response per address with min, avg and max RTT in ms and the loss in %.
 * The callback gets the number of addresses when the run is over, however it ended.
 */
public class FPingRunner extends ExternalProcessRunner {
    /**
     * The logger takes its name from the class that declares this line, read from a fresh stack
     * trace.
     */
    private static final Logger log = Logger.getLogger(new Throwable().getStackTrace()[0].getClassName());

    // "10.0.0.1 : xmt/rcv/%loss = 3/3/0%, min/avg/max = 0.03/0.05/0.07", the summary of -c with -q;
    // a target that did not answer has no min/avg/max part
    static final Pattern SUMMARY = Pattern.compile(
            "^\\s*(\\S+)\\s+:\\s+xmt/rcv/%loss = \\d+/\\d+/(\\d+(?:\\.\\d+)?)%"
                    + "(?:, min/avg/max = ([\\d.]+)/([\\d.]+)/([\\d.]+))?");

    private final PollingCycleContext context;
    private final KafkaProducer<Long, Serializable> producer;
    private final Function<Integer, Void> callback;

    public FPingRunner(String fpingPath, String fpingArgs, PollingCycleContext context,
                       KafkaProducer<Long, Serializable> producer, Function<Integer, Void> callback) {
        super(fpingPath, fpingArgs, Collections.emptyList());
        this.context = context;
        this.producer = producer;
        this.callback = callback;
    }

    @Override
    public void addDevice(String address) {
        super.addDevice(address);
    }

    @Override
    public int execute() {
        try {
            // Utils.isEmulator reads internal.emulator from the configuration on each call, so the
            // mode is chosen anew for every run.
            if (Utils.isEmulator()) {
                emulate();
                return 0;
            }
            return super.execute();
        } catch (Exception e) {
            log.error(prefix(), e);
            return -1;
        } finally {
            // Runs after the return value is fixed, so the callback fires exactly once per
            // execute, on success, failure or emulation alike; its return value is ignored.
            callback.apply(getNumAddresses());
        }
    }

    private void emulate() {
        for (String address : addresses) {
            // A new emulator per address and run, given the cycle's polling interval.
            FPingEmulator emulator = new FPingEmulator(address, context.getPollingIntervalMs());
            send(address,
                    emulator.makeVariable(MonitoringDataType.Double, emulator.getValue("icmpMinRtt")),
                    emulator.makeVariable(MonitoringDataType.Double, emulator.getValue("icmpAvgRtt")),
                    emulator.makeVariable(MonitoringDataType.Double, emulator.getValue("icmpMaxRtt")),
                    emulator.makeVariable(MonitoringDataType.Double, emulator.getValue("icmpLoss")));
        }
    }

    @Override
    protected void readAndParseOutput() {
        // Closing the Scanner also closes the process's input stream.
        try (Scanner scanner = new Scanner(process.getInputStream())) {
            while (scanner.hasNextLine()) {
                String line = scanner.nextLine();
                // Every line is kept, including those that do not match the summary pattern.
                cmdOutput.add(line);
                parse(line);
            }
        }
    }

    private void parse(String line) {
        Matcher m = SUMMARY.matcher(line);
        // find() is used, but the pattern is anchored with ^, so only leading whitespace may come
        // before the address and any text after the match is ignored.
        if (!m.find()) {
            return;
        }
        send(m.group(1), rtt(m.group(3)), rtt(m.group(4)), rtt(m.group(5)),
                new DoubleVariable(Double.parseDouble(m.group(2))));
    }

    // a missing RTT goes out as NaN
    private static DoubleVariable rtt(String value) {
        return new DoubleVariable(value == null ? Double.NaN : Double.parseDouble(value));
    }

    private void send(String address, Variable min, Variable avg, Variable max, Variable loss) {
        // Each address gets its own record stamped with the current cycle's uuid, number and
        // timestamp.
        AgentResponse resp = AgentResponse.makePollingDataResponse(context.getUuid());
        resp.setCycleNumber(context.getCycleNumber());
        resp.setCycleTimestamp(context.getCycleTimestamp());
        resp.setAddress(address);
        resp.put(Constants.icmpMinRttOid, min);
        resp.put(Constants.icmpAvgRttOid, avg);
        resp.put(Constants.icmpMaxRttOid, max);
        resp.put(Constants.icmpLossOid, loss);
        // The send is asynchronous, and failures are only logged by the callback.
        producer.send(resp.makeRecord(context), KafkaProducerFactory::onCompletion);
        // Counted when the record is handed to the producer, not when a broker acknowledges it.
        context.incrResponseMessagesSent();
    }
}
