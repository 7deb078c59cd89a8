/*
 * Stores the principal data under "PrincipalDataBackup" for RestorePrincipalDataBean to put back
 * later. When the "clone" parameter is "true" (in any case), it first builds a new XIMessage from
 * the original's header fields, main payload and attachments, plus a fresh XML document holding a
 * byte copy of the original document. Any exception during cloning, such as a ClassCastException
 * for a message that is not an XIMessage, is swallowed and the original object is stored instead.
 */
package ru.talnodor.xpi.af.modules;

import com.sap.aii.adapter.xi.ms.XIMessage;
import com.sap.aii.af.lib.mp.module.Module;
import com.sap.aii.af.lib.mp.module.ModuleContext;
import com.sap.aii.af.lib.mp.module.ModuleData;
import com.sap.aii.af.lib.mp.module.ModuleException;
import com.sap.engine.interfaces.messaging.api.Message;
import com.sap.engine.interfaces.messaging.api.Payload;
import com.sap.engine.interfaces.messaging.api.XMLPayload;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.util.Iterator;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;

@Stateless
public class SavePrincipalDataBean implements SessionBean, Module {
	
	public SavePrincipalDataBean() {}
	public void ejbActivate() throws EJBException, RemoteException {}
	public void ejbPassivate() throws EJBException, RemoteException {}
	public void ejbRemove() throws EJBException, RemoteException {}
	public void ejbCreate() throws CreateException {}
	public void setSessionContext(SessionContext context) throws  EJBException, RemoteException {}

	/**
	 * Returns the same payload object it receives, so the clone and the original share the main
	 * payload.
	 */
	public Payload cloneMainPayload(Payload mainPl){
        return mainPl;
	}
	/**
	 * Copies in chunks of up to 4096 bytes until read returns -1; neither stream is closed here.
	 */
	private void copyStream(InputStream istream, OutputStream ostream) throws IOException {
    	byte[] buf = new byte[4096];
    	int bytesRead;
    	while ((bytesRead = istream.read(buf, 0, buf.length)) != -1) {
    		ostream.write(buf, 0, bytesRead);
    	}
    }
	@Override
	public ModuleData process(ModuleContext moduleContext, ModuleData moduleData) throws ModuleException {
		String cloneParam = moduleContext.getContextData("clone");
		// The cast sits outside the try block, so principal data that is not a Message fails the
		// whole module instead of falling back.
		Object principalData = (Message) moduleData.getPrincipalData();
		// equalsIgnoreCase on the literal also handles a missing parameter: null means no cloning.
		if("true".equalsIgnoreCase(cloneParam)){ // cloning works only for XI messages
            try{
            	XIMessage ximsg = (XIMessage)principalData;
                // The clone keeps the original's message GUID and addressing, so both objects
                // carry the same identity.
                XIMessage ximsg_clone = new XIMessage(ximsg.getMessageGuid(),ximsg.getFromParty(),ximsg.getToParty(),ximsg.getFromService(),ximsg.getToService(),ximsg.getAction());
                ximsg_clone.setMainPayload(cloneMainPayload(ximsg.getMainPayload()));
                ximsg_clone.setDeliverySemantics(ximsg.getDeliverySemantics());
                ximsg_clone.setDirection(ximsg.getMessageDirection());
                // Attachments are added by reference, so the clone and the original share those
                // payload objects as well.
                Iterator<Payload> iter = ximsg.getAttachmentIterator();
                while(iter.hasNext()){
                    Payload payload = iter.next();
                    ximsg_clone.addAttachment(payload);
                }
                
                // copy the document content into a new payload of the clone
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                copyStream(ximsg.getDocument().getInputStream(), baos);
                XMLPayload myPL = ximsg_clone.createXMLPayload();
                // Of the original's content, only the document is copied byte for byte, and its
                // encoding is kept so the bytes are read back the same way.
                myPL.setContent(baos.toByteArray(), ximsg.getDocument().getEncoding());
                ximsg_clone.setDocument(myPL);

                principalData = ximsg_clone;
            }catch(Exception e){
                // on failure the original message is backed up
            }
		}
		
		// Runs whether or not cloning happened or succeeded, so a backup is always stored.
		moduleData.setSupplementalData("PrincipalDataBackup", principalData);
		return moduleData;
	}
}
