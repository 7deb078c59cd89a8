/* Stand-in for the host's API (SAP adapter engine), written from its callers in this project. */
package com.sap.engine.interfaces.messaging.api;

/** The interface of a message: its name and namespace. */
public class Action {
	private final String name;
	private final String type;

	public Action(String name, String type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	@Override
	public String toString() {
		return name + " / " + type;
	}
}
