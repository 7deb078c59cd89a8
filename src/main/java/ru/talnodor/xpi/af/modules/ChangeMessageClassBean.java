/*
 * Stateless adapter module that replaces an XI message's message class by looking up the current
 * class name among the module parameters. When such a parameter exists, its value is converted to
 * a MessageClass constant and set on the message. The change, or an invalid name, is written to
 * the audit log. Otherwise the message passes through untouched.
 */
package ru.talnodor.xpi.af.modules;

import com.sap.aii.adapter.xi.ms.XIMessage;
import com.sap.aii.af.lib.mp.module.Module;
import com.sap.aii.af.lib.mp.module.ModuleContext;
import com.sap.aii.af.lib.mp.module.ModuleData;
import com.sap.aii.af.lib.mp.module.ModuleException;
import com.sap.engine.interfaces.messaging.api.Message;
import com.sap.engine.interfaces.messaging.api.MessageClass;
import com.sap.engine.interfaces.messaging.api.MessageKey;
import com.sap.engine.interfaces.messaging.api.PublicAPIAccessFactory;
import com.sap.engine.interfaces.messaging.api.auditlog.AuditAccess;
import com.sap.engine.interfaces.messaging.api.auditlog.AuditLogStatus;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.Local;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;

import ru.talnodor.xpi.af.modules.util.ParameterHelper;

@Stateless
@Local(Module.class)
public class ChangeMessageClassBean implements SessionBean, Module {
	public ModuleData process(ModuleContext moduleContext,
			ModuleData moduleData) throws ModuleException {

		// The module runs by default; only an explicit "active" parameter of false skips it.
		boolean isActive=ParameterHelper.getParamWithDefault(moduleContext, "active", true);
		
		if(!isActive){
			return moduleData;
		} else{
			Message inputMessage=(Message) moduleData.getPrincipalData();
			inputMessage.getDocument().getContent();

			try {
				XIMessage xiMessage=(XIMessage) inputMessage;
				String originalMessageClassName=xiMessage.getMessageClass().toString();
				// The parameter name is the current class as toString renders it, so a mapping is
				// a parameter with that name whose value is the target constant's name.
				String mappedMessageClassName=moduleContext.getContextData(originalMessageClassName);
				if(mappedMessageClassName!=null){
					AuditAccess audit = PublicAPIAccessFactory.getPublicAPIAccess().getAuditAccess();
					MessageKey key = new MessageKey(inputMessage.getMessageId(), inputMessage.getMessageDirection());
				    try{
				    	// valueOf needs an exact enum constant name; an unknown name throws
				    	// IllegalArgumentException, which is logged as an audit error and leaves
				    	// the class unchanged instead of failing the message.
				    	MessageClass mappedMessageClass=MessageClass.valueOf(mappedMessageClassName);
						xiMessage.setMessageClass(mappedMessageClass);
				    	audit.addAuditLogEntry(key, AuditLogStatus.SUCCESS, "ChangeMessageClassBean: MessageClass changed from '"+
				    			originalMessageClassName+"' to '"+mappedMessageClass.toString()+"'");
				    }catch(IllegalArgumentException e){
						audit.addAuditLogEntry(key, AuditLogStatus.ERROR, "ChangeMessageClassBean: Incorrect name for MessageClass '"+
								mappedMessageClassName+"'");
				    }
				}
			} catch (Exception e) {
				// Other failures, such as principal data that is not an XIMessage, become a
				// ModuleException carrying the stack trace text.
				StringWriter sw = new StringWriter();
	        	PrintWriter pw = new PrintWriter(sw);
	        	e.printStackTrace(pw);
	        	throw new ModuleException(sw.toString());
			} 
				
			return moduleData;
		} 
	}

	public void ejbActivate() throws EJBException, RemoteException {}

	public void ejbPassivate() throws EJBException, RemoteException {}

	public void ejbRemove() throws EJBException, RemoteException	{}

	public void setSessionContext(SessionContext sessionContext) throws EJBException, RemoteException	{}
}
