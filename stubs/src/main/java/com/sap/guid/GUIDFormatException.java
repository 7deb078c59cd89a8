/* Stand-in for the host's API (SAP adapter engine), written from its callers in this project. */
package com.sap.guid;

public class GUIDFormatException extends Exception {
	private static final long serialVersionUID = 1L;

	public GUIDFormatException(String message) {
		super(message);
	}
}
