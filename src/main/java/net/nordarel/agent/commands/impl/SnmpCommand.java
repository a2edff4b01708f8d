/*
 * Runs one SNMP query against a device address and builds the command response. First it discovers
 * a working polling configuration for the address. It then looks up the full configuration by the
 * stub's name and runs the query through an SnmpCollector. Finally it turns the OID-to-Variable
 * result into a string-keyed response. Subclasses build the Query and call executeSnmpQuery, which
 * returns an ERROR response for a missing configuration or any exception instead of throwing.
 */
package net.nordarel.agent.commands.impl;

import java.util.Map;
import java.util.TreeMap;

import net.nordarel.agent.commands.AgentCommandResponse;
import net.nordarel.agent.commands.BaseAgentResponse;
import net.nordarel.agent.common.Utils;
import net.nordarel.agent.polling_config.DiscoverPollingConfig;
import net.nordarel.agent.polling_config.PollingConfigStub;
import net.nordarel.agent.polling_config.PollingConfigurationManager;
import net.nordarel.agent.snmp.collector.SnmpCollector;
import net.nordarel.agent.snmp.query.Query;
import net.nordarel.agent.snmp.query.WalkQuery;
import net.nordarel.agent.snmp.query_manager.SnmpQueryManager;

import org.apache.log4j.Logger;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

/**
 *
 * Базовый класс для выполнения snmp запросов.
 *
 */
class SnmpCommand {
    private final static Logger log = Logger.getLogger(new Throwable().getStackTrace()[0].getClassName());


    private final String uuid;
    private final SnmpQueryManager snmp;
    private final PollingConfigurationManager pollingConfigurationManager;
    private final DiscoverPollingConfig dpc;

    SnmpCommand(String uuid, SnmpQueryManager snmp, PollingConfigurationManager pollingConfigurationManager, DiscoverPollingConfig dpc) {
        this.uuid = uuid;
        this.snmp = snmp;
        this.pollingConfigurationManager = pollingConfigurationManager;
        this.dpc=dpc;
    }
    /**
     * Единый метод, который позволяет выполнить snmp запрос для заданного в параметрах адреса устройства.
     * @param query  Собственно сами данные запроса в формате Query, сразу доступные для запуска
     * @return AgentCommandResponse
     */
    AgentCommandResponse executeSnmpQuery(long id, String command, String address, Query query) {

        try {
            // находим рабочую конфигурацию опроса для заданного устройства.
            PollingConfigStub stub = dpc.discoverPollingConfig(address);
            // Unlike DiscoverPollingConfigCommand, a missing configuration here is reported as
            // ERROR with an empty response body.
            if (stub == null) {
                // не нашли рабочей конфигурации опроса для устройства
                AgentCommandResponse resp = BaseAgentResponse.emptyResponse(uuid, id);
                resp.setStatus(BaseAgentResponse.STATUS.ERROR);
                resp.setError("Can not find working polling configuration for '" + address + "'");
                return resp;
            }

            // выполняем собственно запрос
            log.info(Utils.logPrefix(address,
                    "Execute snmp command pc=" + stub.getName() +
                            "; " + query.getClass().getSimpleName() +
                            "=" + query.getOids())
            );

            SnmpCollector collector = new SnmpCollector(snmp, address, pollingConfigurationManager.getByName(stub.getName()));
            // Retries and timeout are fixed for this collector and are not taken from
            // Constants.snmpRetries (3) or snmpTimeoutMSec (3000).
            collector.setRetries(2);
            collector.setTimeout(2000L);
            // This is set on the shared SnmpQueryManager for every query type, Get queries
            // included, not only for walks.
            snmp.setMaxRepetitions(WalkQuery.WALK_MAX_REPETITIONS);
            Map<OID, Variable> resp = collector.execute(query);

            // формируем ответ
            AgentCommandResponse response = new AgentCommandResponse(uuid, id);

            // TreeMap orders keys as strings, so OIDs sort lexicographically, e.g. "1.3.6.1.10"
            // comes before "1.3.6.1.2".
            Map<String, Object> txtResp = new TreeMap<>();
            // формируем данные ответа
            txtResp.put("polling_configuration", stub);
            // Each value is stored as its toString text, so the response carries no SNMP type
            // information.
            for (OID oid : resp.keySet())
                txtResp.put(oid.toString(), resp.get(oid).toString());
            response.setResponse(txtResp);

            response.setStatus(BaseAgentResponse.STATUS.OK);
            response.setExitStatus(0);
            return response;
        } catch(Exception e) {
            // exception внутри выполнения комманды
            log.error("", e);
            // Exceptions from discovery, configuration lookup or collection all end here, with the
            // exception text in the error field.
            AgentCommandResponse resp = BaseAgentResponse.emptyResponse(uuid, id);
            resp.setStatus(BaseAgentResponse.STATUS.ERROR);
            resp.setError("Exception caught while executing command '" + command + "': " + e);
            return resp;
        }
    }
}
