/*
 * Stateless adapter module that replaces the XI message with a copy carrying a freshly generated
 * message id. Two switches gate it: a general "active" parameter, default true, and a per-system
 * "<SID>.active" parameter, default false, keyed by the SAPSYSTEMNAME system property. When only
 * the first is on, the module removes the InterfaceDeterminationHash routing property. When both
 * are on, it builds the copy, stores the original message key in supplemental data and makes the
 * copy the new principal data.
 */
package ru.talnodor.xpi.af.modules;

import com.sap.aii.adapter.xi.ms.XIMessage;
import com.sap.aii.af.lib.mp.module.Module;
import com.sap.aii.af.lib.mp.module.ModuleContext;
import com.sap.aii.af.lib.mp.module.ModuleData;
import com.sap.aii.af.lib.mp.module.ModuleException;
import com.sap.aii.af.sdk.xi.util.GUIDFactory;
import com.sap.aii.af.sdk.xi.util.QualityOfService;
import com.sap.engine.interfaces.messaging.api.Message;
import com.sap.engine.interfaces.messaging.api.MessageKey;
import com.sap.engine.interfaces.messaging.api.MessagePropertyKey;
import com.sap.engine.interfaces.messaging.api.Payload;
import com.sap.engine.interfaces.messaging.api.auditlog.AuditLogStatus;
import com.sap.guid.IGUID;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.rmi.RemoteException;
import java.util.Iterator;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;

import ru.talnodor.xpi.af.modules.util.AuditLogHelper;
import ru.talnodor.xpi.af.modules.util.ParameterHelper;

/**
 * Session Bean implementation class ChangeMessageIdBean
 */
@Stateless
public class ChangeMessageIdBean implements SessionBean, Module {

	public ModuleData process(ModuleContext moduleContext,
			ModuleData moduleData) throws ModuleException {
		
		try {
			AuditLogHelper logHelper=new AuditLogHelper((Message)moduleData.getPrincipalData());

			boolean isActive=ParameterHelper.getParamWithDefault(moduleContext, "active", true);

			if(!isActive) {
				logHelper.addLog(AuditLogStatus.WARNING, "ChangeMessageIdBean inactive "+System.getProperty("SAPSYSTEMNAME"));
				return moduleData;
			}

			String SID=System.getProperty("SAPSYSTEMNAME");
			// Because the default is false, the copy is made only where a parameter is set
			// explicitly, e.g. "PRD.active"=true when SAPSYSTEMNAME is PRD. An unset property
			// yields the name "null.active".
			isActive=ParameterHelper.getParamWithDefault(moduleContext, SID+".active", false);

			if(!isActive) {
				// remove Hash
				try {
					Message message=(Message) moduleData.getPrincipalData();
					// Removal errors are swallowed, so a message without this property still
					// passes through with a success log entry.
					message.removeMessageProperty(new MessagePropertyKey("InterfaceDeterminationHash", "http://sap.com/xi/XI/Message/30/routing"));
					moduleData.setPrincipalData(message);
				} catch (Exception e1) {
				}
				logHelper.addLog(AuditLogStatus.SUCCESS, "ChangeMessageIdBean inactive on System "+SID);
				return moduleData;
			}

	
			Message msg=(Message) moduleData.getPrincipalData();
			String originalMessageId=msg.getMessageId();
			MessageKey originalKey = new MessageKey(msg.getMessageId(), msg.getMessageDirection());

			XIMessage ximsg = (XIMessage) msg;
			// The new GUID becomes the copy's message id; the original id is kept as its reference
			// id below.
			IGUID guid = GUIDFactory.getInstance().createGUID();

			// The copy takes over the parties, services and action here, then the main payload,
			// direction, property map and quality of service.
			XIMessage ximsg_clone=new XIMessage(guid, ximsg.getFromParty(), ximsg.getToParty(), 
					ximsg.getFromService(), ximsg.getToService(), ximsg.getAction());
			ximsg_clone.setMainPayload(ximsg.getMainPayload());
			ximsg_clone.setDirection(ximsg.getMessageDirection());
			ximsg_clone.setMessagePropertyMap(ximsg.getMessagePropertyMap());
			ximsg_clone.setQualityOfService(ximsg.getQualityOfService());
			// A queue id is copied only for exactly-once-in-order messages.
			if(ximsg.getQualityOfService().equals(QualityOfService.EXACTLY_ONCE_IN_ORDER)) {
				ximsg_clone.setQueueId(ximsg.getQueueId());
			}
			
			ximsg_clone.setRefToMessageId(originalMessageId);
			
			Iterator<Payload> iter=ximsg.getAttachmentIterator();
			while(iter.hasNext()){
				Payload payload=iter.next();
				ximsg_clone.addAttachment(payload);
			}
			
			// The original key, id plus direction, stays reachable under cloneBean.originalKey
			// once the principal data is replaced by the copy.
			moduleData.setSupplementalData("cloneBean.originalKey", originalKey);
			moduleData.setPrincipalData(ximsg_clone);
				
			logHelper.addLog(AuditLogStatus.SUCCESS, "Message Id changed from "+originalMessageId+" to "+ximsg_clone.getMessageId());
			
			
			return moduleData;
		} catch (Exception e) {
			// Any failure, including principal data that is not an XIMessage, is rethrown as a
			// ModuleException holding the stack trace text.
			StringWriter sw = new StringWriter();
        	PrintWriter pw = new PrintWriter(sw);
        	e.printStackTrace(pw);
        	throw new ModuleException(sw.toString());

		}
	}

	public void ejbActivate() throws EJBException, RemoteException {}

	public void ejbPassivate() throws EJBException, RemoteException {}

	public void ejbRemove() throws EJBException, RemoteException {}

	public void setSessionContext(SessionContext sessionContext) throws EJBException, RemoteException {}

}
