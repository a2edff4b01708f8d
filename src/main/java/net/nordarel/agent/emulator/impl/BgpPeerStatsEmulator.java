/*
 * Emulates BGP peer values from the peer's triplet and the poll timestamp. Status values hold
 * steady within hourly buckets and the other metrics within ten-minute buckets.
 */
package net.nordarel.agent.emulator.impl;

import net.nordarel.agent.emulator.ComponentEmulatorFactory;
import net.nordarel.agent.emulator.MonitoringDataType;

import org.snmp4j.smi.Variable;

public class BgpPeerStatsEmulator extends CommonComponentEmulator {

  public BgpPeerStatsEmulator(long pollingIntervalMs) { super(pollingIntervalMs); }

  @Override
  public Variable getValue(String handle, long timestamp) {

    final String triplet = ComponentEmulatorFactory.getTriplet(handle);
    final MonitoringDataType dataType = ComponentEmulatorFactory.getDataType(handle);

    // Adding the triplet hash to the timestamp offsets the bucket boundaries per peer, so peers do
    // not all change at once.
    long hash = triplet.hashCode();
    String[] comps = triplet.split("\\.");

    switch (comps[0]) {
      case "bgpPeerAdminStatus":
      {
        // generate random value once per hour
        long seed = hash + timestamp;
        // Integer division by 3,600,000 ms keeps the seed, and so the value, fixed for every poll
        // in the same hour.
        seed = seed / (1*60*60*1000);

        long value = getIntervalValue(handle, seed, 1, 2);
        // must be either 1 or 2
        return makeVariable(dataType, value);
      }

      case "bgpPeerState":
      {
        // generate random value once per hour
        long seed = hash + timestamp;
        seed = seed / (1*60*60*1000);

        long value = getIntervalValue(handle, seed, 1, 6);
        // must be either 1 .. 6
        return makeVariable(dataType, value);
      }
      case "bgpPeerInUpdates":
      {
        // generate random change value once per 10 minutes
        long seed = hash + timestamp;
        seed = seed / (10*60*1000);

        // The counter has a slope of up to 200 per interval and is capped at Integer.MAX_VALUE,
        // and the seed adds a bump of 10 to 200.
        return makeVariable(dataType, emulateCounter(handle, seed, 200.0,
                Integer.MAX_VALUE, 10, 200));
      }

      case "bgpPeerAcceptedPrefixes":
      {
        // generate random change value once per 10 minutes
        long seed = hash + timestamp;
        seed = seed / (10*60*1000);

        return makeVariable(dataType, getIntervalValue(handle, seed, 70, 100));
      }

      case "bgpPeerRejectedPrefixes":
      {
        // generate random change value once per 10 minutes
        long seed = hash + timestamp;
        seed = seed / (10*60*1000);

        return makeVariable(dataType, getIntervalValue(handle, seed, 7, 10));
      }
    }

    // Other bgpPeer names get twice the absolute Gaussian for the exact timestamp, with no
    // bucketing, so the value changes on every distinct timestamp.
    return makeVariable(dataType, Math.abs(predictableRandom(hash + timestamp)) * 2);
  }
}
