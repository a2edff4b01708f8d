package net.nordarel.agent.commands.impl;

import net.nordarel.agent.commands.AgentCommand;
import net.nordarel.agent.commands.AgentCommandResponse;
import net.nordarel.agent.commands.BaseAgentResponse;
import net.nordarel.agent.ping.Pinger;
import net.nordarel.agent.ping.PingerInterruptionException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 *
 * Этот класс содержит единственный метод ping, который позволяет проверять доступность заданной
 * конечной точки. Для данной задачи используется класс Pinger.
 *
 */
public class Ping extends ExternalUtility {
    private final static Logger log = Logger.getLogger(new Throwable().getStackTrace()[0].getClassName());


    public Ping(String uuid){
        super(uuid);
    }

    /**
     * Основной метод для запуска ping.
     * Входящие аргументы:
     * @param command структура с всей информацией о команде, собранной на уровне коннектора
     * @return AgentCommandResponse
     */

    @NotNull
    public AgentCommandResponse ping(AgentCommand command) {

        AgentCommandResponse resp = new AgentCommandResponse(uuid, command.getId());
        Pinger pinger = new Pinger();
        try {
            int exitStatus = pinger.execute(command.getAddress());
            resp.getResponse().put("output", pinger.getResult());
            resp.setExitStatus(exitStatus);
            resp.setStatus(BaseAgentResponse.STATUS.OK);
        } catch (PingerInterruptionException e) {
            log.error("Pinger error: " + e);
            resp.getResponse().put("output", pinger.getResult());
            resp.setExitStatus(-1);
            resp.setStatus(BaseAgentResponse.STATUS.OK);
            resp.setError("Pinger error: " + e);
        }

        return resp;
    }
}
