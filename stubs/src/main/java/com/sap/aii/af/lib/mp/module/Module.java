/* Stand-in for the host's API (SAP adapter engine), written from its callers in this project. */
package com.sap.aii.af.lib.mp.module;

/** One module of a channel's chain; the engine calls process for each, in order. */
public interface Module {
	ModuleData process(ModuleContext moduleContext, ModuleData inputModuleData) throws ModuleException;
}
