package net.nordarel.agent.snmp.response_listener;

import net.nordarel.agent.polling_config.PollingConfiguration;
import net.nordarel.agent.snmp.query.Query;
import net.nordarel.agent.snmp.query_manager.SnmpQueryManager;

import org.snmp4j.PDU;

/**
 * Create instances of various Snmp Response Listener classes. One important thing
 * to note is that any given listener instance is assumed to handle only one   
 * SNMP Query method call - i.e. if there are two GET / WALK query methods
 * pending then each requires its own listener object to be used.    
 *
 */
public class SnmpResponseListenerFactory {
	
	public static SnmpResponseListener make(PollingConfiguration pc, Query query) {
		SnmpResponseListener listener;
		
		// The codes must match the switch in RealSnmpQueryManager.run so that a query gets the
		// listener that matches its PDU type.
		switch (query.type) {
		case PDU.GET:
			listener = new SnmpGetResponseListener(pc);
			break;
			
		case SnmpQueryManager.WALK:
			listener = new SnmpWalkResponseListener(pc);
			break;
			
		default:
			throw new RuntimeException("Unsupported SNMP query type "+query.type);
		}
			
		return listener;
	}	
}
