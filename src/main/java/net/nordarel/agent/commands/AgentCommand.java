/*
 * Carries one command for an agent: an id, the command name, a target address and an argument
 * list, plus an optional region to run it on. Every field except executeOnRegion is final and set
 * by a constructor, and the class is Serializable, so it can travel as a Java-serialized object.
 */
package net.nordarel.agent.commands;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AgentCommand implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long id;
    private final String command;
    private final String address;   // fping takes several, separated by commas
    private final List<String> args;
    private String executeOnRegion;

    /**
     * Gives id 0, empty strings and an empty mutable list, so only executeOnRegion can be null in
     * a command made this way.
     */
    public AgentCommand() {
        this.id = 0;
        this.command = "";
        this.address = "";
        this.args = new ArrayList<>();
    }

    public AgentCommand(long id, String command, String address, List<String> args) {
        this.id = id;
        this.command = command;
        this.address = address;
        // Copies the caller's list, so later changes to it do not reach this command; a null args
        // throws NullPointerException.
        this.args = new ArrayList<>(args);
    }

    public long getId() {
        return id;
    }

    public String getCommand() {
        return command;
    }

    public String getAddress() {
        return address;
    }

    /**
     * Returns the stored list itself, so a caller that changes it changes this command and its
     * toString.
     */
    public List<String> getArgs() {
        return args;
    }

    public String getExecuteOnRegion() {
        return executeOnRegion;
    }

    public void setExecuteOnRegion(String executeOnRegion) {
        this.executeOnRegion = executeOnRegion;
    }

    @Override
    public String toString() {
        return "AgentCommand{" +
                "id=" + id +
                ", command='" + command + '\'' +
                ", address='" + address + '\'' +
                ", args=" + args +
                ", executeOnRegion=" + executeOnRegion +
                '}';
    }
}
