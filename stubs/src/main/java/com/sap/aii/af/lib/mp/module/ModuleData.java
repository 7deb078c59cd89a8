/* Stand-in for the host's API (SAP adapter engine), written from its callers in this project. */
package com.sap.aii.af.lib.mp.module;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** What the chain hands on from module to module: the principal data and supplemental entries. */
public class ModuleData {
	private Object principalData;
	private final Map<String, Object> supplementalData = new LinkedHashMap<String, Object>();

	public Object getPrincipalData() {
		return principalData;
	}

	public void setPrincipalData(Object principalData) {
		this.principalData = principalData;
	}

	public Object getSupplementalData(String name) {
		return supplementalData.get(name);
	}

	/** A null value removes the entry. */
	public void setSupplementalData(String name, Object value) {
		if (value == null)
			supplementalData.remove(name);
		else
			supplementalData.put(name, value);
	}

	public Set<String> getSupplementalDataNames() {
		return supplementalData.keySet();
	}
}
