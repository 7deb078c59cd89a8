/* Stand-in for the host's API (SAP adapter engine), written from its callers in this project. */
package com.sap.engine.interfaces.messaging.api;

public class MessageKey {
	private final String messageId;
	private final MessageDirection direction;

	public MessageKey(String messageId, MessageDirection direction) {
		this.messageId = messageId;
		this.direction = direction;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof MessageKey && toString().equals(o.toString());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public String toString() {
		return messageId + "(" + direction + ")";
	}
}
