/* Stand-in for the host's API (SAP adapter engine), written from its callers in this project. */
package com.sap.aii.af.lib.trace;

/** Writes trace lines to standard error. */
public class Trace {
	private final String name;

	public Trace(String name) {
		this.name = name;
	}

	public void warningT(String method, String category, String message) {
		System.err.println("WARNING " + name + " " + method + " [" + category + "]: " + message);
	}
}
