/*
 * A named value from a given component, read on demand through observe and comparable to other
 * Measurables.
 */
package net.nordarel.agent.measurements.measurable;

public interface Measurable<T> extends Comparable<Measurable> {
    String name();
    String component();
    T observe();
}
