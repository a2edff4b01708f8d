/*
 * Runs commands and SNMP queries that arrive through TopicListener and posts each result to the
 * area's command-responses topic. The constructor builds the handlers, maps command names to them
 * and installs two callbacks on the listener. executeRemoteCommand dispatches by command name, and
 * executeRemoteQuery runs an SnmpCollector. Both first filter on the target region. Any exception
 * thrown while executing still yields an ERROR response with the request's id. One instance is
 * shared through the static setInstance/getInstance pair.
 */
package net.nordarel.agent.commands;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.Function;

import net.nordarel.agent.commands.impl.DiscoverPollingConfigCommand;
import net.nordarel.agent.commands.impl.FPing;
import net.nordarel.agent.commands.impl.Ping;
import net.nordarel.agent.commands.impl.SnmpGet;
import net.nordarel.agent.commands.impl.SnmpWalk;
import net.nordarel.agent.commands.impl.Traceroute;
import net.nordarel.agent.common.Utils;
import net.nordarel.agent.kafka.KafkaProducerFactory;
import net.nordarel.agent.kafka.TopicListener;
import net.nordarel.agent.polling_config.DiscoverPollingConfig;
import net.nordarel.agent.polling_config.PollingConfigurationManager;
import net.nordarel.agent.snmp.collector.SnmpCollector;
import net.nordarel.agent.snmp.query_manager.SnmpQueryManager;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.log4j.Logger;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

public class RemoteCommandExecutor {
    private static final Logger log = Logger.getLogger(new Throwable().getStackTrace()[0].getClassName());
    
    private static RemoteCommandExecutor instance = null;
    private final String areaName;
    private final String uuid;
    private final SnmpQueryManager snmp;
    private final KafkaProducer<Long, Serializable> producer;
    private final PollingConfigurationManager pollingConfigurationManager;
    /**
     * A sorted concurrent map. register uses put, so registering an existing name replaces its
     * handler.
     */
    private final Map<String,Function<AgentCommand,AgentCommandResponse>> registrations = new ConcurrentSkipListMap<>();
    private final String rTopic;

    public static RemoteCommandExecutor getInstance() {
        return instance;
    }

    public static void setInstance(RemoteCommandExecutor instance) {
        RemoteCommandExecutor.instance = instance;
    }

    public RemoteCommandExecutor(String uuid, String areaName, SnmpQueryManager snmp, TopicListener topicListener, KafkaProducer<Long, Serializable> producer, PollingConfigurationManager pollingConfigurationManager) {
        this.areaName = areaName;
        this.uuid = uuid;
        this.snmp = snmp;
        this.producer = producer;
        this.pollingConfigurationManager = pollingConfigurationManager;
        // One discovery helper is shared by snmpget, snmpwalk and both discovery command names.
        DiscoverPollingConfig dpc = new DiscoverPollingConfig(snmp, pollingConfigurationManager, 2000, 2);

        register("fping", new FPing(uuid)::fping);
        register("traceroute", new Traceroute(uuid)::traceroute);
        register("ping", new Ping(uuid)::ping);
        register("snmpget", new SnmpGet(uuid, snmp, pollingConfigurationManager, dpc)::execute);
        register("snmpwalk", new SnmpWalk(uuid, snmp, pollingConfigurationManager, dpc)::execute);
        // "find_agent" and "discover-snmp-access" get separate command objects backed by the same
        // helper.
        register("find_agent", new DiscoverPollingConfigCommand(uuid, dpc)::execute);
        register("discover-snmp-access", new DiscoverPollingConfigCommand(uuid, dpc)::execute);

        this.rTopic = Utils.topic(areaName, "command-responses");  // topic for command responses
        // The callbacks are attached last, so records reaching them find the handler map and the
        // response topic already set.
        topicListener.setRemoteCommandListener(this::executeRemoteCommand);
        topicListener.setRemoteQueryListener(this::executeRemoteQuery);
    }

