/* Stand-in for the host's API (SAP adapter engine), written from its callers in this project. */
package com.sap.aii.af.sdk.xi.mo;

/** Principal data that carries an XMB message. */
public class MessageContext {
	private final Message message;

	public MessageContext(Message message) {
		this.message = message;
	}

	public Message getMessage() {
		return message;
	}
}
