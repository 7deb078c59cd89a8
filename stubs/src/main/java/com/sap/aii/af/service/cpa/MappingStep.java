/* Stand-in for the host's API (SAP adapter engine), written from its callers in this project. */
package com.sap.aii.af.service.cpa;

/** A mapping step of the CPA cache: MappingName, MappingNS and an object id "mappingGUID,swcvGUID,...". */
public class MappingStep {
	private final String mappingName;
	private final String mappingNamespace;
	private final String objectId;

	public MappingStep(String mappingName, String mappingNamespace, String objectId) {
		this.mappingName = mappingName;
		this.mappingNamespace = mappingNamespace;
		this.objectId = objectId;
	}

	public String getValueAsString(String attribute) throws CPAException {
		if ("MappingName".equals(attribute))
			return mappingName;
		if ("MappingNS".equals(attribute))
			return mappingNamespace;
		throw new CPAException("No attribute " + attribute);
	}

	public String getObjectId() {
		return objectId;
	}
}
