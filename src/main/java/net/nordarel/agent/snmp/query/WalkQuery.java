package net.nordarel.agent.snmp.query;

import java.util.Collections;
import java.util.List;

import net.nordarel.agent.snmp.query_manager.SnmpQueryManager;

import org.snmp4j.smi.OID;

public class WalkQuery extends Query {
    /**
     * Default number of repetitions per bulk step of a walk.
     */
    public static final int WALK_MAX_REPETITIONS = 10;

    // Only request one OID because the walk
    // traces through the subtree of this OID
    public OID requestOid;
    // Bookmarks the last OID so that
    // bulk requests can be properly executed
    public OID lastOid;
    public int maxRepetitions;

    public WalkQuery() {
        this.type = SnmpQueryManager.WALK;
        requestOid = null;
        lastOid = requestOid;
        maxRepetitions = WALK_MAX_REPETITIONS;
    }

    @Override
    public void addOid(OID oid) {
        // A walk has a single root, so each call replaces the previous OID instead of adding one.
        // It also resets the resume point to the root.
        requestOid = oid;
        lastOid = oid;
    }

    @Override
    public List<OID> getOids() {
        // Holds null if no OID was added yet.
        return Collections.singletonList(requestOid);
    }

    public OID getRequestOid() {
        return requestOid;
    }

    public void setRequestOid(OID requestOid) {
        this.requestOid = requestOid;
    }

    public OID getLastOid() {
        return lastOid;
    }

    public void setLastOid(OID lastOid) {
        this.lastOid = lastOid;
    }

    public int getMaxRepetitions() {
        return maxRepetitions;
    }

    public void setMaxRepetitions(int maxRepetitions) {
        this.maxRepetitions = maxRepetitions;
    }
}
