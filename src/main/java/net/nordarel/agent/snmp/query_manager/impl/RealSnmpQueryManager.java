package net.nordarel.agent.snmp.query_manager.impl;

import java.io.IOException;
import java.net.InetAddress;

import net.nordarel.agent.polling_config.PollingConfiguration;
import net.nordarel.agent.snmp.query.GetQuery;
import net.nordarel.agent.snmp.query.Query;
import net.nordarel.agent.snmp.query.QueryFuture;
import net.nordarel.agent.snmp.query.SnmpQueryStub;
import net.nordarel.agent.snmp.query.WalkQuery;
import net.nordarel.agent.snmp.query_manager.SnmpQueryManager;
import net.nordarel.agent.snmp.response_listener.SnmpResponseListener;

import org.apache.log4j.Logger;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.UserTarget;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.MPv3;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;

/**
 * SNMP query manager.
 *
 * This class is the single point of capture for polling. It has just one method
 * to perform snmp polling for a given target with a given query.  This
 * class can handle two different types of query: GET and WALK.
 */

public class RealSnmpQueryManager implements SnmpQueryManager {
	/**
	 * The logger name is read from the stack trace of a throwable made during static
	 * initialization, so it is this class's fully qualified name.
	 */
	private static final String LOGGER_NAME = new Throwable().getStackTrace()[0].getClassName();
	private static final Logger log = Logger.getLogger(LOGGER_NAME);

	/** The SNMP handle */
	protected Snmp snmp = null;

	/** Maximum number of oids to return in each GET-BULK SNMP request. */
	private int maxRepetitions = WalkQuery.WALK_MAX_REPETITIONS;

	/** The transport.  We wrap so we can see information the normal mapping does not support at this time */
	private WrappedUdpTransportMapping transport = null;
	
	// ----------------------------------------------------------------

	public RealSnmpQueryManager() {
		// sets the log factory to use log4j for snmp4j debugging
		System.setProperty("snmp4j.LogFactory", "org.snmp4j.log.Log4jLogFactory");
	}

// -------------------- GETTERS AND SETTERS -----------------------

	@Override
	public Snmp getSnmp() {
		return snmp;
	}
	
	@Override
	public int getMaxRepetitions() {
		return maxRepetitions; 
	}
	
	@Override
	public void setMaxRepetitions(int maxRepetitions) {
		this.maxRepetitions = maxRepetitions;
	}

	// -------------------- CONTROL METHODS -----------------------

	/**
	 * Starts the snmp manager and udp transport.  Currently our
	 * implementation binds to any address and uses a random port number.
	 *
	 * TODO: make random port number a config parameter
	 * TODO: make explicit bind address a config parameter
	 *
	 * @throws IOException
	 */
	@Override
	public void start() throws IOException {
		// create the security module as we intend to run V3
		USM usm = new USM(SecurityProtocols.getInstance(), new OctetString(MPv3.createLocalEngineID()), 0);
		// register the usm
		SecurityModels.getInstance().addSecurityModel(usm);

		// bind to any address and random port
		//
		// TODO: make these configurable
		//
		InetAddress addr = InetAddress.getByAddress(new byte[]{0, 0, 0, 0});
		transport = new WrappedUdpTransportMapping(new UdpAddress(addr, 0));
		// A 25 MB receive buffer is requested, but the operating system may cap it; the value read
		// back on the next line is what actually took effect.
		transport.setReceiveBufferSize(25*1024*1024);
		int receiveBufferSize = transport.getReceiveBufferSize();
		int maxInboundMessageSize = transport.getMaxInboundMessageSize();
		int socketTimeout = transport.getSocketTimeout();

		log.info("Starting SNMP query manager and transport: "
				+ " receiveBufferSize="+receiveBufferSize+" maxInboundMessageSize="+maxInboundMessageSize
				+ " socketTimeout="+socketTimeout
		);
		// The Snmp session is created before listen() so that it is registered as the transport's
		// message dispatcher before any packet can arrive.
		snmp = new Snmp(transport);
		transport.listen();
	}

	// ----------------------------------------------------------------

	/**
	 * Shutdown the SNMP and transport objects.
	 */
	@Override
	public void shutdown() {
		try {
			log.info("Closing SNMP query manager and transport");

			if (snmp != null)
				snmp.close();
			if (transport != null)
				transport.close();

		} catch (Exception e) {
			log.error("Exception while trying to close UDP transport: ", e);
		}
	}

// -------------------- OTHER METHODS -----------------------

	/**
	 * Run a query asynchronously.
	 *
	 * @param pc the polling configuration object
	 * @param target snmp target
	 * @param query the query object
	 * @param listener the listener to use when a response comes back
	 *
	 * @return a {@link QueryFuture} describing the asynchronous query
	 */
	@Override
	public QueryFuture run(PollingConfiguration pc, Target target, Query query, SnmpResponseListener listener) {
		//
		// A bootstrap future object is created and used
		//
		QueryFuture future = new QueryFuture();
		return run(pc, target, query, future, listener);
	}

