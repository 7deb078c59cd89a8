/* Stand-in for the host's API (SAP adapter engine), written from its callers in this project. */
package com.sap.engine.interfaces.messaging.api;

import standin.Host;

/** Sends messages into the host's message store and records what was sent or acknowledged. */
public class Connection {
	private boolean open = true;

	public Connection() {
		Host.openConnections++;
	}

	public void start() {
	}

	public void close() {
		if (open)
			Host.openConnections--;
		open = false;
	}

	public MessageFactory createMessageFactory(String type) {
		return new MessageFactory();
	}

	public void send(Message message) {
		Host.sent.add(message);
		Host.messageStore.add(message);
	}

	public void deliveryAck(MessageKey key) {
		Host.acks.add(key);
	}
}
