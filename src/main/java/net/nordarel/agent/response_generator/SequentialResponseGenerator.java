/*
 * Sends start-of-cycle and end-of-cycle marker records for one address to Kafka and counts how
 * many of each were sent. Both markers carry the cycle id, number and timestamp, the address and
 * the projected number of end-of-cycle messages taken from the PollingCycleContext. Both also go
 * through sendAgentResponse, which increments the context's sent-message counter. reset sets both
 * counters back to zero between uses.
 */
package net.nordarel.agent.response_generator;

import java.io.Serializable;
import java.util.concurrent.atomic.LongAdder;

import net.nordarel.agent.common.Utils;
import net.nordarel.agent.kafka.KafkaProducerFactory;
import net.nordarel.agent.poller.AgentResponse;
import net.nordarel.agent.poller.PollingCycleContext;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.log4j.Logger;

public class SequentialResponseGenerator {
  private static final Logger log = Logger.getLogger(new Throwable().getStackTrace()[0].getClassName());
  private static final Logger detailedLog = Logger.getLogger("detailed");

  protected final String address;
  protected final KafkaProducer<Long, Serializable> responseKafkaProducer;

  private final LongAdder socCount = new LongAdder();
  private final LongAdder eocCount = new LongAdder();

  public SequentialResponseGenerator(String address, KafkaProducer<Long, Serializable> responseKafkaProducer) {
    this.address = address;
    this.responseKafkaProducer = responseKafkaProducer;
  }

  protected void sendStartOfCycleMarker(PollingCycleContext context) {
    detailedLog.info(Utils.commonLog(context, "POLLING", address + " : send start-of-cycle marker"));
    AgentResponse resp = AgentResponse.makeStartOfCycleResponse(context.getUuid());
    resp.setCycleNumber(context.getCycleNumber());
    resp.setCycleTimestamp(context.getCycleTimestamp());
    resp.setAddress(address);
    resp.setExpectedNumberOfEoc(context.getProjectedNumberOfEocMessages());
    sendAgentResponse(resp, context);
    // Counts markers handed to the producer, whether or not their delivery later succeeds.
    socCount.add(1);
  }

  protected void sendEndOfCycleMarker(PollingCycleContext context) {
    detailedLog.info(Utils.commonLog(context, "POLLING", address + " : send end-of-cycle marker"));
    AgentResponse resp = AgentResponse.makeEndOfCycleResponse(context.getUuid());
    resp.setCycleNumber(context.getCycleNumber());
    resp.setCycleTimestamp(context.getCycleTimestamp());
    resp.setAddress(address);
    resp.setExpectedNumberOfEoc(context.getProjectedNumberOfEocMessages());
    sendAgentResponse(resp, context);
    eocCount.add(1);
  }

  protected void sendAgentResponse(AgentResponse resp, PollingCycleContext context) {
    // KafkaProducer.send is asynchronous, so the context counter below records messages passed to
    // the producer, not messages acknowledged by the broker.
    responseKafkaProducer.send(resp.makeRecord(context), KafkaProducerFactory::onCompletion);
    context.incrResponseMessagesSent();
  }


  protected void reset() {
    socCount.reset();
    eocCount.reset();
  }

  public String getAddress() {
    return address;
  }

  /**
   * Returns the live adder rather than a snapshot, so callers see later increments and resets.
   */
  public LongAdder getSocCount() {
    return socCount;
  }

  public LongAdder getEocCount() {
    return eocCount;
  }
}
