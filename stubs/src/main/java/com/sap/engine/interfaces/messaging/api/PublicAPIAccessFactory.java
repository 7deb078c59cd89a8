/* Stand-in for the host's API (SAP adapter engine), written from its callers in this project. */
package com.sap.engine.interfaces.messaging.api;

public class PublicAPIAccessFactory {
	public static APIAccess getPublicAPIAccess() {
		return new APIAccess();
	}
}
