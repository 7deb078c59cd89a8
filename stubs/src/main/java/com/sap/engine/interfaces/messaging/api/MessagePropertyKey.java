/* Stand-in for the host's API (SAP adapter engine), written from its callers in this project. */
package com.sap.engine.interfaces.messaging.api;

/** A dynamic property's name and namespace. */
public class MessagePropertyKey {
	private final String propertyName;
	private final String propertyNamespace;

	public MessagePropertyKey(String propertyName, String propertyNamespace) {
		this.propertyName = propertyName;
		this.propertyNamespace = propertyNamespace;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof MessagePropertyKey && toString().equals(o.toString());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public String toString() {
		return "{" + propertyNamespace + "}" + propertyName;
	}
}
