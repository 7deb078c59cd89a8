/*
 * Replaces the main XML document of the incoming message with the bytes that XmlToCronosConverter
 * produces from it, unless the "active" module parameter turns the step off. Before converting,
 * process sets the shared audit and key fields, configures the converter with the "tableName"
 * parameter and a message id chosen by the "messageId" parameter, then swaps the converted content
 * into a new XML payload on the same message. The logInfo and logError methods write to the audit
 * log through those fields, so they only record anything after process has set them. Any failure
 * is written to the audit log as a stack trace and rethrown as a ModuleException.
 */
package ru.talnodor.xpi.af.modules;

import com.sap.aii.af.lib.mp.module.Module;
import com.sap.aii.af.lib.mp.module.ModuleContext;
import com.sap.aii.af.lib.mp.module.ModuleData;
import com.sap.aii.af.lib.mp.module.ModuleException;
import com.sap.engine.interfaces.messaging.api.Message;
import com.sap.engine.interfaces.messaging.api.MessageKey;
import com.sap.engine.interfaces.messaging.api.PublicAPIAccessFactory;
import com.sap.engine.interfaces.messaging.api.XMLPayload;
import com.sap.engine.interfaces.messaging.api.auditlog.AuditAccess;
import com.sap.engine.interfaces.messaging.api.auditlog.AuditLogStatus;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.rmi.RemoteException;
import java.util.StringTokenizer;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import ru.talnodor.xpi.af.modules.cronos.ReplaceAllNameWithModuleContextTranslator;
import ru.talnodor.xpi.af.modules.cronos.SimpleLogger;
import ru.talnodor.xpi.af.modules.cronos.XmlToCronosConverter;
import ru.talnodor.xpi.af.modules.util.ParameterHelper;

/**
 * Module converting the XML payload into the Cronos format.
 */
public class PIXmlToCronosBean implements SessionBean, Module, SimpleLogger 
{
	/**
	 * Audit access and the key of the message being processed; both stay null until process sets
	 * them, and the logging methods check for that.
	 */
	private AuditAccess audit;
	MessageKey key;

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	public void ejbCreate() throws CreateException {
	}

	public void setSessionContext(SessionContext context) throws EJBException, RemoteException {
	}

	@Override
	public void logInfo(String info) {
		try {
			// Both fields must be set, or the entry is silently dropped; any exception from the
			// audit API is swallowed so that logging can never abort the conversion.
			if (audit != null && key != null)
				audit.addAuditLogEntry(key, AuditLogStatus.SUCCESS, info);
		} catch (Exception e) {
		}
		;
	}

	@Override
	public void logError(String error) {
		try {
			// Same guard as logInfo, but the entry is written with ERROR status.
			if (audit != null && key != null)
				audit.addAuditLogEntry(key, AuditLogStatus.ERROR, error);
		} catch (Exception e) {
		}
		;
	}

	@SuppressWarnings("deprecation")
	public ModuleData process(ModuleContext moduleContext, ModuleData moduleData) throws ModuleException {
		/*
		 * Get Current Parameter
		 */
		boolean isActive = ParameterHelper.getParamWithDefault(moduleContext,
				"active", true);
		// When "active" is false, the message passes through untouched and no audit fields are
		// set.
		if (!isActive) {
			return moduleData;
		}

		Message inputMessage = (Message) moduleData.getPrincipalData();
		// The document is read outside the try block, so a failure here is neither logged to the
		// audit nor wrapped in a ModuleException by this method.
		byte[] sourceContent = inputMessage.getDocument().getContent();
		try {
			audit = PublicAPIAccessFactory.getPublicAPIAccess().getAuditAccess();
			// The key is built from this message's own id and direction, so audit entries always
			// attach to the current message, whichever id the converter receives below.
			key = new MessageKey(inputMessage.getMessageId(),inputMessage.getMessageDirection());
			// The translator gets "_", " " and the module context; how it uses them is up to that
			// class.
			XmlToCronosConverter converter = new XmlToCronosConverter(new ReplaceAllNameWithModuleContextTranslator("_", " ", moduleContext));
			converter.setOutputTableName(moduleContext.getContextData("tableName"));

			String messageId = null;
			// Recognised values are "RefToMessageId", "CorrelationId", "SequenceId" and
			// "MessageProperty <namespace>, <name>"; any other value leaves messageId null.
			String messageIdSource = moduleContext.getContextData("messageId");
			if (messageIdSource != null && messageIdSource.length() > 0) {
				if (messageIdSource.equals("RefToMessageId"))
					messageId = inputMessage.getRefToMessageId();
				else if (messageIdSource.equals("CorrelationId"))
					messageId = inputMessage.getCorrelationId();
				else if (messageIdSource.equals("SequenceId"))
					messageId = inputMessage.getSequenceId();
				else if (messageIdSource.startsWith("MessageProperty ")) {
					// expected form: "MessageProperty <namespace>, <name>"
					StringTokenizer st = new StringTokenizer(messageIdSource.substring("MessageProperty ".length()), ", ");
					// The tokenizer splits on both commas and spaces, so "MessageProperty urn:a,
					// Prop" yields namespace "urn:a" and name "Prop"; a namespace or name that
					// contains a space or comma would be split apart.
					if (st.hasMoreTokens()) {
						String namespace = st.nextToken();
						if (st.hasMoreTokens()) {
							String name = st.nextToken();
							messageId = inputMessage.getMessageProperty(namespace, name);
						}
					}
				}
			}
			// Falls back to the message's own id when the parameter is absent or unknown, or when
			// the chosen source returns null or an empty string.
			if (messageId == null || messageId.length() == 0)
				messageId = inputMessage.getMessageId();
			converter.setMessageId(messageId);

			byte[] resultContent = converter.ConvertXML(sourceContent);

			moduleContext.getContextData(converter.getObjectTypeName());

			// The converted bytes go into a fresh XML payload that becomes the message's document,
			// and the updated message is put back as principal data.
			XMLPayload out = inputMessage.createXMLPayload();
			out.setContent(resultContent);
			inputMessage.setDocument(out);
			moduleData.setPrincipalData(inputMessage);
		} catch (Exception e) {
			// The full stack trace is used as the audit entry and as the exception text, so the
			// cause is visible in both places.
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			logError(sw.toString());
			throw new ModuleException(sw.toString());
		}
		return moduleData;
	}
}
