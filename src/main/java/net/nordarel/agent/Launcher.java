/*
 * Starts the agent in one of two ways. From main it also watches the parent process and blocks on
 * stdin for a stop command. As a commons-daemon Daemon, start and stop map to Agent.start and
 * Agent.shutdown.
 */
package net.nordarel.agent;

import org.apache.commons.daemon.Daemon;
import org.apache.commons.daemon.DaemonContext;
import org.apache.commons.daemon.DaemonInitException;

public class Launcher implements Daemon {
    /**
     * Static so stop can reach the agent that start created on the same class.
     */
    private static Agent agent = null;

    public static void main(String[] args) throws Exception {
        agent = new Agent();
        agent.start(args);
        agent.watchParent();
        agent.waitForStopCommand();
    }

    public void init(DaemonContext context) throws DaemonInitException, Exception {
    }

    public void start() throws Exception {
        agent = new Agent();
        agent.start(new String[]{});
    }

    public void stop() throws Exception {
        if (agent != null)
            agent.shutdown();
    }

    public void destroy() {
    }
}
