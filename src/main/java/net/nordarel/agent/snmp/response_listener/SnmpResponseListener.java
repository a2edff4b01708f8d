package net.nordarel.agent.snmp.response_listener;

import java.util.concurrent.atomic.AtomicInteger;

import net.nordarel.agent.polling_config.PollingConfiguration;
import net.nordarel.agent.snmp.query.QueryFuture;

import org.apache.log4j.Logger;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.event.ResponseListener;

/**
 * The response event listener for the agent's SNMP query (async) method.
 * 
 * This is the generic implementation of the listener: it keeps track of
 * pending requests and triggers completion of the future.
 *
 */
public class SnmpResponseListener implements ResponseListener {
	private static final String LOGGER_NAME = new Throwable().getStackTrace()[0].getClassName();
	private static final Logger log = Logger.getLogger(LOGGER_NAME);

	protected final PollingConfiguration pc;
	/**
	 * The count of outstanding requests is also used as the monitor that waiters block on until it
	 * reaches zero.
	 */
	protected final AtomicInteger pending = new AtomicInteger(0);

	// ---------------------------------------------------------------

	SnmpResponseListener(PollingConfiguration pc) {
		this.pc = pc;
	}

	// ---------------------------------------------------------------

	@Override
	public void onResponse(ResponseEvent responseEvent) {
	}

	// ---------------------------------------------------------------

	public void incrementPending() {
		// The update is made under the same lock used in notifyCompletion so that waiters checking
		// the count cannot miss a notify.
		synchronized (pending) {
			pending.incrementAndGet();
		}
	}

	// ---------------------------------------------------------------

	/**
	 * Either we received a response or timed out.  Cancel the request
	 * for this listener in the SNMP session.
	 * 
	 * @param event
	 */
	protected void responseReceived(ResponseEvent event) {
		// Cancelling stops the session from holding a retry or timeout entry for a request that
		// has already been answered.
		try {
			((Snmp) event.getSource()).cancel(event.getRequest(), this);
		} catch (Exception e) {
			log.error(e);
		}
	}
	
	// ---------------------------------------------------------------

	/**
	 * Common code to complete the future, if one is given, and to count
	 * down the pending requests, waking up waiters when none are left.
	 * 
	 * @param future the destination of the results
	 */
	protected void notifyCompletion(QueryFuture future) {
		if (future != null)
			future.complete(true);

		synchronized(pending) {
		    // Only the transition to zero wakes waiters; every increment must be matched by
		    // exactly one call here.
		    if (pending.decrementAndGet() == 0) 
		    	pending.notifyAll();
		}
	}

	// ---------------------------------------------------------------
}
