/*
 * Holds one process-wide registry that turns a handle and a timestamp into an SNMP Variable,
 * delegating to a ComponentEmulator cached per factory key.
 */
package net.nordarel.agent.emulator;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import org.apache.log4j.Logger;
import org.snmp4j.smi.Variable;

public class MonitoringDataEmulator {
  private static final Logger log = Logger.getLogger(new Throwable().getStackTrace()[0].getClassName());

  private static MonitoringDataEmulator instance = null;

  private final Map<String, ComponentEmulator> emulators = new ConcurrentSkipListMap<>();

  private long pollingIntervalMs = 0;

  public static MonitoringDataEmulator getInstance() {
    if (instance == null) {
      instance = new MonitoringDataEmulator();
    }
    return instance;
  }

  private MonitoringDataEmulator() {}

  public Variable getValue(String handle, long timestamp) {
    String key = ComponentEmulatorFactory.makeKey(handle);
    // The emulator is built once per key with the polling interval in force at that moment, so
    // setPollingIntervalMs must be called before the first getValue for it to apply.
    ComponentEmulator emulator = emulators.computeIfAbsent(key,
        k -> ComponentEmulatorFactory.make(handle, pollingIntervalMs));
    return emulator.getValue(handle, timestamp);
  }

  public void setPollingIntervalMs(long pollingIntervalMs) {
    this.pollingIntervalMs = pollingIntervalMs;
  }

}
