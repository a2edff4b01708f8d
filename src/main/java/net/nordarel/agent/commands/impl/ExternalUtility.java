package net.nordarel.agent.commands.impl;

import com.google.common.base.Joiner;

import net.nordarel.agent.commands.AgentCommand;
import net.nordarel.agent.commands.AgentCommandResponse;
import net.nordarel.agent.commands.BaseAgentResponse;
import net.nordarel.agent.process_runner.ExternalProcessRunner;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Родительский класс для имплементаций команд типа ping
 */
public class ExternalUtility {
    private final static Logger log = Logger.getLogger(new Throwable().getStackTrace()[0].getClassName());
    protected final String uuid;

    ExternalUtility(String uuid){
        this.uuid = uuid;
    }

    /**
     * Основной метод для запуска внешних утилит, общий для fping и traceroute,
     * с единым поведением в ошибочных ситуациях.
     *
     * @param cmdPath полный путь к исполняемому файлу утилиты
     * @param command команда с аргументами утилиты и адресами через запятую
     * @return сформированный ответ
     */
    @NotNull
    AgentCommandResponse externalCommand(String cmdPath, AgentCommand command) {
        AgentCommandResponse resp = new AgentCommandResponse(uuid, command.getId());

        if (cmdPath.isEmpty()){
            resp.setStatus(BaseAgentResponse.STATUS.OK);
            resp.setError("Path to " + command.getCommand() + " executable is not set in the agent configuration file");
            return resp;
        }
        String cmdArgs = String.join(" ", command.getArgs());
        ExternalProcessRunner runner = new ExternalProcessRunner(cmdPath, cmdArgs, command.getAddress().split(","));

        int exitCode = runner.execute();

        // Errors of the external utility are passed on in the response.
        resp.setExitStatus(exitCode);
        resp.getResponse().put("output", Joiner.on("\n").join(runner.getCmdOutput()));
        if (exitCode == 0) {
            resp.setStatus(BaseAgentResponse.STATUS.OK);
        } else {
            resp.setStatus(BaseAgentResponse.STATUS.OK);
            if (exitCode == -1)
                // exit status -1 means the utility could not be started
                resp.setError("Could not start " + command.getCommand() + " (maybe the package is not installed?)");
            else
                resp.setError(command.getCommand() + " terminated with error exit status = " + exitCode);
        }
        return resp;
    }
}
