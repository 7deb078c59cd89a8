/* Stand-in for the host's API (SAP adapter engine), written from its callers in this project. */
package com.sap.engine.interfaces.messaging.api;

public class Party {
	private final String name;

	public Party(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
