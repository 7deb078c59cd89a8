package ru.talnodor.xpi.af.modules;

import com.sap.aii.af.lib.mp.module.ModuleException;
import com.sap.engine.interfaces.messaging.api.auditlog.AuditLogStatus;

import ru.talnodor.xpi.af.modules.util.AbstractModule;
import ru.talnodor.xpi.af.modules.util.AbstractModuleConverter;
import ru.talnodor.xpi.af.modules.util.ConverterFactory;

public class FormatConversionBean extends AbstractModule {
	
	/**
	 * generateOutput runs only after parseInput succeeds. If parsing throws, the payload stays
	 * unchanged and the error goes to the audit log.
	 */
	@Override
	protected void processModule() throws ModuleException {
		ConverterFactory factory = ConverterFactory.newInstance();
		AbstractModuleConverter converter = factory.newConverter(msg, param, audit, dyncfg, debug);
		converter.retrieveModuleParameters();
		boolean failed = false;
		try {
			converter.parseInput();
		} catch (Exception e) {
			failed = true;
			audit.addLog(AuditLogStatus.ERROR, "Payload not converted: " + e);
		}
		if (!failed) {
			changePayloadContent(converter.generateOutput());
		}
	}

}
