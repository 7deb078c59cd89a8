/* Stand-in for the host's API (SAP adapter engine), written from its callers in this project. */
package com.sap.aii.af.lib.mp.module;

public class ModuleCategories {
	public static final String SAP_MODULE_ROOT = "/Applications/AdapterFramework/Modules";
}
