/*
 * Handles SNMP get responses for one address during a polling cycle and publishes each response,
 * or its timeout, as a polling-data record to Kafka. beginCycle must be called first, to bind the
 * cycle context and reset the per-cycle counters. onResponse then updates the counters it shares
 * with the context, builds the record, and in all cases signals the query future and counts down
 * the shared latch once. skipQuery lets a query that was never sent still release the latch.
 */
package net.nordarel.agent.snmp;

import java.io.Serializable;
import java.util.concurrent.atomic.LongAdder;

import net.nordarel.agent.common.CountUpDownLatch;
import net.nordarel.agent.common.Utils;
import net.nordarel.agent.kafka.KafkaProducerFactory;
import net.nordarel.agent.poller.AgentResponse;
import net.nordarel.agent.poller.PollingCycleContext;
import net.nordarel.agent.polling_config.PollingConfiguration;
import net.nordarel.agent.snmp.query.QueryFuture;
import net.nordarel.agent.snmp.query.SnmpQueryStub;
import net.nordarel.agent.snmp.query_manager.SnmpQueryManager;
import net.nordarel.agent.snmp.response_listener.SnmpGetResponseListener;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.log4j.Logger;
import org.snmp4j.PDU;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.smi.VariableBinding;

public class MonitorSnmpQueryCallback extends SnmpGetResponseListener {
    private static final String LOGGER_NAME = new Throwable().getStackTrace()[0].getClassName();
    private static final Logger log = Logger.getLogger(LOGGER_NAME);

    private PollingCycleContext context;
    private final String address;
    /**
     * The sum of the round-trip times of all responses in the current cycle, not the time of the
     * last response; beginCycle resets it.
     */
    private double lastSnmpRttMs = 0.0;
    /**
     * beginCycle does not reset this, so it keeps the previous cycle's value until a non-timeout
     * response arrives.
     */
    private long lastContactTimeMs = 0;

    private final LongAdder responseCounter = new LongAdder();
    private final LongAdder timeoutCounter = new LongAdder();

    private final KafkaProducer<Long, Serializable> producer;
    private final CountUpDownLatch latch;

    /**
     * Copied from the context in beginCycle, so every record built afterwards carries that cycle's
     * number and timestamp.
     */
    private int cycleNumber;
    private long cycleTimestamp;

    public MonitorSnmpQueryCallback(String address, PollingConfiguration pc, KafkaProducer<Long, Serializable> producer,
                                    CountUpDownLatch latch) {
        super(pc);
        this.address = address;
        this.producer = producer;
        this.latch = latch;
    }

    public String getAddress() {
        return address;
    }

    public void beginCycle(PollingCycleContext context) {
        this.context = context;
        lastSnmpRttMs = 0;
        responseCounter.reset();
        timeoutCounter.reset();
        cycleNumber = context.getCycleNumber();
        cycleTimestamp = context.getCycleTimestamp();
    }

    public double getLastSnmpRttMs() {
        return lastSnmpRttMs;
    }

    public int getResponseCounter() {
        return responseCounter.intValue();
    }

    public long getLastContactTimeMs() {
        return lastContactTimeMs;
    }

    public int getTimeoutCounter() {
        return timeoutCounter.intValue();
    }

    @Override
    public void onResponse(ResponseEvent event) {
        // Thrown before the try block, so in this case the latch is not counted down and the
        // future is not notified.
        if (context == null) {
            throw new NullPointerException("context can not be null");
        }
        QueryFuture future = null;

        try {
            responseReceived(event);
            PDU request = event.getRequest();
            SnmpQueryStub stub = (SnmpQueryStub) event.getUserObject();
            future = stub.getFuture();

            responseCounter.add(1);
            context.incrResponsesReceived();

            // Time since the stub recorded the send, converted from nanoseconds to milliseconds;
            // for example, 2,500,000 ns adds 2.5. A timed-out query also adds its elapsed wait.
            lastSnmpRttMs += (System.nanoTime() - stub.getQuerySentTimeNs()) / 1e6;
            PDU response = event.getResponse();

            AgentResponse resp = AgentResponse.makePollingDataResponse(context.getUuid());
            resp.setCycleNumber(cycleNumber);
            resp.setCycleTimestamp(cycleTimestamp);
            resp.setAddress(address);

            // A null response means the request timed out, so each requested OID is reported with
            // the timeout marker instead of a value.
            if (response == null) {
                timeoutCounter.add(1);
                context.incrTimeoutCounter();
                if (Utils.getDebugLevel() > 0) {
                    log.warn("  " + address + ": timeout; " + request.getVariableBindings());
                }

                for (VariableBinding vb : request.getVariableBindings()) {
                    resp.put(vb.getOid().toString(), SnmpQueryManager.timeout);
                }
            } else {
                if (Utils.getDebugLevel() > 0) {
                    log.warn("  " + address + ": response; " + response.getVariableBindings());
                }
                for (VariableBinding vb : response.getVariableBindings()) {
                    resp.put(vb.getOid().toString(), vb.getVariable());
                }
                // Maps local elapsed time onto the cycle's clock: with a cycle timestamp of 1000,
                // a local cycle start of 5000 and a current time of 5300, the result is 1300.
                lastContactTimeMs =
                        context.getCycleTimestamp() + System.currentTimeMillis() - context.getCycleStartTimeMsLocal();
            }
            resp.setLastSnmpRttMs(lastSnmpRttMs);
            resp.setResponseCounter(responseCounter.intValue());
            resp.setTimeoutCounter(timeoutCounter.intValue());
            resp.setLastContactTimeMs(lastContactTimeMs);
            
            // The send is asynchronous, so the counter below counts records handed to the
            // producer.
            producer.send(resp.makeRecord(context), KafkaProducerFactory::onCompletion);
            context.incrResponseMessagesSent();
        } catch (Throwable ex) {
            log.error("Unknown exception: ", ex);
        } finally {
            // Runs even after an exception, so the latch is counted down exactly once for each
            // call that passed the context check.
            notifyCompletion(future);
            latch.countDown();
        }
    }

    // counts a skipped query as answered and releases the latch
    public void skipQuery() {
        // No record is sent, and neither the timeout counter nor the context counters change.
        responseCounter.add(1);
        latch.countDown();
    }
}
