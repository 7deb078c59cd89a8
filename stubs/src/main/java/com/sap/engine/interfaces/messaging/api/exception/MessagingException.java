/* Stand-in for the host's API (SAP adapter engine), written from its callers in this project. */
package com.sap.engine.interfaces.messaging.api.exception;

public class MessagingException extends Exception {
	private static final long serialVersionUID = 1L;

	public MessagingException(String message) {
		super(message);
	}
}
