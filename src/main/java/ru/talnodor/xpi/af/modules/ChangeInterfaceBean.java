/*
 * Adapter-module session bean that rewrites an XI message's interface, and optionally its queue id
 * and quality of service, from module parameters. The process method reads a key value stored in
 * supplemental data under a "ValueBean."-prefixed name. It uses that value as the name of another
 * module parameter and parses that parameter's text with ActionInfo. When the module is disabled
 * or keySource is not recognised, the data is returned unchanged.
 */
package ru.talnodor.xpi.af.modules;

import com.sap.aii.adapter.xi.ms.XIMessage;
import com.sap.aii.af.lib.mp.module.Module;
import com.sap.aii.af.lib.mp.module.ModuleCategories;
import com.sap.aii.af.lib.mp.module.ModuleContext;
import com.sap.aii.af.lib.mp.module.ModuleData;
import com.sap.aii.af.lib.mp.module.ModuleException;
import com.sap.aii.af.lib.trace.Trace;
import com.sap.aii.af.sdk.xi.mo.MessageContext;
import com.sap.aii.af.sdk.xi.mo.xmb.XMBMessageOperator;
import com.sap.aii.af.sdk.xi.util.QualityOfService;
import com.sap.engine.interfaces.messaging.api.Message;
import com.sap.engine.interfaces.messaging.api.auditlog.AuditLogStatus;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;

import ru.talnodor.xpi.af.modules.util.ActionInfo;
import ru.talnodor.xpi.af.modules.util.AuditLogHelper;
import ru.talnodor.xpi.af.modules.util.ParameterHelper;

@Stateless
public class ChangeInterfaceBean implements SessionBean, Module {
	   private static final long serialVersionUID = 1L;
	   private static final Trace TRACE = new Trace("$Id: //ru.talnodor.xpi.af.modules/ChangeInterfaceBean.java $");

	   public ModuleData process(ModuleContext moduleContext, ModuleData inputModuleData)
	     throws ModuleException
	   {
	     // The same principal object is used as a messaging API Message for audit logging and,
	     // below, as an XIMessage or MessageContext to reach the lower-level message that
	     // XMBMessageOperator edits.
	     Object principalData = inputModuleData.getPrincipalData();
	 	 AuditLogHelper logHelper=new AuditLogHelper((Message)principalData);
	     ParameterHelper parameterHelper=new ParameterHelper(moduleContext, logHelper);	     

	     // When the helper reports the module inactive, a warning is logged and the input passes
	     // on unchanged.
	     if(!parameterHelper.isActive()){
	     	logHelper.addLog(AuditLogStatus.WARNING, "Exiting: Module disabled"); 
	     	return inputModuleData;
	     }
	     
	     try
	     {
	       com.sap.aii.af.sdk.xi.mo.Message message = null;
	       if (principalData instanceof XIMessage)
	       {
	    	   message = ((XIMessage)principalData).getXMBMessage();
	       } else if (principalData instanceof MessageContext) {
	     	  message = ((MessageContext)principalData).getMessage();
	       } else {
	         TRACE.warningT("process(ModuleContext , ModuleData)", ModuleCategories.SAP_MODULE_ROOT, "no message found");
	       }
	       // An absent, empty or GetPayloadValueBean keySource takes the supplemental-data branch;
	       // any other value leaves actionInfo null, so nothing is changed.
	       String keySource = moduleContext.getContextData("-keySource");
	       String keyName = moduleContext.getContextData("-keyName");
	       String replacingInterfaceInfo=null;
           logHelper.addLog(AuditLogStatus.SUCCESS, "keyName="+keyName); 
	       
	       ActionInfo actionInfo=null;
	       if(keySource==null||keySource.length()==0||keySource.equals("GetPayloadValueBean")){
	   	       // Either "Key" or "ValueBean.Key" may be configured; for keyName "Key" the lookup
	   	       // name becomes "ValueBean.Key". A missing -keyName makes this call throw, and the
	   	       // catch turns that into a ModuleException.
	   	       if(!keyName.startsWith("ValueBean.")){
	   	    	   keyName = "ValueBean."+keyName;
	   	       }
		       String interfaceKey = (String)inputModuleData.getSupplementalData(keyName);
	           logHelper.addLog(AuditLogStatus.SUCCESS, "interfaceKey="+interfaceKey); 

		       // The value found in supplemental data, e.g. "K1", is itself a module parameter
		       // name, and the text of parameter K1 describes the replacement interface.
		       replacingInterfaceInfo = moduleContext.getContextData(interfaceKey);
	           logHelper.addLog(AuditLogStatus.SUCCESS, "replacingInterfaceInfo="+replacingInterfaceInfo); 

	           actionInfo=new ActionInfo(replacingInterfaceInfo);
	       }
	       
	       if(actionInfo!=null)
	    	   XMBMessageOperator.setInterface(message, actionInfo.getName(), actionInfo.getType());
	       
	       // A queue id is set only together with EXACTLY_ONCE_IN_ORDER quality of service.
	       if(actionInfo!=null && actionInfo.getQueueId()!=null){
	    	   XMBMessageOperator.setQueueId(message, actionInfo.getQueueId());
		       XMBMessageOperator.setQualityOfService(message, QualityOfService.EXACTLY_ONCE_IN_ORDER);
	       }
	     } catch (Exception e) {
	       // Any failure, including a parse error in ActionInfo, is rethrown as a ModuleException
	       // whose text is the full stack trace.
	       StringWriter sw = new StringWriter();
	       PrintWriter pw = new PrintWriter(sw);
	       e.printStackTrace(pw);
	       throw new ModuleException(sw.toString());
	     }
	     return inputModuleData; 
	   }
	   public void ejbActivate()  
	     throws EJBException, RemoteException
	   {}

	   public void ejbPassivate() throws EJBException, RemoteException {}

	   public void ejbRemove() throws EJBException, RemoteException {}

	   public void setSessionContext(SessionContext sessionContext) throws EJBException, RemoteException {}

 	}
