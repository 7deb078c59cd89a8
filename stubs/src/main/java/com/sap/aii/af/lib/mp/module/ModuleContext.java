/* Stand-in for the host's API (SAP adapter engine), written from its callers in this project. */
package com.sap.aii.af.lib.mp.module;

import java.util.Map;

/** The channel's id and the parameters of one module of its chain (plus "module.key"). */
public class ModuleContext {
	private final String channelId;
	private final Map<String, String> contextData;

	public ModuleContext(String channelId, Map<String, String> contextData) {
		this.channelId = channelId;
		this.contextData = contextData;
	}

	public String getChannelID() {
		return channelId;
	}

	public String getContextData(String name) {
		return contextData.get(name);
	}

	/** The flag is accepted for the callers' sake; the lookup is the same. */
	public String getContextData(String name, boolean flag) {
		return getContextData(name);
	}
}
