/* Stand-in for the host's API (SAP adapter engine), written from its callers in this project. */
package com.sap.aii.af.lib.mp.module;

public class ModuleException extends Exception {
	private static final long serialVersionUID = 1L;

	public ModuleException(String message) {
		super(message);
	}

	public ModuleException(String message, Throwable cause) {
		super(message, cause);
	}

	public ModuleException(Throwable cause) {
		super(cause);
	}
}
