package net.nordarel.agent.snmp.query;

import java.io.Serializable;
import java.util.List;

import org.snmp4j.smi.OID;

/**
 * Base for query kinds; type is a PDU type constant, or SnmpQueryManager.WALK for a walk.
 */
public abstract class Query implements Serializable {
    public int type;

    Query() {
    }

    public abstract void addOid(OID oid);

    public abstract List<OID> getOids();

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
