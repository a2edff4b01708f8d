/*
 * Handles the reply to an asynchronous SNMP GET by storing each returned variable in the query's
 * future under its OID, or by marking every requested OID with the shared timeout value when no
 * reply came. The finally step always counts down the pending requests, and completes the future
 * when one was found, so waiters are released even if processing throws.
 */
package net.nordarel.agent.snmp.response_listener;

import com.google.common.collect.Lists;

import java.util.List;

import net.nordarel.agent.common.Utils;
import net.nordarel.agent.polling_config.PollingConfiguration;
import net.nordarel.agent.snmp.query.QueryFuture;
import net.nordarel.agent.snmp.query.SnmpQueryStub;
import net.nordarel.agent.snmp.query_manager.SnmpQueryManager;

import org.apache.log4j.Logger;
import org.snmp4j.PDU;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

public class SnmpGetResponseListener extends SnmpResponseListener {
	private static final String LOGGER_NAME = new Throwable().getStackTrace()[0].getClassName();
	private static final Logger log = Logger.getLogger(LOGGER_NAME);

	// ----------------------------------------------------------------

	public SnmpGetResponseListener(PollingConfiguration pc) {
		super(pc);
	}

	// -------------------- CALLBACK METHOD -----------------------

	@Override
	public void onResponse(ResponseEvent event) {
		// Declared outside the try so the finally step can complete it; it stays null if reading
		// the stub fails.
		QueryFuture future = null;

		try {
			responseReceived(event);

			PDU request = event.getRequest();
			int debug = Utils.getDebugLevel();
			PDU response = event.getResponse();
			SnmpQueryStub stub = (SnmpQueryStub) event.getUserObject();
			future = stub.getFuture();
			String address = stub.getTarget().getAddress().toString();

			log.info("response="+response);

			// A null response means the request timed out.
			if (response == null) {
				// timeout: mark every requested oid as timed out
				List<String> timedOutOids = Lists.newArrayList();
				for (VariableBinding vb : request.toArray()) {
					OID oid = vb.getOid();
					timedOutOids.add(oid.toString());
					future.getResults().put(oid, SnmpQueryManager.timeout);
				}

				if (debug > 2)
					log.warn(address + " SNMP GET timeout. Request OIDs: " + timedOutOids);

			} else {
				// extract the interesting variables from the response pdu
				// add them to the QueryFuture object for access by the caller
				//
				for (VariableBinding vb : response.getVariableBindings()) {
					// Results are keyed by the OID the agent returned, which need not match the
					// requested one.
					OID oid = vb.getOid();
					Variable variable = vb.getVariable();
					future.getResults().put(oid, variable);
				}
			}

		} catch (Exception ex) {
			log.error("Unknown exception: ", ex);
		} finally {
			notifyCompletion(future);
		}
	}
}
