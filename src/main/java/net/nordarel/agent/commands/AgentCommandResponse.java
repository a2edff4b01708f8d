/*
 * Extends the base response with a map of named result values and the answering agent's name,
 * address and region, each string starting empty rather than null. Status, exit code and error
 * come from BaseAgentResponse, so a new instance reports OK until a caller sets otherwise.
 */
package net.nordarel.agent.commands;

import java.util.Map;
import java.util.TreeMap;

public class AgentCommandResponse extends BaseAgentResponse {
    private static final long serialVersionUID = 1L;

    /**
     * A TreeMap keeps keys sorted, so toString lists them alphabetically; setResponse may swap in
     * any map, and then the order is whatever that map gives.
     */
    private Map<String, Object> response = new TreeMap<>();
    private String agent = "";
    private String agentAddress = "";
    private String region = "";

    public AgentCommandResponse(String uuid, long id) {
        super(uuid, id);
    }

    public Map<String, Object> getResponse() {
        return response;
    }

    public void setResponse(Map<String, Object> response) {
        this.response = response;
    }

    public String getAgent() {
        return agent;
    }

    public void setAgent(String agent) {
        this.agent = agent;
    }

    public String getAgentAddress() {
        return agentAddress;
    }

    public void setAgentAddress(String agentAddress) {
        this.agentAddress = agentAddress;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    @Override
    public String toString() {
        // id and status are protected in the base and read directly, while error and exit status
        // are private there and go through getters.
        return "AgentCommandResponse{" +
                "id=" + id +
                ", status=" + status +
                ", exit=" + getExitStatus() +
                ", error='" + getError() + '\'' +
                ", agent='" + agent + '\'' +
                ", agentAddress='" + agentAddress + '\'' +
                ", region='" + region + '\'' +
                ", response=" + response +
                '}';
    }
}
