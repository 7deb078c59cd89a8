/* Stand-in for the host's API (SAP adapter engine), written from its callers in this project. */
package com.sap.aii.af.sdk.xi.mo.xmb;

import com.sap.aii.af.sdk.xi.mo.Message;
import com.sap.aii.af.sdk.xi.util.QualityOfService;

public class XMBMessageOperator {
	public static void setInterface(Message message, String name, String namespace) {
		message.setInterface(name, namespace);
	}

	public static void setQueueId(Message message, String queueId) {
		message.setQueueId(queueId);
	}

	public static void setQualityOfService(Message message, QualityOfService qualityOfService) {
		message.setQualityOfService(qualityOfService);
	}
}
