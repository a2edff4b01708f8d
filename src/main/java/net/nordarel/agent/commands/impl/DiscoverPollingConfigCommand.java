/*
 * Runs polling-configuration discovery for the command's address and returns the result as an OK
 * response tagged with the agent uuid given at construction. execute chooses the discovery
 * overload by whether the command has arguments, then copies the stub's map into the response.
 */
package net.nordarel.agent.commands.impl;

import net.nordarel.agent.commands.AgentCommand;
import net.nordarel.agent.commands.AgentCommandResponse;
import net.nordarel.agent.commands.BaseAgentResponse;
import net.nordarel.agent.polling_config.DiscoverPollingConfig;
import net.nordarel.agent.polling_config.PollingConfigStub;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 *
 * Класс, содержащий имплементации команд подбора рабочей конфигурации опроса.
 *
 */
public class DiscoverPollingConfigCommand {
    private final static Logger log = Logger.getLogger(new Throwable().getStackTrace()[0].getClassName());


    private final String uuid;
    private final DiscoverPollingConfig dpc;

    public DiscoverPollingConfigCommand(String uuid, DiscoverPollingConfig dpc){
        this.uuid = uuid;
        this.dpc = dpc;
    }

    @NotNull
    public AgentCommandResponse execute(AgentCommand command) {

        PollingConfigStub stub;
        // Arguments, when present, are passed on to discovery; with none, only the address is
        // used.
        if (!command.getArgs().isEmpty())
            stub = dpc.discoverPollingConfig(command.getAddress(), command.getArgs());
        else
            stub = dpc.discoverPollingConfig(command.getAddress());

        AgentCommandResponse resp = new AgentCommandResponse(uuid, command.getId());
        if (stub != null) {
            resp.getResponse().putAll(stub.toMap());
        } else {
            // When discovery finds nothing, the fields of a default-constructed stub are sent
            // instead, so the response still has the same keys and the status stays OK.
            resp.getResponse().putAll(new PollingConfigStub().toMap());
        }
        resp.setStatus(BaseAgentResponse.STATUS.OK);
        return resp;
    }
}
