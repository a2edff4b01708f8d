package net.nordarel.agent.snmp.query_manager.impl;

import java.io.IOException;
import java.net.SocketException;

import org.apache.log4j.Logger;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Wrapper on the basic {@code DefaultUdpTransportMapping} with additional
 * information - could not find a way to extract this information
 * at this time from the base class.
 *
 */
class WrappedUdpTransportMapping extends DefaultUdpTransportMapping {
	private static final Logger log = Logger.getLogger(new Throwable().getStackTrace()[0].getClassName());

    /**
     * Constructs an UDP transport mapping for the given address. The listen
     * method must be called to start listening on that port and interface/all interfaces.
     *
     * @param udpAddress
     *            the UDP address of this transport mapping.
     * @throws IOException
     *             if the socket cannot be opened/bound.
     */
     WrappedUdpTransportMapping(UdpAddress udpAddress) throws IOException {
    	 // The second argument asks the mapping to reuse the local address when binding.
    	 super(udpAddress, true);
    }

	 /**
	  *  Print the socket buffer related parameters to be used for debugging purposes.
	  */
	 void reportSocketParameters() throws SocketException {
		 // These values come from the protected socket field of the base class and are only
		 // meaningful after listen() has opened the socket.
		 log.info("  SNMP: socket receive buffer size: "+socket.getReceiveBufferSize());
		 log.info("  SNMP: socket send buffer size:    "+socket.getSendBufferSize());
		 log.info("  SNMP: socket timeout:             "+socket.getSoTimeout());
	}

}
