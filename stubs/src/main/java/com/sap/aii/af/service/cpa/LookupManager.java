/* Stand-in for the host's API (SAP adapter engine), written from its callers in this project. */
package com.sap.aii.af.service.cpa;

import java.util.List;

import standin.Host;

/** The CPA cache: holds the mapping steps the channel file declares. */
public class LookupManager {
	private static final LookupManager INSTANCE = new LookupManager();

	public static LookupManager getInstance() {
		return INSTANCE;
	}

	public List<MappingStep> getAllCPAObjects(InternalCPAObjectType type) throws CPAException {
		return Host.mappingSteps;
	}
}
