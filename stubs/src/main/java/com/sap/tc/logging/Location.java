/* Stand-in for the host's API (SAP adapter engine), written from its callers in this project. */
package com.sap.tc.logging;

/** Writes trace lines to standard error. */
public class Location {
	private final String name;

	private Location(String name) {
		this.name = name;
	}

	public static Location getLocation(Class<?> cls) {
		return new Location(cls.getName());
	}

	public void errorT(String message) {
		System.err.println("ERROR " + name + ": " + message);
	}
}
