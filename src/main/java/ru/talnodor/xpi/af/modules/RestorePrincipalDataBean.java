/*
 * Puts back the principal data that SavePrincipalDataBean stored under "PrincipalDataBackup", then
 * clears that supplemental entry. There is no "active" parameter here, so every call does the
 * restore.
 */
package ru.talnodor.xpi.af.modules;

import com.sap.aii.af.lib.mp.module.Module;
import com.sap.aii.af.lib.mp.module.ModuleContext;
import com.sap.aii.af.lib.mp.module.ModuleData;
import com.sap.aii.af.lib.mp.module.ModuleException;
import com.sap.aii.af.lib.trace.MessageTrace;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;

@Stateless
public class RestorePrincipalDataBean implements SessionBean, Module{
	// Trace
	private static final MessageTrace TRACE = new MessageTrace(RestorePrincipalDataBean.class.getPackage().getName() +"/"+ RestorePrincipalDataBean.class.getName());
	
	public RestorePrincipalDataBean() {}
	public void ejbActivate() throws EJBException, RemoteException {}
	public void ejbPassivate() throws EJBException, RemoteException {}
	public void ejbRemove() throws EJBException, RemoteException {}
	public void ejbCreate() throws CreateException {}
	public void setSessionContext(SessionContext context) throws  EJBException, RemoteException {}

	@Override
	public ModuleData process(ModuleContext moduleContext, ModuleData moduleData) throws ModuleException {
		// The backup has to be read before it is cleared; swapping these two lines would lose the
		// saved message.
		moduleData.setPrincipalData(moduleData.getSupplementalData("PrincipalDataBackup"));
		moduleData.setSupplementalData("PrincipalDataBackup", null);
		return moduleData;
	}
}
