package net.nordarel.agent.snmp.response_listener;

import net.nordarel.agent.common.Utils;
import net.nordarel.agent.polling_config.PollingConfiguration;
import net.nordarel.agent.snmp.query.QueryFuture;
import net.nordarel.agent.snmp.query.SnmpQueryStub;
import net.nordarel.agent.snmp.query.WalkQuery;
import net.nordarel.agent.snmp.query_manager.SnmpQueryManager;

import org.apache.log4j.Logger;
import org.snmp4j.PDU;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

/**
 * The response event listener for the agent's bulk (multiple values) SNMP query (async) method.
 * 
 * This is the callback for WALK request, in which the user does not have
 * a prediction of the number of snmp objects that will be returned.
 * 
 */
public class SnmpWalkResponseListener extends SnmpResponseListener {
	private static final Logger log = Logger.getLogger(new Throwable().getStackTrace()[0].getClassName());

	// ---------------------------------------------------------------

	SnmpWalkResponseListener(PollingConfiguration pc) {
		super(pc);
	}

	@Override
	public void onResponse(ResponseEvent event) {
		boolean walkComplete = false;
		boolean timeout = false;
		QueryFuture future = null;

		try {
			responseReceived(event);

			event.getRequest();
			int debug = Utils.getDebugLevel();
			PDU response = event.getResponse();
			SnmpQueryStub stub = (SnmpQueryStub)event.getUserObject();
			future = stub.getFuture();
			String address = stub.getTarget().getAddress().toString();
			WalkQuery query = (WalkQuery)stub.getQuery();

			if (response == null) {
				//
				// A real SNMP timeout.
				//
				future.getResults().put(query.requestOid, SnmpQueryManager.timeout);

				String oidstr = query.requestOid.toString();
				if (debug>2)
					log.warn(address + " SNMP WALK timeout. Request OID: "+oidstr+" last response: "+query.lastOid);

				timeout = true;
			} else {
				// Check the response for continuation.  The walk ends on an
				// empty response, an SNMP exception or null value, or when the
				// responses go beyond the requested table (such results are ignored).
				//
				walkComplete = response.getVariableBindings().isEmpty();
				OID lastResponseOid = null;

				for (VariableBinding vb : response.getVariableBindings()) {
					OID oid = vb.getOid();
					// A copy is kept because it becomes the start of the next request.
					lastResponseOid = new OID(oid);
					Variable variable = vb.getVariable();

					if (Utils.getDebugLevel() > 0)
						log.info(address+": OID="+oid+" var="+variable+" isException="+variable.isException());

					// Walking stops at the first OID outside the requested subtree, or at an
					// exception or null value; that binding and any after it are dropped.
					if (oid.leftMostCompare(query.requestOid.size(), query.requestOid) != 0 || variable.isException()
							|| Utils.isNull(variable)) {
						walkComplete = true;
						break;
					}

					future.getResults().put(oid, variable);		  // put result into the query future
				}

				if (! walkComplete) {
					// Continue SNMP WALK by running additional query
					if (lastResponseOid != null) {
						// Update the lastOid and send the request object for a further walk continuation
						//   =>  The "future" resultsMap is reused in preparation for callback
						query.lastOid = lastResponseOid;
						// The future is reopened before resubmitting so that waiters keep blocking
						// until the whole walk has ended.
						future.complete(false);
						if (Utils.getDebugLevel() > 0)
							log.info(address+": continue snmp walk from "+lastResponseOid);
						// Resubmitting increments pending again before notifyCompletion in the
						// finally block decrements it for this response, so the count never drops
						// to zero mid-walk.
						stub.getQueryManager().run(pc, stub.getTarget(), query, future, this);
					}
				}
			}
		} catch (Exception ex) {
			log.error("Unknown exception: ", ex);
		} finally {
			//
			// The future is reused by walk continuations, so it is
			// completed only once the walk has ended or timed out.
			//
			if (future != null && (timeout || walkComplete))
				future.complete(true);

			// A null future is passed because completion of the future is handled just above,
			// based on whether the walk has ended.
			notifyCompletion(null);   // otherwise walk continuation will be blocked
		}
	}
}
