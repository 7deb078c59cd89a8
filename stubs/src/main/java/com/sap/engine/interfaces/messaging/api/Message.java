/* Stand-in for the host's API (SAP adapter engine), written from its callers in this project. */
package com.sap.engine.interfaces.messaging.api;

import com.sap.engine.interfaces.messaging.api.exception.PayloadFormatException;

import java.util.Iterator;

/** A message of the adapter engine; XIMessage is the kind the engine and its factory make. */
public interface Message {
	String getMessageId();

	MessageKey getMessageKey();

	MessageDirection getMessageDirection();

	MessageClass getMessageClass();

	String getRefToMessageId();

	void setRefToMessageId(String refToMessageId);

	String getCorrelationId();

	void setCorrelationId(String correlationId);

	String getSequenceId();

	void setSequenceId(String sequenceId);

	DeliverySemantics getDeliverySemantics();

	void setDeliverySemantics(DeliverySemantics deliverySemantics);

	Party getFromParty();

	Party getToParty();

	Service getFromService();

	Service getToService();

	Action getAction();

	String getMessageProperty(String namespace, String name);

	void setMessageProperty(MessagePropertyKey key, String value);

	void removeMessageProperty(MessagePropertyKey key);

	XMLPayload createXMLPayload();

	XMLPayload getDocument();

	void setDocument(XMLPayload document);

	Payload getMainPayload();

	Iterator<Payload> getAttachmentIterator();

	/** A payload already attached to this message is refused. */
	void addAttachment(Payload attachment) throws PayloadFormatException;
}
