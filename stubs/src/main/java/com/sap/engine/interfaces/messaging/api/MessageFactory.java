/* Stand-in for the host's API (SAP adapter engine), written from its callers in this project. */
package com.sap.engine.interfaces.messaging.api;

import com.sap.aii.adapter.xi.ms.XIMessage;
import com.sap.aii.af.sdk.xi.util.GUIDFactory;
import com.sap.engine.interfaces.messaging.api.exception.MessagingException;

public class MessageFactory {
	/** A new XI message under a new GUID. */
	public Message createMessage(Party fromParty, Party toParty, Service fromService, Service toService,
			Action action) throws MessagingException {
		return new XIMessage(GUIDFactory.getInstance().createGUID(), fromParty, toParty, fromService, toService, action);
	}
}
