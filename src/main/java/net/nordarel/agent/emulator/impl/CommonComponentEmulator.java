/*
 * Turns a handle into a repeatable pseudo-random SNMP Variable. getValue looks at the name before
 * the triplet's first dot and returns a fixed or Gaussian-derived number for known names, or a
 * default chosen by data type for any other. makeVariable then wraps that number in the SNMP type
 * the data type calls for. predictableRandom reseeds on each call, so the same triplet and
 * timestamp always yield the same value. Subclasses reuse getIntervalValue and emulateCounter, and
 * emulateCounter measures growth from this instance's creation.
 */
package net.nordarel.agent.emulator.impl;

import java.util.Random;
import java.util.concurrent.TimeUnit;

import net.nordarel.agent.emulator.ComponentEmulator;
import net.nordarel.agent.emulator.ComponentEmulatorFactory;
import net.nordarel.agent.emulator.MonitoringDataType;
import net.nordarel.agent.snmp.DoubleVariable;

import org.apache.log4j.Logger;
import org.snmp4j.smi.Counter32;
import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.Gauge32;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;

public class CommonComponentEmulator implements ComponentEmulator {
  private static final Logger log = Logger.getLogger(new Throwable().getStackTrace()[0].getClassName());

  /**
   * Holds the creation time in System.nanoTime units. emulateCounter measures elapsed time from
   * it, so counters start over when a new instance is built.
   */
  protected final long startTimeNanos;
  protected final long pollingIntervalMs;

  public CommonComponentEmulator(long pollingIntervalMs) {
    this.pollingIntervalMs = pollingIntervalMs;
    startTimeNanos = System.nanoTime();
  }

