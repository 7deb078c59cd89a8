/*
 * Turns a synchronous call into an asynchronous send with an immediate placeholder reply. process
 * forwards the incoming message over an application connection with ExactlyOnce semantics. It then
 * builds a response addressed back to the sender, gives it a fixed empty response payload, makes
 * it the module's principal data and acknowledges it on the same connection. The connection
 * factory is looked up and cached either in ejbActivate or in getConnectionFactory. When
 * ParameterHelper reports the module inactive, the message passes through untouched.
 */
package ru.talnodor.xpi.af.modules;

import com.sap.aii.adapter.xi.ms.XIMessage;
import com.sap.aii.af.lib.mp.module.Module;
import com.sap.aii.af.lib.mp.module.ModuleContext;
import com.sap.aii.af.lib.mp.module.ModuleData;
import com.sap.aii.af.lib.mp.module.ModuleException;
import com.sap.engine.interfaces.messaging.api.Connection;
import com.sap.engine.interfaces.messaging.api.ConnectionFactory;
import com.sap.engine.interfaces.messaging.api.DeliverySemantics;
import com.sap.engine.interfaces.messaging.api.Message;
import com.sap.engine.interfaces.messaging.api.MessageClass;
import com.sap.engine.interfaces.messaging.api.MessageFactory;
import com.sap.engine.interfaces.messaging.api.XMLPayload;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.Local;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.xml.transform.Templates;

import ru.talnodor.xpi.af.modules.util.AuditLogHelper;
import ru.talnodor.xpi.af.modules.util.ParameterHelper;

@Stateless
@Local({Module.class})
public class SyncAsyncImmediatlyAck implements SessionBean, Module {
	private static final long serialVersionUID = 1L;
	private ConnectionFactory connectionFactory = null;
	// JNDI context kept after the first lookup and reused by later calls to getConnectionFactory.
	Context ctx;
	
	ConnectionFactory getConnectionFactory() throws CreateException {
        if (this.connectionFactory != null) {
            return this.connectionFactory;
        }
        synchronized (this) {
            try { 
            	if (ctx == null) {
            		ctx = new InitialContext();
            	}                
            	this.connectionFactory = (ConnectionFactory) ctx.lookup("MessagingConnectionFactory");
                return this.connectionFactory;
            } catch (NamingException ne) {
                throw new CreateException(ne.toString());
            }
        }
    }

	// An XSLT stylesheet that wraps the root's children in an element named after the root plus
	// ".Response", in the root's namespace. It deep-copies only the children that have an item
	// child or whose local name starts with EF.
	static String xsltString = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n"+
			"<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">\r\n"+
			"\t<xsl:template match=\"/*\">\r\n"+
			"\t\t<xsl:element name=\"{name()}.Response\" namespace=\"{namespace-uri()}\">\r\n"+
			"\t\t\t<xsl:apply-templates select=\"child::node()[item] | child::node()[starts-with(local-name(), 'EF')] \" mode=\"items\"/>\r\n"+
			"\t\t</xsl:element>\r\n"+
			"\t</xsl:template>\r\n"+
			"\r\n"+
			"\t<xsl:template match=\"node()|@*\" mode=\"items\">\r\n"+
			"\t\t<xsl:copy>\r\n"+
			"\t\t\t<xsl:apply-templates select=\"node()|@*\" mode=\"items\"/>\r\n"+
			"\t\t</xsl:copy>\r\n"+
			"\t</xsl:template>\r\n"+
			"</xsl:stylesheet>\r\n";



	Templates template = null;
	
	
	public ModuleData process(ModuleContext moduleContext, ModuleData moduleData) throws ModuleException {
		// A null moduleData is returned as given, before any cast.
		if (moduleData == null) return moduleData;
		Message message = (Message) moduleData.getPrincipalData();
		
		AuditLogHelper logHelper = new AuditLogHelper(message);
		ParameterHelper parameterHelper = new ParameterHelper(moduleContext,logHelper);

		// When the module is inactive, moduleData is returned unchanged and no connection is
		// opened.
		if (!parameterHelper.isActive()) return moduleData;

		// create an Application Connection
		Connection connection = null;
		try {
			// Forcing ExactlyOnce sends the forwarded message asynchronously, whatever semantics
			// it arrived with.
			message.setDeliverySemantics(DeliverySemantics.ExactlyOnce);
			connection = getConnectionFactory().createConnection("RFC_http://sap.com/xi/XI/System");
			connection.send(message);

			// create new message for the response
			MessageFactory afMessageFactory = connection.createMessageFactory("XI");
			// The response swaps the from and to parties and services so that it is addressed back
			// to the caller, and it keeps the same action.
			Message responseMessage = afMessageFactory.createMessage(
			message.getToParty(), 
			message.getFromParty(), 
			message.getToService(), 
			message.getFromService(), 
			message.getAction());

			XMLPayload fakePayload = responseMessage.createXMLPayload();

			StringBuilder sb = new StringBuilder();
			sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>").append("\r\n");
			// The payload is a fixed, empty FAKE.Response element in the RFC namespace and does
			// not depend on the request's content.
			sb.append("<rfc:FAKE.Response xmlns:rfc=\"urn:sap-com:document:sap:rfc:functions\"/>").append("\r\n");
			
			fakePayload.setContent(sb.toString().getBytes());
			responseMessage.setDocument(fakePayload);
			((XIMessage) responseMessage).setMessageClass(MessageClass.APPLICATION_RESPONSE);
			responseMessage.setDeliverySemantics(DeliverySemantics.BestEffort);
			responseMessage.setRefToMessageId(message.getMessageId());
			
			moduleData.setPrincipalData(responseMessage);
			// Once the response replaces the principal data, its delivery is acknowledged on this
			// connection, which the finally block then closes.
			connection.deliveryAck(responseMessage.getMessageKey()); 
			
			return moduleData;
		}
		catch (Exception e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			// The full stack trace text becomes the ModuleException message.
			throw new ModuleException(sw.toString());
		} finally {
			if (connection != null)
				connection.close();
		}
	}

	// Looks the factory up when the bean is activated. A lookup failure here surfaces as
	// EJBException, not as the CreateException that getConnectionFactory throws.
	public void ejbActivate() throws EJBException, RemoteException {
		try {
			Context ctx = new InitialContext();
			connectionFactory = (ConnectionFactory) ctx.lookup("MessagingConnectionFactory");
		} catch (NamingException ne) {
			throw new EJBException(ne.toString());
		}
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	public void setSessionContext(SessionContext context) throws EJBException,	RemoteException {
	}
}
