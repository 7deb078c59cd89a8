package ru.talnodor.xpi.af.modules.util;

import com.sap.aii.af.lib.mp.module.ModuleException;
import com.sap.engine.interfaces.messaging.api.Message;

/**
 * A payload converter run by FormatConversionBean: it reads its parameters, parses the message's
 * payload and generates the new one.
 */
public abstract class AbstractModuleConverter {

	protected Message msg;
	protected ParameterHelper param;
	protected AuditLogHelper audit;
	protected DynamicConfigurationHelper dyncfg;
	protected boolean debug;

	public AbstractModuleConverter(Message msg, ParameterHelper param, AuditLogHelper audit,
			DynamicConfigurationHelper dyncfg, boolean debug) {
		this.msg = msg;
		this.param = param;
		this.audit = audit;
		this.dyncfg = dyncfg;
		this.debug = debug;
	}

	public abstract void retrieveModuleParameters() throws ModuleException;

	public abstract void parseInput() throws Exception;

	public abstract byte[] generateOutput() throws ModuleException;
}
