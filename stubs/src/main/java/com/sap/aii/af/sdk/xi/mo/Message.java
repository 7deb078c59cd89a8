/* Stand-in for the host's API (SAP adapter engine), written from its callers in this project. */
package com.sap.aii.af.sdk.xi.mo;

import com.sap.aii.adapter.xi.ms.XIMessage;
import com.sap.aii.af.sdk.xi.util.QualityOfService;

import java.util.ArrayList;
import java.util.List;

/** The XMB view of an XI message: changes made here change that message. */
public class Message {
	private final XIMessage message;
	private final List<DefaultItem> headerItems = new ArrayList<DefaultItem>();

	public Message(XIMessage message) {
		this.message = message;
	}

	/** A SOAP header item, under the namespace and local name of its root element. */
	public void addHeaderItem(String namespaceURI, String localName, DefaultItem item) {
		headerItems.add(item);
	}

	public List<DefaultItem> getHeaderItems() {
		return headerItems;
	}

	public void setInterface(String name, String namespace) {
		message.setInterface(name, namespace);
	}

	public void setQueueId(String queueId) {
		message.setQueueId(queueId);
	}

	public void setQualityOfService(QualityOfService qualityOfService) {
		message.setQualityOfService(qualityOfService);
	}
}