	/**
	 * Run a query asynchronously using give {@link QueryFuture} object
	 * for completion notification.
	 *
	 * @param pc the polling configuration object
	 * @param target snmp target
	 * @param query the query object
	 * @param future the future to use to store results
	 * @param listener the listener to use when a response comes back
	 * @return a {@link QueryFuture} describing the asynchronous query
	 */
	@Override
	public QueryFuture run(PollingConfiguration pc, Target target, Query query, QueryFuture future, SnmpResponseListener listener) {
		// Resetting the future lets a walk continuation reuse the same future without callers
		// seeing a stale completed state.
		future.complete(false);  // in case future is being reused

		// Pending is counted before submission because the response callback may run and decrement
		// it before this method returns.
		listener.incrementPending();

		// The query type codes must match those used in SnmpResponseListenerFactory, or the
		// listener type and the PDU type disagree.
		switch (query.type) {
		case PDU.GET:
			submitGetQuery(pc, target, query, future, listener);
			break;

		case WALK:
			submitWalkQuery(pc, target, query, future, listener);
			break;
		default:
			// The pending count has already been incremented here, so an unsupported type leaves
			// it one higher than the responses that will arrive.
			throw new RuntimeException("Unsupported SNMP query type "+query.type);
		}
		
		return future;
	}

	// ----------------------------------------------------------------
	
	/**
	 * Perform the GET query and return result in a {@link QueryFuture}.
	 */
	private void submitGetQuery(PollingConfiguration pc, Target target, Query query, QueryFuture future, SnmpResponseListener callback) {
		GetQuery q = (GetQuery)query;

		// create PDU
		PDU pdu = makePdu(pc, target);
		for (OID oid : q.getOids()) {
			pdu.add(new VariableBinding(oid));
		}
		pdu.setType(PDU.GET);

		// fire off the request
		actuallySend(pc, target, q, pdu, future, callback);
	}

	// ----------------------------------------------------------------

	/**
	 * Perform the WALK query and return result in a {@link QueryFuture}
	 */
	private void submitWalkQuery(PollingConfiguration pc, Target target, Query query, QueryFuture future, SnmpResponseListener callback) {
		WalkQuery q = (WalkQuery)query;
		// The manager's current maxRepetitions overrides the query's value on every submission,
		// including walk continuations.
		q.setMaxRepetitions(this.maxRepetitions);

		// create PDU
		PDU pdu = makePdu(pc, target);

		// The comparison is by reference: a continuation has replaced lastOid with a new OID
		// object, while a fresh walk still shares the requestOid instance.
		if (q.type == WALK && q.lastOid != q.requestOid)  // continuing previous walk request
			pdu.add(new VariableBinding(q.lastOid));
		else
			pdu.add(new VariableBinding(q.requestOid));

		pdu.setType(PDU.GETBULK);
		pdu.setMaxRepetitions(q.maxRepetitions);

		// fire off the request
		actuallySend(pc, target, q, pdu, future, callback);
	}

	// ----------------------------------------------------------------

	/**
	 * This is where the SNMP call is actually made.
	 */
	private void actuallySend(PollingConfiguration pc, Target target, Query query, PDU pdu,
			QueryFuture future, SnmpResponseListener callback) {

		// With no target, nothing is sent and the future is never completed by this path.
		if (target == null) {
			// no target, nothing to send
			return;
		}

		if (target instanceof CommunityTarget) {
			CommunityTarget communityTarget = (CommunityTarget)target;

			// no community, means simulate a response for unit testing
			//
			if (communityTarget.getCommunity().length() == 0) {
				simulate(pc, target, query, pdu, future, callback);
				return;
			}
		}

		try {
			SnmpQueryStub stub = new SnmpQueryStub(target, query, future, this);
			// The send time is stamped just before sending so that response latency can be
			// measured from the stub.
			stub.setQuerySentTimeNs(System.nanoTime());

			snmp.send(pdu, target, stub, callback);

		} catch (IOException e) {
			log.error(target.getAddress().toString() + " " + e.getMessage());
			// On a send failure no callback will ever fire, so the future is completed here to
			// avoid leaving waiters blocked.
			future.complete(true);
		}
	}

	// ----------------------------------------------------------------

	/**
	 * Generate an empty response - this is used for unit testing.
	 */
	private void simulate(PollingConfiguration pc, Target target, Query query, PDU pdu,
			QueryFuture future, SnmpResponseListener callback) {

		SnmpQueryStub stub = new SnmpQueryStub(target, query, future, this);
		PDU response = makePdu(pc, target);

		// The simulated response PDU has no variable bindings, so a walk listener treats it as a
		// finished walk.
		ResponseEvent responseEvent = new ResponseEvent(this.snmp, target.getAddress(), pdu, response, stub);
		callback.onResponse(responseEvent);
	}

	// ----------------------------------------------------------------

	/**
	 * Setup the PDU according to whether this is a SNMPv2 (CommunityTarget)
	 * or SNMPv3 request (UserTarget).
	 *
	 * @param target the SnmpTarget
	 * @return a PDU or ScopedPDU as appropriate
	 */
	private PDU makePdu(PollingConfiguration pc, Target target) {
		PDU pdu;

		if (target instanceof CommunityTarget) {
			// SNMPv2 request
			CommunityTarget communityTarget = (CommunityTarget) target;

			// With a context, the community becomes "password@context"; for example password
			// "public" and context "vlan5" give "public@vlan5".
			if (! pc.getContext().isEmpty())
				communityTarget.setCommunity(new OctetString(pc.getPassword() + "@" + pc.getContext()));
			else
				communityTarget.setCommunity(new OctetString(pc.getPassword()));

			pdu = new PDU();

		} else if (target instanceof UserTarget) {
			// SNMPv3 request
			ScopedPDU scopedPdu = new ScopedPDU();

			if (! pc.getContext().isEmpty())
				scopedPdu.setContextName(new OctetString(pc.getContext()));

			pdu = scopedPdu;
		} else {
			// Only CommunityTarget and UserTarget are supported; any other target type fails here
			// before anything is sent.
			throw new IllegalArgumentException("Call to makePdu() with unknown SNMP target: "+target.getClass().getName());
		}

		return pdu;
	}

	// ----------------------------------------------------------------
}