    public void register(String cmd, Function<AgentCommand,AgentCommandResponse> callback) {
        registrations.put(cmd, callback);
    }
    
    /**
     * Does nothing; the work happens in the listener callbacks the constructor installed.
     */
    public void start() {
        // nothing yet
    }

    private void send(BaseAgentResponse response) {
        log.info(response);
        // The key is System.nanoTime(), a monotonic JVM counter rather than wall-clock time. The
        // send is asynchronous, and its outcome goes to KafkaProducerFactory.onCompletion.
        ProducerRecord<Long, Serializable> record = new ProducerRecord<>(rTopic, System.nanoTime(), response);
        producer.send(record, KafkaProducerFactory::onCompletion);
    }

    //
    // when an snmp query is received, execute it if it targets this region (or any region)
    // and post the response onto the responses topic
    //
    private void executeRemoteQuery(ConsumerRecord<String, Serializable> record) {
        log.info(record);

        // The cast sits outside the try block, so a value of another type throws to the listener
        // rather than producing an error response.
        AgentQuery q = (AgentQuery) record.value();
        String region = q.getExecuteOnRegion();
        // For local region "eu": a null region is skipped, "" runs, "eu" runs, and "us" is
        // skipped.
        if( region == null || (!region.isEmpty() && !region.equals(Utils.getMyRegion())) )
            return;
        
        try {
            AgentQueryResponse response = new AgentQueryResponse(uuid, q.getId());

            // The polling configuration is found by the query's name; retries and timeout go onto
            // this collector only.
            SnmpCollector collector = new SnmpCollector(snmp, q.getAddress(), pollingConfigurationManager.getByName(q.getPollingConfigName()));
            collector.setRetries(q.getRetries());
            collector.setTimeout(q.getTimeoutMs());
            // Max repetitions is set on the shared SNMP manager, so the value stays in effect for
            // its later users.
            snmp.setMaxRepetitions(q.getMaxRepetitions());
            Map<OID, Variable> resp = collector.execute(q.getQuery());
            response.setResponse(resp);
            send(response);
        } catch (Exception e) {
            log.error("", e);
            error(q, e);
        }
    }

    //
    // when a command is received, execute it if it targets this region (or any region)
    // and post the response onto the responses topic
    //
    private void executeRemoteCommand(ConsumerRecord<String, Serializable> record) {
        log.info(record);
        
        AgentCommand q = (AgentCommand) record.value();
        String region = q.getExecuteOnRegion();
        if( region == null || (!region.isEmpty() && !region.equals(Utils.getMyRegion())) )
            return;
        
        try {
            BaseAgentResponse resp;
            // An unregistered command still gets an ERROR response naming the command, so the
            // requester is not left without a reply.
            if( registrations.containsKey(q.getCommand()) ) 
                resp = registrations.get(q.getCommand()).apply(q);
            else {
                resp = BaseAgentResponse.emptyResponse(uuid, q.getId());
                resp.setStatus(BaseAgentResponse.STATUS.ERROR);
                resp.setError("Unknown command '" + q.getCommand() + "'");
            }
            send(resp);
        } catch (Exception e) {
            log.error("", e);
            error(q, e);
        }
    }

    /**
     * Takes the id from an AgentCommand or AgentQuery and falls back to 0 for any other object.
     * The message includes the request's toString and the exception.
     */
    private void error(Object q, Exception e) {
        long id = 0;
        if(q instanceof AgentCommand) id = ((AgentCommand)q).getId();
        if(q instanceof AgentQuery) id = ((AgentQuery)q).getId();
        AgentCommandResponse resp = BaseAgentResponse.emptyResponse(uuid, id);
        resp.setStatus(BaseAgentResponse.STATUS.ERROR);
        resp.setError("Exception caught while executing command '"+q+"': " + e);
        send(resp);
    }

    /**
     * Clearing the handlers makes later commands answer "Unknown command"; the listener callbacks
     * stay attached, and queries keep being executed.
     */
    public void shutdown() {
        registrations.clear();
    }    
}
