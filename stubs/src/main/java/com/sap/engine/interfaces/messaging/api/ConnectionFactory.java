/* Stand-in for the host's API (SAP adapter engine), written from its callers in this project. */
package com.sap.engine.interfaces.messaging.api;

/** Served by JNDI under "MessagingConnectionFactory". */
public class ConnectionFactory {
	public Connection createConnection(String name) {
		return new Connection();
	}
}
