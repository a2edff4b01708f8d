/*
 * Immutable serializable value that pairs a cycle counter with the timestamp of that cycle; both
 * are set once in the constructor and exposed through getters and a readable toString.
 */
package heartbeat;

import java.io.Serializable;

public class HeartBeat implements Serializable {
    private static final long serialVersionUID = 42L;

    private final int cycleNumber;
    private final long cycleTimeStamp;

    public HeartBeat(int cycleNumber, long cycleTimeStamp) {
        this.cycleNumber = cycleNumber;
        this.cycleTimeStamp = cycleTimeStamp;
    }

    public int getCycleNumber() {
        return cycleNumber;
    }

    public long getCycleTimeStamp() {
        return cycleTimeStamp;
    }


    @Override
    public String toString() {
        return "HeartBeat{" +
                "cycleNumber=" + cycleNumber +
                ", cycleTimeStamp=" + cycleTimeStamp +
                '}';
    }
}
