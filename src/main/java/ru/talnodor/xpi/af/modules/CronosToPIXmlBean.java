/*
 * Converts the main payload to XML with CronosToXmlConverter inside an adapter module chain, then
 * re-addresses the message. process reads the module parameters and passes the payload bytes to
 * the converter, with this bean as its logger. It replaces the main document with the result and
 * sets the interface, plus an exactly-once-in-order queue when one is given, from the parameter
 * named after the converter's root type. When the converter does not report a response,
 * transitMessageId may swap the message id for the one the converter read from the payload, after
 * checking the message store for duplicates. The audit and key fields are set at the start of
 * process and are shared by logInfo, logError and transitMessageId.
 */
package ru.talnodor.xpi.af.modules;

import com.sap.aii.adapter.xi.ms.XIMessage;
import com.sap.aii.af.lib.mp.module.Module;
import com.sap.aii.af.lib.mp.module.ModuleContext;
import com.sap.aii.af.lib.mp.module.ModuleData;
import com.sap.aii.af.lib.mp.module.ModuleException;
import com.sap.aii.af.sdk.xi.util.GUIDFactory;
import com.sap.aii.af.sdk.xi.util.QualityOfService;
import com.sap.engine.interfaces.messaging.api.APIAccess;
import com.sap.engine.interfaces.messaging.api.APIAccessFactory;
import com.sap.engine.interfaces.messaging.api.ConnectionFactory;
import com.sap.engine.interfaces.messaging.api.Message;
import com.sap.engine.interfaces.messaging.api.MessageKey;
import com.sap.engine.interfaces.messaging.api.PublicAPIAccessFactory;
import com.sap.engine.interfaces.messaging.api.XMLPayload;
import com.sap.engine.interfaces.messaging.api.auditlog.AuditAccess;
import com.sap.engine.interfaces.messaging.api.auditlog.AuditLogStatus;
import com.sap.engine.interfaces.messaging.api.exception.MessagingException;
import com.sap.engine.interfaces.messaging.api.message.MessageAccess;
import com.sap.engine.interfaces.messaging.api.message.MessageDataFilter;
import com.sap.guid.GUIDFormatException;
import com.sap.guid.IGUID;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import ru.talnodor.xpi.af.modules.cronos.CronosToXmlConverter;
import ru.talnodor.xpi.af.modules.cronos.SimpleLogger;
import ru.talnodor.xpi.af.modules.util.ActionInfo;
import ru.talnodor.xpi.af.modules.util.ParameterHelper;

public class CronosToPIXmlBean implements SessionBean, Module, SimpleLogger {

	/**
	 * Audit log access and the key of the message being processed; process sets both, and the
	 * logging methods and transitMessageId read them.
	 */
	private AuditAccess audit;
	MessageKey key;
	private ConnectionFactory connectionFactory = null;
	
	
	/**
	 * Looks up the messaging connection factory by JNDI name once and keeps it in the field, so
	 * later calls return the stored instance; a naming failure is rethrown as a CreateException
	 * carrying the NamingException text.
	 */
	ConnectionFactory getConnectionFactory() throws CreateException {
		if (null != connectionFactory)
			return connectionFactory;
		synchronized (this) {
			try {
				Context ctx = new InitialContext();
				connectionFactory = (ConnectionFactory) ctx.lookup("MessagingConnectionFactory");
				return connectionFactory;
			} catch (NamingException ne) {
				throw new CreateException(ne.toString());
			}
		}
	}

	@Override
    public void ejbActivate() throws EJBException, RemoteException {
    }

	@Override
    public void ejbPassivate() throws EJBException, RemoteException {
    }

	@Override
    public void ejbRemove() throws EJBException, RemoteException {
    }

    public void ejbCreate() throws CreateException {
    }

	@Override
    public void setSessionContext(SessionContext context)
		throws EJBException, RemoteException {
    }

	@Override
    public void logInfo(String message) {
		// Writes nothing while audit or key is null. Any exception from the audit log is caught
		// and ignored, so logging cannot fail the caller.
		try {
			if ((audit != null) && (key != null)) {
				audit.addAuditLogEntry(key, AuditLogStatus.SUCCESS, message);
			}
		} catch (Exception e) {};
    }

	@Override
    public void logError(String message) {
		// Same guards as logInfo, but the entry gets ERROR status.
		try {
			if ((audit != null) && (key != null)) {
				audit.addAuditLogEntry(key, AuditLogStatus.ERROR, message);
			}
		} catch (Exception e) {};
    }
    
