/* Stand-in for the host's API (SAP adapter engine), written from its callers in this project. */
package com.sap.aii.af.service.cpa;

public class CPAException extends Exception {
	private static final long serialVersionUID = 1L;

	public CPAException(String message) {
		super(message);
	}
}
