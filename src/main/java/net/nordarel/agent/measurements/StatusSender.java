package net.nordarel.agent.measurements;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.nordarel.agent.common.Utils;
import net.nordarel.agent.kafka.KafkaProducerFactory;
import net.nordarel.agent.kafka.serdes.MeasurementsJsonSerializer;
import net.nordarel.agent.watchdog.KafkaProducersMonitor;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.LongSerializer;
import org.apache.log4j.Logger;

/**
 * Measurements sender object.
 * Sends predefined JSON Measurements object to the NSG Kafka status topic
 * The topic is located in AREA_NAME namespace
 *
 */
public class StatusSender {
    private static final Logger log = Logger.getLogger(new Throwable().getStackTrace()[0].getClassName());
    private final String areaName;
    private final Measurements measurements;
    private final KafkaProducer<Long, Measurements> producer;
    private final ScheduledExecutorService executor;

    /**
     * Class constructor
     * @param areaName namespace for the topic
     * @param measurements Measurements object to be sent on the NSG Status topic
     * @param producerFactory Required for creating a Kafka producer instance, shall not be null
     */
    public StatusSender(String areaName, Measurements measurements, KafkaProducerFactory producerFactory) {
        this.areaName = areaName;
        this.measurements = measurements;

        // Keys are the send time in nanoseconds, so a Long serializer is needed alongside the
        // Measurements JSON serializer.
        producer = producerFactory.make(LongSerializer.class, MeasurementsJsonSerializer.class);
        // Registered under the same name as the topic suffix used in send.
        KafkaProducersMonitor.getInstance().registerProducer("nsg-status", producer);
        log.info("Created Kafka producer for Measurements");
        executor = Executors.newScheduledThreadPool(1);
        // First send after 5 seconds, then every 5 seconds on one thread; sends never overlap each
        // other.
        executor.scheduleAtFixedRate(this::send, 5, 5, TimeUnit.SECONDS);
    }

    /**
     * Shutdown method removes this agent from the status records
     */
    public void shutdown() {
        log.info("Shutting down StatusSender, de-registering this agent");
        // The offline flag is set before the last send so the final record tells readers this
        // agent is leaving.
        measurements.setOffline(true);
        // The executor stops, and a scheduled send still running ends, before the last send, so
        // none races with it or hits the closed producer.
        executor.shutdownNow();
        try {
            executor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        send();
        producer.close();
    }

    /**
     * Sends the measurements object to the NSG status topic
     */
    public void send() {
        String topic = Utils.topic(areaName, "nsg-status");
        // System.nanoTime is a monotonic counter, not wall-clock time, so keys only order records
        // from this process.
        ProducerRecord<Long, Measurements> record = new ProducerRecord<>(topic, System.nanoTime(), measurements);
        // A failed send is logged, not thrown, so the executor keeps running the later sends.
        try {
            producer.send(record, KafkaProducerFactory::onCompletion);
        } catch (RuntimeException e) {
            log.error("Can not send status", e);
        }
    }
}
