package net.nordarel.agent.emulator;

import org.snmp4j.smi.Variable;

/**
 * Supplies emulated SNMP values for monitored components, keyed by the handle string.
 */
public interface ComponentEmulator {
  /**
   * Return value for requested component
   * @param handle key for component
   * @param timestamp the value is for
   */
  Variable getValue(String handle, long timestamp);

  /**
   * Depending on MonitoringDataType emulator creates right Variable subclass instance
   * holding the value from Object argument
   */
  Variable makeVariable(MonitoringDataType dataType, Object value);
}
