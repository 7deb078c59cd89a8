/*
 * Looks the name up as a key in the adapter module context and uses the configured value when one
 * exists. Otherwise it falls back to the parent class's regex replacement, so context entries can
 * override single names.
 */
package ru.talnodor.xpi.af.modules.cronos;

import com.sap.aii.af.lib.mp.module.ModuleContext;

public class ReplaceAllNameWithModuleContextTranslator extends ReplaceAllNameTranslator {
	
	
	ModuleContext moduleContext;
	

	public ReplaceAllNameWithModuleContextTranslator(String regex, String replacement, ModuleContext moduleContext) {
		super(regex, replacement);
		this.moduleContext = moduleContext;
	}
	
	@Override	
	public String translate(String name) {
		String contextData = moduleContext.getContextData(name); 
		if (contextData != null)
			return contextData;
		else
			return super.translate(name);
	}


}
