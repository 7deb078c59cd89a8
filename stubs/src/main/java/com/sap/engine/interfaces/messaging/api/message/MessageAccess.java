/* Stand-in for the host's API (SAP adapter engine), written from its callers in this project. */
package com.sap.engine.interfaces.messaging.api.message;

import com.sap.engine.interfaces.messaging.api.Message;
import com.sap.engine.interfaces.messaging.api.exception.MessagingException;

import standin.Host;

/** Queries the host's message store. */
public class MessageAccess {
	public MessageDataFilter createMessageDataFilter() {
		return new MessageDataFilter();
	}

	/** How many stored messages have the filter's message id. */
	public int getMessageCount(MessageDataFilter filter) throws MessagingException {
		int count = 0;
		for (Message message : Host.messageStore)
			if (message.getMessageId().equals(filter.getMessageId()))
				count++;
		return count;
	}
}
