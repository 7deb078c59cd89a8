/*
 * Adds each non-null payload that SaveAttachmentsBean stored under "Attachments.Backup" back onto
 * the principal message as an attachment, then clears that supplemental entry. It does nothing
 * when the "active" parameter is false, so it has to run later in the chain than the save step.
 */
package ru.talnodor.xpi.af.modules;

import com.sap.aii.af.lib.mp.module.Module;
import com.sap.aii.af.lib.mp.module.ModuleContext;
import com.sap.aii.af.lib.mp.module.ModuleData;
import com.sap.aii.af.lib.mp.module.ModuleException;
import com.sap.engine.interfaces.messaging.api.Message;
import com.sap.engine.interfaces.messaging.api.Payload;
import com.sap.engine.interfaces.messaging.api.exception.PayloadFormatException;

import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;

import ru.talnodor.xpi.af.modules.util.ParameterHelper;

/**
 * Module re-adding the backed-up attachments to the message.
 */
@Stateless
public class RestoreAttachmentsBean implements SessionBean, Module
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
		 * Restore the attachments
		 */
		Payload[] list = (Payload[])moduleData.getSupplementalData("Attachments.Backup");
		// A missing backup adds nothing, but the backup entry is still cleared below.
		if (list != null) {
			for (int i = 0; i < list.length; i++) {
				try {
					// Null slots are skipped, and a payload that throws PayloadFormatException is
					// dropped while the rest are still added.
					if (list[i] != null)
						inboundMessage.addAttachment(list[i]);
				} catch (PayloadFormatException e) {
					// skip attachments that cannot be added
				}
			}
		}
		
		// purge backup
		moduleData.setSupplementalData("Attachments.Backup", null);
		
		// The attachments were added to the message object held by moduleData, so no
		// setPrincipalData call is needed.
		return moduleData;
	}
	
	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	public void setSessionContext(SessionContext sessionContext) throws EJBException, RemoteException {
	}
}