  @Override
  public Variable getValue(String handle, long timestamp) {

    final String triplet = ComponentEmulatorFactory.getTriplet(handle);
    final MonitoringDataType dataType = ComponentEmulatorFactory.getDataType(handle);

    long hash = triplet.hashCode();
    String[] comps = triplet.split("\\.");


    switch (comps[0]) {
      case "minorChassisAlarm":
        // A standard Gaussian exceeds 0.98 about one time in six, so roughly that share of
        // distinct timestamps raise the flag.
        return makeVariable(dataType, predictableRandom(hash + timestamp) > 0.98 ? 1 : 0);

      case "majorChassisAlarm":
        return makeVariable(dataType, predictableRandom(hash + timestamp) > 0.98 ? 1 : 0);

      case "jnxFanOperatingState":
        // 1..6  (choose "2" as NORMAL mark)
        return makeVariable(dataType, 2);

      case "jnxPSUOperatingState":
        // 1..6  (choose "2" as NORMAL mark)
        return makeVariable(dataType, 2);

      case "aristaFanSensor":
        return makeVariable(dataType, 1000.0 + Math.abs(predictableRandom(hash + timestamp)) * 100);

      case "aristaPSUInputCurrentSensor":
        return makeVariable(dataType, 1000.0 + Math.abs(predictableRandom(hash + timestamp)) * 100);

      case "axFanStatus":
        return makeVariable(dataType, 4);
      case "axPsuStatus":
        return makeVariable(dataType, 1);

      case "cumulusLinuxPSUOperStatus":
        return makeVariable(dataType, 1);

      case "cumulusLinuxFanOperStatus":
        return makeVariable(dataType, 1);

      case "infineraPsuState":
        return makeVariable(dataType, 2);

      case "infineraFanState":
        return makeVariable(dataType, 2);

      case "dellPSUOperatingState":
        return makeVariable(dataType, 1);

      case "dellFanOperatingState":
        return makeVariable(dataType, 1);

      case "ciscoEnvMonSupplyState":
        // 1..6
        return makeVariable(dataType, 1);

      case "ciscoEntFruControlPowerStatus":
        // 1..2
        return makeVariable(dataType, 2);

      case "ciscoEnvMonFanState":
        // 1..6  (different than supply)
        return makeVariable(dataType, 1);

      case "ciscoEntFruControlFanStatus":
        // 1..2
        return makeVariable(dataType, 2);

      case "ciscoMemoryPoolUsed":
        // 10'000'000 + random 1..5000000
        return makeVariable(dataType, 10_000_000 + Math.abs(predictableRandom(hash + timestamp)) * 1_000_000);

      case "ciscoMemoryPoolFree":
        // 1'000'000 + random 1..500000
        return makeVariable(dataType, 1_000_000 + Math.abs(predictableRandom(hash + timestamp)) * 100_000);

      case "axSysMemoryUsage":
        return makeVariable(dataType, 1_000_000.0);
      case "axSysMemoryTotal":
        return makeVariable(dataType, 10_000_000.0);

      case "memAvail":
        // 10'000'000 + random 1..5000000
        return makeVariable(dataType, 10_000_000 + Math.abs(predictableRandom(hash + timestamp)) * 1_000_000);
      case "memTotal":
        return makeVariable(dataType, 1_000_000_000.0);

      case "hrRamSize":
        return makeVariable(dataType, 1_000_000_000.0);
      case "hrRamUsed":
        return makeVariable(dataType, 100_000_000 + Math.abs(predictableRandom(hash + timestamp)) * 10_000_000);

      case "jnxOperatingBuffer":
        return makeVariable(dataType, 70 + Math.abs(predictableRandom(hash + timestamp)) * 10);
      case "jnxOperatingMemory":
        return makeVariable(dataType, 1_000_000_000.0);

      case "ifInUtilization":
      case "ipv6InUtilization":
        // The absolute draw is unbounded, so values above 1 can occur. In and out names have
        // different triplet hashes and so use separate draws.
        return makeVariable(dataType, Math.abs(predictableRandom(hash + timestamp)));
      case "ifOutUtilization":
      case "ipv6OutUtilization":
        return makeVariable(dataType, Math.abs(predictableRandom(hash + timestamp)) * 0.9);

      default:
        switch (dataType) {
          case Counter:
          case Counter64:
            return makeVariable(dataType, 0);
          case Gauge:
            // For example, an absolute draw of 1.0 gives 50.
            return makeVariable(dataType, Math.abs(predictableRandom(hash + timestamp)) / 2 * 100);
          case Int:
            // Large draws go past the int range here, and makeVariable then masks the result to 31
            // bits, as worked at asUnsigned32bit.
            return makeVariable(dataType, Math.abs(predictableRandom(hash + timestamp)) / 2 * Integer.MAX_VALUE);
          case TimeTick:
            // Uses the wall clock in hundredths of a second and ignores the timestamp argument.
            return makeVariable(dataType, System.currentTimeMillis() / 10);
          case Double:
            return makeVariable(dataType, 0);
          case Unknown:
            return makeVariable(dataType, 0);
          default:
            log.info("Unexpected data type: " + handle + " " + dataType);
            return makeVariable(dataType, 0);
        }
    }
  }


  @Override
  public Variable makeVariable(MonitoringDataType dataType, Object value) {
    switch (dataType) {
      case Counter:
        // intValue drops any fraction, so a Double 5.7 becomes 5.
        return new Counter32(asInt(value));
      case Counter64:
        return new Counter64(asLong(value));
      case Gauge:
      case Int:
        return new Gauge32(asUnsigned32bit(value));
      case Double:
        return new DoubleVariable(asDouble(value));
      case String:
      case HexString:
        return new OctetString(String.valueOf(value));
      default:
        // Unknown, TimeTick and Unsigned fall back to Gauge32 of the int's unsigned 32 bits, so
        // a value past 2^31 wraps instead of turning negative.
        return new Gauge32(asInt(value) & 0xffffffffL);
    }
  }

  private long asInt(Object value) {
    if (Number.class.isAssignableFrom(value.getClass())) {
      Number n = (Number) value;
      return n.intValue();
    }
    return 0;
  }
  /**
   * Keeps only the low 31 bits of longValue. For example, 1.5 times Integer.MAX_VALUE gives
   * 3,221,225,470, which becomes 1,073,741,822.
   */
  private long asUnsigned32bit(Object value) {
      if (Number.class.isAssignableFrom(value.getClass())) {
          Number n = (Number) value;
          return n.longValue() & 0x7fffffff;
      }
      return 0;
  }
  private long asLong(Object value) {
    if (Number.class.isAssignableFrom(value.getClass())) {
      Number n = (Number) value;
      return n.longValue();
    }
    return 0;
  }

