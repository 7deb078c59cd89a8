/*
 * Switches the message to exactly-once-in-order delivery and sets its sequence id from the
 * mandatory "queueName" parameter. A value beginning with "xpath:" is treated as an XPath and
 * evaluated against the payload, so "xpath:/Order/Id" uses the text at /Order/Id as the queue
 * name. Any other value is used as given.
 */
package ru.talnodor.xpi.af.modules;

import com.sap.aii.af.lib.mp.module.ModuleException;
import com.sap.engine.interfaces.messaging.api.DeliverySemantics;
import com.sap.engine.interfaces.messaging.api.auditlog.AuditLogStatus;

import ru.talnodor.xpi.af.modules.util.AbstractModule;
import ru.talnodor.xpi.util.converter.ConversionDOM;

public class SetEOIOBean extends AbstractModule {

	@Override
	protected void processModule() throws ModuleException {
		audit.addLog(AuditLogStatus.SUCCESS, "SetEOIOBean: started");
		
		try {
			String queueName = param.getMandatoryParameter("queueName");
			
			// The prefix test is case-sensitive, so "XPath:/a" is used literally as the queue
			// name.
			if ( queueName.startsWith("xpath:") ) {
				String xpath = queueName.substring("xpath:".length());
				ConversionDOM domIn = new ConversionDOM(payload.getInputStream());
				queueName = domIn.evaluateXPathToString(xpath);
			}
			
			// Delivery semantics and sequence id are always set together, so the message never
			// ends up EOIO without a queue name from this module.
			msg.setDeliverySemantics(DeliverySemantics.ExactlyOnceInOrder);
			msg.setSequenceId(queueName);
			
			audit.addLog(AuditLogStatus.SUCCESS, "SetEOIOBean: queue set to '" + queueName + "'");

			audit.addLog(AuditLogStatus.SUCCESS, "SetEOIOBean: finished");
		} catch (Exception e) {
			// Failures are logged with their message and rethrown with the original exception as
			// the cause.
			audit.addLog(AuditLogStatus.ERROR, e.getMessage());
			throw new ModuleException(e.getMessage(), e);
		}
		
	}

}
