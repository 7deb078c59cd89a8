/*
 * Base for module beans. process takes the principal message from the module data and builds the
 * audit, parameter and dynamic-configuration helpers around it. It then reads the debug switch and
 * the document, hands control to the subclass's processModule, and returns the same module data.
 * Subclasses read the protected fields and write a new payload through changePayloadContent.
 */
package ru.talnodor.xpi.af.modules.util;

import com.sap.aii.adapter.xi.ms.XIMessage;
import com.sap.aii.af.lib.mp.module.Module;
import com.sap.aii.af.lib.mp.module.ModuleContext;
import com.sap.aii.af.lib.mp.module.ModuleData;
import com.sap.aii.af.lib.mp.module.ModuleException;
import com.sap.engine.interfaces.messaging.api.Message;
import com.sap.engine.interfaces.messaging.api.XMLPayload;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Base of the modules that work on the principal message: process sets the fields below, then
 * calls processModule.
 */
public abstract class AbstractModule implements SessionBean, Module {

	protected Message msg;
	protected ParameterHelper param;
	protected AuditLogHelper audit;
	protected DynamicConfigurationHelper dyncfg;
	protected boolean debug;
	protected XMLPayload payload;
	protected com.sap.aii.af.sdk.xi.mo.Message moMsg;

	public ModuleData process(ModuleContext moduleContext, ModuleData moduleData) throws ModuleException {
		msg = (Message) moduleData.getPrincipalData();
		audit = new AuditLogHelper(msg);
		// The audit helper is built first because the parameter helper receives it.
		param = new ParameterHelper(moduleContext, audit);
		dyncfg = new DynamicConfigurationHelper(msg);
		debug = param.getParamWithDefault("debug", false);
		payload = msg.getDocument();
		// moMsg is null for any message that is not an XIMessage, so code using it has to allow
		// for null.
		moMsg = msg instanceof XIMessage ? ((XIMessage) msg).getXMBMessage() : null;
		processModule();
		// The same ModuleData is returned, so changes made by processModule reach the caller
		// through the message it holds.
		return moduleData;
	}

	protected abstract void processModule() throws ModuleException;

	/**
	 * Puts new content into the message's document.
	 */
	protected void changePayloadContent(byte[] content) {
		payload.setContent(content);
		// The changed payload object is set back on the message as its document.
		msg.setDocument(payload);
	}

	/**
	 * The session bean life-cycle methods do nothing; all working state is in the fields that each
	 * process call overwrites.
	 */
	public void ejbActivate() throws EJBException, RemoteException {}

	public void ejbPassivate() throws EJBException, RemoteException {}

	public void ejbRemove() throws EJBException, RemoteException {}

	public void setSessionContext(SessionContext sessionContext) throws EJBException, RemoteException {}
}