  private double asDouble(Object value) {
    if (Number.class.isAssignableFrom(value.getClass())) {
      Number n = (Number) value;
      return n.doubleValue();
    }
    return 0.0;
  }

  /**
   * A new Random on each call makes the result depend only on the seed, giving a standard Gaussian
   * that repeats across calls and instances.
   */
  double predictableRandom(long seed) {
    Random rnd = new Random(seed);
    return rnd.nextGaussian();
  }

  /**
   * Shifts the Gaussian by 2 and divides by 4, which maps draws between -2 and 2 onto 0 to 1, then
   * scales to min..max and clamps. With min 1 and max 6, a draw of 0 gives 3.5, which rounds to 4.
   * A draw of 3 gives 7.25, which is clamped to 6. A draw of -3 is reflected by abs to 0.25 and
   * gives 2.
   */
  int getIntervalValue(String handle, long seed, int min, int max) {
    // use range -2 .. + 2
    double range0to1 = Math.abs(predictableRandom(seed) + 2) / 4;
    int value = (int)Math.round(range0to1*(max-min)+min);
    if (value < min) value = min;
    if (value > max) value = max;
    return value;
  }

  /**
   * Emulates a counter that grows with elapsed time, plus a daily sine component
   * and a random change derived from the seed.
   */
  long emulateCounter(String handle, long seed, double maxSlope, long counterUpperBound,
                      int randomChangeMin, int randomChangeMax) {
    // Counts intervals in fixed 15-second steps plus one, so 30 seconds after creation
    // intervalsElapsed is 3.
    long pollingIntervalSec = 15;
    long timeDeltaNs = System.nanoTime() - startTimeNanos;
    double intervalsElapsed = 1.0 * (timeDeltaNs) / (TimeUnit.NANOSECONDS.convert(pollingIntervalSec, TimeUnit.SECONDS)) +1;

    final String triplet = ComponentEmulatorFactory.getTriplet(handle);
    String[] comps = triplet.split("\\.");

    // k depends only on the triplet's second and third parts, so the triplet needs at least three
    // dot-separated parts or the indexing throws. A draw of 0 gives k = 0.45, and with maxSlope
    // 200 that gives a slope of 90.
    double k = (predictableRandom((comps[1] + "." + comps[2]).hashCode()) + 3) / 5 * 0.75;

    double slope = maxSlope * k;

    if (slope < 0) slope = 0;
    if (slope > maxSlope) slope = maxSlope;

    // In that example, 3 intervals give 270 before the sine term and the random change are added.
    double counter = intervalsElapsed * slope;

    // use range -2 .. + 2
    double range0to1 = Math.abs(predictableRandom(seed) + 2) / 4;
    int change = (int)Math.round(range0to1*(randomChangeMax-randomChangeMin)+randomChangeMin);
    if (change < randomChangeMin) change = randomChangeMin;
    if (change > randomChangeMax) change = randomChangeMax;

    predictableRandom(seed * 75707);
    predictableRandom(seed % 14557);

    // SINE wave
    long oneDayNanos = TimeUnit.NANOSECONDS.convert(24, TimeUnit.HOURS);
    // d is the fraction of the current day of uptime, and 6.28319 is about 2π, so the sine
    // completes one cycle per 24 hours. Its amplitude is 0.3 times k times maxSlope, which is 27
    // in the example.
    double d = 1.0  * (timeDeltaNs % oneDayNanos) / oneDayNanos;
    double periodic = Math.sin(d * 6.28319) * k * 0.3 * maxSlope;
    counter += periodic ;

    counter += change;

    // Clamps the sum to 0..counterUpperBound before rounding it to a long.
    if (counter < 0) counter = 0;
    if (counter > counterUpperBound) counter = counterUpperBound;
    return Math.round(counter);
  }

}
