/*
 * Turns an incoming message into a response inside an adapter module chain. process first calls
 * init, which builds one connection, message factory and transaction manager lookup per bean
 * instance. It then creates a new message addressed from the request's fields, copies the
 * request's document into it and marks it as an application response carrying the request's own
 * ID. The response replaces the principal data, so later modules see it instead of the request.
 * ejbRemove closes the connection that init opened.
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
import com.sap.engine.interfaces.messaging.api.exception.MessagingException;
import com.sap.guid.GUID;
import com.sap.guid.GUIDFormatException;
import com.sap.tc.logging.Location;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.transaction.TransactionManager;

public class SyncAsyncResponseBean implements SessionBean, Module {
	private final static Location TRACE =
			Location.getLocation(SyncAsyncResponseBean.class);

	/**
	 * JNDI and factory names used only by init; changing them changes which messaging objects are
	 * looked up.
	 */
	public static final String AF_CONNECTION_FACTORY = "MessagingConnectionFactory";
	public static final String AF_CONNECTION_NAME = "AFW";
	public static final String XI_MESSAGE_FACTORY_NAME = "XI";
	public static final String TX_MANAGER_NAME = "TransactionManager";

	protected ConnectionFactory connectionFactory;
	protected Connection afConnection;
	protected MessageFactory afMessageFactory;

	protected TransactionManager txmanager;

	/**
	 * Set only after every lookup in init succeeds, so a failed attempt is tried again on the next
	 * process call.
	 */
	private boolean init = false;

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	/**
	 * afConnection stays null when init never ran or failed before createConnection, hence the
	 * check.
	 */
	public void ejbRemove() throws EJBException, RemoteException {
		if (afConnection != null)
			afConnection.close();
	}

	public void ejbCreate() throws CreateException {
	}

	public void setSessionContext(SessionContext context) throws EJBException,
			RemoteException {
	}

	protected void init() throws EJBException {
		if (!init) {
			try {
				Context ctx = new InitialContext();
				connectionFactory = (ConnectionFactory) ctx
						.lookup(AF_CONNECTION_FACTORY);
				afConnection = connectionFactory
						.createConnection(AF_CONNECTION_NAME);
				// The connection is started before the factory is requested and before process
				// builds any message.
				afConnection.start();
				afMessageFactory = afConnection
						.createMessageFactory(XI_MESSAGE_FACTORY_NAME);

				txmanager = (TransactionManager) ctx.lookup(TX_MANAGER_NAME);

				init = true;
			} catch (Exception ex) {
				throw new EJBException(ex);
			}

		}
	}

	public ModuleData process(ModuleContext moduleContext,
			ModuleData moduleData) throws ModuleException {
		init();
		Message reqMsg = (Message)moduleData.getPrincipalData();
		try {
			// The arguments list the request's to-party before its from-party and its to-service
			// before its from-service, reversing the order the request reports them in; the action
			// is kept.
			Message respMsg = afMessageFactory.createMessage(
					reqMsg.getToParty(), reqMsg.getFromParty(),
					reqMsg.getToService(), reqMsg.getFromService(),
					reqMsg.getAction());
			// The request's payload object is passed as it is.
			respMsg.setDocument(reqMsg.getDocument());

			((XIMessage)respMsg).setMessageClass(MessageClass.APPLICATION_RESPONSE);

			((XIMessage)respMsg).setMessageId(GUID.parseGUID(reqMsg.getMessageId()));
			// The ID reuse above needs the request's message ID in GUID text form; a malformed one
			// raises GUIDFormatException, which is traced and rethrown below. Best-effort delivery
			// and the reference ID link the response back to the request.
			respMsg.setDeliverySemantics(DeliverySemantics.BestEffort);
			respMsg.setRefToMessageId(reqMsg.getMessageId());
			moduleData.setPrincipalData(respMsg);

		} catch (MessagingException e) {
			TRACE.errorT(e.getMessage());
			throw new ModuleException(e);
		} catch (GUIDFormatException e) {
			TRACE.errorT(e.getMessage());
			throw new ModuleException(e);
		}
		return moduleData;
	}
}
