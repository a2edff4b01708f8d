/*
 * Builds a GetQuery from the command's arguments, one OID per argument, and hands it to
 * executeSnmpQuery together with the command's id, name and address.
 */
package net.nordarel.agent.commands.impl;

import net.nordarel.agent.commands.AgentCommand;
import net.nordarel.agent.commands.AgentCommandResponse;
import net.nordarel.agent.polling_config.DiscoverPollingConfig;
import net.nordarel.agent.polling_config.PollingConfigurationManager;
import net.nordarel.agent.snmp.query.GetQuery;
import net.nordarel.agent.snmp.query_manager.SnmpQueryManager;

import org.snmp4j.smi.OID;

public class SnmpGet extends SnmpCommand {
    public SnmpGet(String uuid, SnmpQueryManager snmp, PollingConfigurationManager pollingConfigurationManager, DiscoverPollingConfig dpc) {
        super(uuid, snmp, pollingConfigurationManager, dpc);
    }

    public AgentCommandResponse execute(AgentCommand command) {
        GetQuery query = new GetQuery();
        // OIDs are built here, before executeSnmpQuery, so anything thrown while parsing an
        // argument is not caught by that method's try block.
        command.getArgs().stream().map(OID::new).forEach(query::addOid);
        return executeSnmpQuery(command.getId(), command.getCommand(), command.getAddress(), query);
    }
}
