package ru.talnodor.xpi.af.modules.util;

import com.sap.aii.af.lib.mp.module.ModuleContext;
import com.sap.aii.af.lib.mp.module.ModuleException;

/**
 * Reads a module's parameters from its context.
 */
public class ParameterHelper {

	private ModuleContext moduleContext;
	private AuditLogHelper audit;

	public ParameterHelper(ModuleContext moduleContext, AuditLogHelper audit) {
		this.moduleContext = moduleContext;
		this.audit = audit;
	}

	/**
	 * An absent or empty value gives the default; otherwise "true" in any case is true, anything
	 * else false.
	 */
	public static boolean getParamWithDefault(ModuleContext moduleContext, String name, boolean defaultValue) {
		String value = moduleContext.getContextData(name);
		if (value == null || value.length() == 0)
			return defaultValue;
		return value.equalsIgnoreCase("true");
	}

	public boolean getParamWithDefault(String name, boolean defaultValue) {
		return getParamWithDefault(moduleContext, name, defaultValue);
	}

	/**
	 * The "active" switch, on unless set otherwise.
	 */
	public boolean isActive() {
		return getParamWithDefault("active", true);
	}

	/**
	 * The value, or null when the parameter is absent.
	 */
	public String getParameter(String name) {
		return moduleContext.getContextData(name);
	}

	/**
	 * The value, or the default when the parameter is absent; with emptyAsDefault an empty value
	 * gives the default too.
	 */
	public String getParameter(String name, String defaultValue, boolean emptyAsDefault) {
		String value = getParameter(name);
		if (value == null || (emptyAsDefault && value.length() == 0))
			return defaultValue;
		return value;
	}

	/**
	 * The value; an absent or empty one is refused with a ModuleException naming the parameter.
	 */
	public String getMandatoryParameter(String name) throws ModuleException {
		String value = getParameter(name);
		if (value == null || value.length() == 0)
			throw new ModuleException("Mandatory parameter '" + name + "' is not set");
		return value;
	}
}
