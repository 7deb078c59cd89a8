/* Stand-in for the host's API (SAP adapter engine), written from its callers in this project. */
package com.sap.aii.af.lib.trace;

public class MessageTrace extends Trace {
	public MessageTrace(String name) {
		super(name);
	}
}
