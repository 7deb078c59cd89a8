/*
 * Reads a value from the payload with the XPath given in the mandatory "xpath" parameter, converts
 * it with Converter.convertMessageIDToUUID, and sets the result as the message's correlation id.
 * Each step is written to the audit log, and any failure is logged and rethrown as a
 * ModuleException that wraps the cause.
 */
package ru.talnodor.xpi.af.modules;

import com.sap.aii.af.lib.mp.module.ModuleException;
import com.sap.engine.interfaces.messaging.api.auditlog.AuditLogStatus;

import ru.talnodor.xpi.af.modules.util.AbstractModule;
import ru.talnodor.xpi.util.converter.ConversionDOM;
import ru.talnodor.xpi.util.converter.Converter;

public class SetCorrelationBean extends AbstractModule {

	/**
	 * Reset from the parameter on every call, so the field keeps only the last call's expression.
	 */
	private String xpath;

	@Override
	protected void processModule() throws ModuleException {
		audit.addLog(AuditLogStatus.SUCCESS, "SCB: SetCorrelationBean started");

		try {
			xpath = param.getMandatoryParameter("xpath");
			ConversionDOM domIn = new ConversionDOM(payload.getInputStream());
			String msgID = domIn.evaluateXPathToString(xpath);

			audit.addLog(AuditLogStatus.SUCCESS, "SCB: Message ID = '" + msgID + "'");

			String msgUUID = Converter.convertMessageIDToUUID(msgID);
			audit.addLog(AuditLogStatus.SUCCESS, "SCB: Convert to UUID: '" + msgUUID + "'");

			msg.setCorrelationId(msgUUID);

			// The correlation id is read back from the message so that the audit shows the value
			// actually stored, not just the one passed in.
			String correlationID = msg.getCorrelationId();
			audit.addLog(AuditLogStatus.SUCCESS, "SCB: Correlation ID set to '" + correlationID + "'");

			audit.addLog(AuditLogStatus.SUCCESS, "SCB: SetCorrelationBean finished");
		} catch (Exception e) {
			// The exception message goes to the audit log and into the rethrown ModuleException,
			// which keeps the original as its cause.
			audit.addLog(AuditLogStatus.ERROR, e.getMessage());
			throw new ModuleException(e.getMessage(), e);
		}

	}

}
