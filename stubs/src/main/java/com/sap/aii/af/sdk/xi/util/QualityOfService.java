/* Stand-in for the host's API (SAP adapter engine), written from its callers in this project. */
package com.sap.aii.af.sdk.xi.util;

import com.sap.engine.interfaces.messaging.api.DeliverySemantics;

/** The XI view of a message's delivery semantics. */
public enum QualityOfService {
	BEST_EFFORT(DeliverySemantics.BestEffort),
	EXACTLY_ONCE(DeliverySemantics.ExactlyOnce),
	EXACTLY_ONCE_IN_ORDER(DeliverySemantics.ExactlyOnceInOrder);

	private final DeliverySemantics deliverySemantics;

	QualityOfService(DeliverySemantics deliverySemantics) {
		this.deliverySemantics = deliverySemantics;
	}

	public DeliverySemantics getDeliverySemantics() {
		return deliverySemantics;
	}

	public static QualityOfService of(DeliverySemantics deliverySemantics) {
		for (QualityOfService qos : values())
			if (qos.deliverySemantics == deliverySemantics)
				return qos;
		return null;
	}
}
