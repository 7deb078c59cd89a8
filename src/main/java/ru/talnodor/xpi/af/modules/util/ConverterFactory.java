/*
 * Creates converters by reflection. The class named by the mandatory converterClass parameter must
 * extend AbstractModuleConverter and have a public constructor taking the message, the three
 * helpers and the debug flag, in that order.
 */
package ru.talnodor.xpi.af.modules.util;

import com.sap.aii.af.lib.mp.module.ModuleException;
import com.sap.engine.interfaces.messaging.api.Message;

/**
 * Makes the converter named by the module parameter "converterClass".
 */
public class ConverterFactory {

	public static ConverterFactory newInstance() {
		return new ConverterFactory();
	}

	public AbstractModuleConverter newConverter(Message msg, ParameterHelper param, AuditLogHelper audit,
			DynamicConfigurationHelper dyncfg, boolean debug) throws ModuleException {
		String converterClass = param.getMandatoryParameter("converterClass");
		try {
			return Class.forName(converterClass).asSubclass(AbstractModuleConverter.class)
					.getConstructor(Message.class, ParameterHelper.class, AuditLogHelper.class,
							DynamicConfigurationHelper.class, boolean.class)
					.newInstance(msg, param, audit, dyncfg, debug);
		} catch (Exception e) {
			// Every reflection failure becomes a ModuleException naming the class; this includes a
			// class that is not a converter, such as java.lang.String, which asSubclass rejects.
			throw new ModuleException("Cannot create converter " + converterClass + ": " + e, e);
		}
	}
}
