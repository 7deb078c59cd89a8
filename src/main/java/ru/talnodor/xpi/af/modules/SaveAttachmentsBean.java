/*
 * Stores every attachment of the principal message as a Payload array under "Attachments.Backup",
 * where RestoreAttachmentsBean and RestoreAttachmentAsNodeValueBean pick it up. The attachments
 * stay on the message; only the list of references is recorded.
 */
package ru.talnodor.xpi.af.modules;

import com.sap.aii.af.lib.mp.module.Module;
import com.sap.aii.af.lib.mp.module.ModuleContext;
import com.sap.aii.af.lib.mp.module.ModuleData;
import com.sap.aii.af.lib.mp.module.ModuleException;
import com.sap.engine.interfaces.messaging.api.Message;
import com.sap.engine.interfaces.messaging.api.Payload;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;

import ru.talnodor.xpi.af.modules.util.ParameterHelper;

/**
 * Session Bean implementation class SaveAttachmentsBean
 */
@Stateless
public class SaveAttachmentsBean implements SessionBean, Module
{

	@Override
	public ModuleData process(ModuleContext moduleContext, ModuleData moduleData) throws ModuleException {
		/*
		 * Get Current Parameter
		 */
		boolean isActive = ParameterHelper.getParamWithDefault(moduleContext,
				"active", true);
		if (!isActive) {
			return moduleData;
		}
		
		Message inboundMessage = (Message)moduleData.getPrincipalData();
		
		/*
		 * Save Attachments
		 */
		Iterator<Payload> attach = inboundMessage.getAttachmentIterator();
		// Holds the payloads the iterator returns, with no copying here.
		ArrayList<Payload> attachmentlist = new ArrayList<>();
		while (attach.hasNext()) 
			attachmentlist.add(attach.next());
		// A message without attachments still stores an empty array rather than null, so the
		// restore modules find an entry and simply loop zero times.
		moduleData.setSupplementalData("Attachments.Backup", attachmentlist.toArray(new Payload[attachmentlist.size()]));
		return moduleData;
	}

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	public void setSessionContext(SessionContext sessionContext) throws EJBException,
			RemoteException {
	}
}
