/*
 * Checked exception for an undefined polling configuration name; only code in this package can
 * construct it.
 */
package net.nordarel.agent.polling_config;

public class PollingConfigError extends Exception {
    PollingConfigError(String message) {
        super(message);
    }
}
