package net.nordarel.agent.commands.impl;

import net.nordarel.agent.commands.AgentCommand;
import net.nordarel.agent.commands.AgentCommandResponse;

import org.jetbrains.annotations.NotNull;

/**
 *
 * Этот класс содержит единственный метод traceroute, который позволяет выполнять трассировку маршрута до заданной
 * конечной точки. Для данной задачи запускается внешняя утилита с именем команды.
 *
 */
public class Traceroute extends ExternalUtility {


    public Traceroute(String uuid) {
        super(uuid);
    }

    /**
     * Запуск трассировки маршрута через внешнюю утилиту.
     * @param command структура с всей информацией о команде, собранной на уровне коннектора
     * @return AgentCommandResponse
     */
    @NotNull
    public AgentCommandResponse traceroute(AgentCommand command) {
        String cmdPath =command.getCommand();
        return externalCommand(cmdPath,command);
    }
}
