/* Stand-in for the host's API (SAP adapter engine), written from its callers in this project. */
package com.sap.aii.af.service.cpa;

public enum InternalCPAObjectType {
	MAPPING_STEP
}
