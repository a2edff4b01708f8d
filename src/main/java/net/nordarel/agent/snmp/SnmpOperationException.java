/*
 * A checked exception that carries only a message text.
 */
package net.nordarel.agent.snmp;

public class SnmpOperationException extends Exception {
    public SnmpOperationException(String message) {
        super(message);
    }
}
