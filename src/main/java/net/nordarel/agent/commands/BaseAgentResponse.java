/*
 * Holds what every agent response shares: a uuid and id fixed at construction, and a status, error
 * text and exit code that callers change through setters. The defaults are OK, an empty error and
 * exit code 0, so a response reports success until something marks it otherwise.
 */
package net.nordarel.agent.commands;

import java.io.Serializable;

public class BaseAgentResponse implements Serializable {
    /**
     * Kept at 1, so Java serialization reads a stream written by a copy of this class with
     * compatible fields.
     */
    private static final long serialVersionUID = 1L;

    public enum STATUS {OK, WARNING, ERROR}

    protected final String uuid;
    protected final long id;
    protected STATUS status = STATUS.OK;
    private String error = "";
    private int exitStatus = 0;

    public BaseAgentResponse(String uuid, long id) {
        this.uuid = uuid;
        this.id = id;
    }

    /**
     * A response that carries nothing yet; the caller sets its status and error.
     */
    public static AgentCommandResponse emptyResponse(String uuid, long id) {
        // The base class builds its own subclass here, so the result already has the empty
        // response map and agent fields.
        return new AgentCommandResponse(uuid, id);
    }

    public String getUuid() {
        return uuid;
    }

    public long getId() {
        return id;
    }

    public STATUS getStatus() {
        return status;
    }

    public void setStatus(STATUS status) {
        this.status = status;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public int getExitStatus() {
        return exitStatus;
    }

    public void setExitStatus(int exitStatus) {
        this.exitStatus = exitStatus;
    }

    @Override
    public String toString() {
        return "BaseAgentResponse{" +
                "id=" + id +
                ", status=" + status +
                ", exit=" + exitStatus +
                ", error='" + error + '\'' +
                '}';
    }
}