    /** Если задан параметр setMessageId, пытается назначить сообщению переданный messageId
     * (32 или 36 символов), при условии что сообщения с таким id ещё нет.
     * Исходный id сохраняется в refToMessageId.
     * 
     * @param moduleContext
     * @param message
     * @param messageId
     */
    void transitMessageId(ModuleContext moduleContext, XIMessage message, String messageId) {
		// The parameter acts only as a switch: any non-empty value enables the id transfer.
		String setMessageId = moduleContext.getContextData("setMessageId");
		if((null == setMessageId) || (setMessageId.length() == 0)) {
			audit.addAuditLogEntry(key, AuditLogStatus.SUCCESS, "setMessageId is undefined");
			return;
		}
		if ((null==messageId) || (messageId.length() == 0)) {
			audit.addAuditLogEntry(key, AuditLogStatus.WARNING, "MessageId is empty");
			return;
		}
		IGUID msgGUID = null;
		try {
			// The length picks the parser: 36 characters go to parseGUID and 32 to parseHexGUID.
			// Any other length, e.g. 34, only logs a warning and leaves msgGUID null, so the
			// message keeps its id.
			switch (messageId.length()) { 
				case 36:
					msgGUID = GUIDFactory.getInstance().parseGUID(messageId);
					break;
				case 32:
					msgGUID = GUIDFactory.getInstance().parseHexGUID(messageId);
					break;
				default:
					audit.addAuditLogEntry(key, AuditLogStatus.WARNING, "MessageId must be 32 or 36 characters (actual length is" + messageId.length() + ")");
					msgGUID = null;
					break;
			}
		} catch (GUIDFormatException e) {
			// On a parse error msgGUID stays null and the duplicate check below is skipped.
			audit.addAuditLogEntry(key, AuditLogStatus.ERROR, "GUIDFormatException: " + e.getMessage());
		}
		if (null!=msgGUID) {
			audit.addAuditLogEntry(key, AuditLogStatus.SUCCESS, "Trying to check MessageId=" + messageId + " for doubles");
			try {
				APIAccess apiAccess = APIAccessFactory.getAPIAccess();
				MessageAccess ma = apiAccess.getMessageAccess();
				MessageDataFilter filter = ma.createMessageDataFilter();
				filter.setMessageId(msgGUID.toString());
				// Counts stored messages whose id equals the string form of the parsed GUID; the
				// new id is applied only when that count is zero.
				int alreadyMessageCount = ma.getMessageCount(filter);
				if (alreadyMessageCount<1) { //такого messageId еще нет
					audit.addAuditLogEntry(key, AuditLogStatus.SUCCESS, "All OK. Setting MessageId to " + messageId);
					//Сообщения с таким id нет. Переносим.
					String originalMessageId = message.getMessageId();
					message.setMessageId(msgGUID);
					message.setRefToMessageId(originalMessageId);
				} else {
					audit.addAuditLogEntry(key, AuditLogStatus.ERROR, "Message with Id=" + messageId + " already exists");
				}
			} catch (MessagingException e) {
				// A failed store query is only logged, and the message keeps its original id.
				audit.addAuditLogEntry(key, AuditLogStatus.ERROR, "MessagingException: " + e.getMessage());
			}
    	} 
    }
    
	

	@Override
	public ModuleData process(ModuleContext moduleContext, ModuleData moduleData) throws ModuleException {
		
		// Defaults to true, so the module runs unless active is explicitly turned off.
		boolean isActive = ParameterHelper.getParamWithDefault(moduleContext, "active", true);
		
		if(!isActive) { //Módulo desabilitado (de acuerdo con los parametros de configuración)
			return moduleData;//Retornando la carga útil como está (Devolver carga útil sin tocar)
		}

		Message inputMessage = (Message)moduleData.getPrincipalData();
		byte[] sourceContent = inputMessage.getDocument().getContent();
		try {
			// audit and key must be set before the converter runs, because the converter logs
			// through this bean and logInfo drops entries while they are null.
			audit = PublicAPIAccessFactory.getPublicAPIAccess().getAuditAccess();
			key = new MessageKey(inputMessage.getMessageId(), inputMessage.getMessageDirection());
			CronosToXmlConverter converter = new CronosToXmlConverter();
			converter.setMessageTypeName(moduleContext.getContextData("responseMessageType"));
			converter.setMessageFaultTypeName(moduleContext.getContextData("responseFaultMessageType"));
			converter.setLogger(this);
			byte[] resultContent = converter.ConvertXML(sourceContent);
			// The module parameter whose name equals the converter's root type name supplies the
			// interface info passed to ActionInfo.
			String replacingInterfaceInfo = moduleContext.getContextData(converter.getRootTypeName());
			ActionInfo actionInfo = new ActionInfo(replacingInterfaceInfo);
			XMLPayload payload = inputMessage.createXMLPayload();
			payload.setContent(resultContent);
			inputMessage.setDocument(payload);
			// The id transfer is attempted only when the converter did not report a response.
			if(!converter.isResponse()) {
				transitMessageId(moduleContext, (XIMessage)inputMessage, converter.getMessageId());
    		}
			logInfo("Setting interface:" + actionInfo.getName() + " " + actionInfo.getType());
			((XIMessage)inputMessage).setInterface(actionInfo.getName(), actionInfo.getType());
			// A queue id switches the message to exactly-once-in-order delivery on that queue.
			if ((null != actionInfo) && (null != actionInfo.getQueueId())) {
				((XIMessage)inputMessage).setQueueId(actionInfo.getQueueId());
			    ((XIMessage)inputMessage).setQualityOfService(QualityOfService.EXACTLY_ONCE_IN_ORDER);
			}
		} catch (Exception e) {
			// The full stack trace goes to the audit log and also becomes the ModuleException
			// message.
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			logError(sw.toString());
			throw new ModuleException(sw.toString());
		}
		return moduleData;
	}

}
