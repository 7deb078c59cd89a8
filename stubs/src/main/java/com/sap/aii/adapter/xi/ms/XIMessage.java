/* Stand-in for the host's API (SAP adapter engine), written from its callers in this project. */
package com.sap.aii.adapter.xi.ms;

import com.sap.aii.af.sdk.xi.util.QualityOfService;
import com.sap.engine.interfaces.messaging.api.Action;
import com.sap.engine.interfaces.messaging.api.DeliverySemantics;
import com.sap.engine.interfaces.messaging.api.Message;
import com.sap.engine.interfaces.messaging.api.MessageClass;
import com.sap.engine.interfaces.messaging.api.MessageDirection;
import com.sap.engine.interfaces.messaging.api.MessageKey;
import com.sap.engine.interfaces.messaging.api.MessagePropertyKey;
import com.sap.engine.interfaces.messaging.api.Party;
import com.sap.engine.interfaces.messaging.api.Payload;
import com.sap.engine.interfaces.messaging.api.Service;
import com.sap.engine.interfaces.messaging.api.XMLPayload;
import com.sap.engine.interfaces.messaging.api.exception.PayloadFormatException;
import com.sap.guid.IGUID;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** An XI message: an application message, exactly once, until set otherwise. */
public class XIMessage implements Message {
	private IGUID messageGuid;
	private Party fromParty;
	private Party toParty;
	private Service fromService;
	private Service toService;
	private Action action;
	private MessageDirection direction = MessageDirection.OUTBOUND;
	private MessageClass messageClass = MessageClass.APPLICATION_MESSAGE;
	private DeliverySemantics deliverySemantics = DeliverySemantics.ExactlyOnce;
	private String sequenceId;
	private String refToMessageId;
	private String correlationId;
	private Map<MessagePropertyKey, String> properties = new LinkedHashMap<MessagePropertyKey, String>();
	private XMLPayload document = new XMLPayload();
	private final List<Payload> attachments = new ArrayList<Payload>();
	private final com.sap.aii.af.sdk.xi.mo.Message xmbMessage = new com.sap.aii.af.sdk.xi.mo.Message(this);

	public XIMessage(IGUID messageGuid, Party fromParty, Party toParty, Service fromService, Service toService,
			Action action) {
		this.messageGuid = messageGuid;
		this.fromParty = fromParty;
		this.toParty = toParty;
		this.fromService = fromService;
		this.toService = toService;
		this.action = action;
	}

	/** The XMB view of this same message. */
	public com.sap.aii.af.sdk.xi.mo.Message getXMBMessage() {
		return xmbMessage;
	}

	public IGUID getMessageGuid() {
		return messageGuid;
	}

	public void setMessageId(IGUID messageGuid) {
		this.messageGuid = messageGuid;
	}

	public String getMessageId() {
		return messageGuid.toString();
	}

	public MessageKey getMessageKey() {
		return new MessageKey(getMessageId(), direction);
	}

	public MessageDirection getMessageDirection() {
		return direction;
	}

	public void setDirection(MessageDirection direction) {
		this.direction = direction;
	}

	public MessageClass getMessageClass() {
		return messageClass;
	}

	public void setMessageClass(MessageClass messageClass) {
		this.messageClass = messageClass;
	}

	public String getRefToMessageId() {
		return refToMessageId;
	}

	public void setRefToMessageId(String refToMessageId) {
		this.refToMessageId = refToMessageId;
	}

	public String getCorrelationId() {
		return correlationId;
	}

	public void setCorrelationId(String correlationId) {
		this.correlationId = correlationId;
	}

	public String getSequenceId() {
		return sequenceId;
	}

	public void setSequenceId(String sequenceId) {
		this.sequenceId = sequenceId;
	}

	/** The queue id is the sequence id. */
	public String getQueueId() {
		return sequenceId;
	}

	public void setQueueId(String queueId) {
		this.sequenceId = queueId;
	}

	public DeliverySemantics getDeliverySemantics() {
		return deliverySemantics;
	}

	public void setDeliverySemantics(DeliverySemantics deliverySemantics) {
		this.deliverySemantics = deliverySemantics;
	}

	public QualityOfService getQualityOfService() {
		return QualityOfService.of(deliverySemantics);
	}

	public void setQualityOfService(QualityOfService qualityOfService) {
		this.deliverySemantics = qualityOfService.getDeliverySemantics();
	}

	public Party getFromParty() {
		return fromParty;
	}

	public Party getToParty() {
		return toParty;
	}

	public Service getFromService() {
		return fromService;
	}

	public Service getToService() {
		return toService;
	}

	public Action getAction() {
		return action;
	}

	public void setInterface(String name, String namespace) {
		this.action = new Action(name, namespace);
	}

	public String getMessageProperty(String namespace, String name) {
		return properties.get(new MessagePropertyKey(name, namespace));
	}

	public void setMessageProperty(MessagePropertyKey key, String value) {
		properties.put(key, value);
	}

	public void removeMessageProperty(MessagePropertyKey key) {
		properties.remove(key);
	}

	public Map<MessagePropertyKey, String> getMessagePropertyMap() {
		return properties;
	}

	public void setMessagePropertyMap(Map<MessagePropertyKey, String> properties) {
		this.properties = new LinkedHashMap<MessagePropertyKey, String>(properties);
	}

	public XMLPayload createXMLPayload() {
		return new XMLPayload();
	}

	public XMLPayload getDocument() {
		return document;
	}

	public void setDocument(XMLPayload document) {
		this.document = document;
	}

	public Payload getMainPayload() {
		return document;
	}

	public void setMainPayload(Payload mainPayload) {
		this.document = (XMLPayload) mainPayload;
	}

	public Iterator<Payload> getAttachmentIterator() {
		return new ArrayList<Payload>(attachments).iterator();
	}

	public void addAttachment(Payload attachment) throws PayloadFormatException {
		if (attachments.contains(attachment))
			throw new PayloadFormatException("Already attached: " + attachment.getName());
		attachments.add(attachment);
	}
}
