package net.nordarel.agent.poller.requests;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One query of a bulk request: its handles (OIDs, or emulator handles) and when it is due, in ns
 * from the start of the cycle. Blocks sort by that offset.
 */
public class ReqBlock implements Serializable, Comparable<ReqBlock> {
    private static final long serialVersionUID = 1L;

    private final List<String> handles;
    private final long timeOffsetNs;

    public ReqBlock(List<String> handles, long timeOffsetNs) {
        // Copies the list, so later changes to the caller's list do not alter this block.
        this.handles = new ArrayList<>(handles);
        this.timeOffsetNs = timeOffsetNs;
    }

    public List<String> getHandles() {
        return handles;
    }

    public long getTimeOffsetNs() {
        return timeOffsetNs;
    }

    @Override
    public int compareTo(ReqBlock other) {
        // Compares offsets only: two blocks due at the same time compare as 0 even when their
        // handles differ, so this order does not agree with equals.
        return Long.compare(timeOffsetNs, other.timeOffsetNs);
    }

    @Override
    public String toString() {
        return "ReqBlock{" + "offsetNs=" + timeOffsetNs + ", handles=" + handles + '}';
    }
}
