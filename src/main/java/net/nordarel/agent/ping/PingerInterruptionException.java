/*
 * Checked exception that Pinger.execute throws for an interrupted or otherwise failed ping.
 */
package net.nordarel.agent.ping;

public class PingerInterruptionException extends Exception {

    public PingerInterruptionException(String message) {
        super(message);
    }
}
