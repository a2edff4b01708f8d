/*
 * A GET query holding a growing list of OIDs; getOids and getRequestOids both return that same
 * list, so changes made through either are seen by the other.
 */
package net.nordarel.agent.snmp.query;

import com.google.common.collect.Lists;

import java.util.List;

import org.snmp4j.PDU;
import org.snmp4j.smi.OID;

public class GetQuery extends Query {
    private List<OID> requestOids;

    public GetQuery() {
        this.type = PDU.GET;
        requestOids = Lists.newArrayList();
    }

    public GetQuery(OID oid) {
        this();
        requestOids.add(oid);
    }

    @Override
    public void addOid(OID oid) {
        requestOids.add(oid);
    }

    @Override
    public List<OID> getOids() {
        return requestOids;
    }

    public boolean isEmpty() {
        return requestOids.isEmpty();
    }

    public List<OID> getRequestOids() {
        return requestOids;
    }

    /**
     * This replaces the list itself, so isEmpty and getOids then work on the list passed in.
     */
    public void setRequestOids(List<OID> requestOids) {
        this.requestOids = requestOids;
    }
}
