/*
 * Runs fping through the shared externalCommand, using the executable path read from the agent
 * configuration.
 */
package net.nordarel.agent.commands.impl;

import com.typesafe.config.Config;

import net.nordarel.agent.commands.AgentCommand;
import net.nordarel.agent.commands.AgentCommandResponse;
import net.nordarel.agent.config.ConfigManager;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Реализация fping
 */
public class FPing extends ExternalUtility {
    private final static Logger log = Logger.getLogger(new Throwable().getStackTrace()[0].getClassName());


    public FPing(String uuid){ super(uuid);}

    @NotNull
    public AgentCommandResponse fping(AgentCommand command) {
        // If "monitor.fpingPath" is absent, the path stays empty and externalCommand returns an OK
        // response with an error text without starting any process.
        String cmdPath="";
        Config config=ConfigManager.load();
        if (config.hasPath("monitor.fpingPath"))
            cmdPath=config.getString("monitor.fpingPath");
        return externalCommand(cmdPath, command);
    }
}
