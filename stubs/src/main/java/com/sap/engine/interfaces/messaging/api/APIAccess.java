/* Stand-in for the host's API (SAP adapter engine), written from its callers in this project. */
package com.sap.engine.interfaces.messaging.api;

import com.sap.engine.interfaces.messaging.api.auditlog.AuditAccess;
import com.sap.engine.interfaces.messaging.api.message.MessageAccess;

public class APIAccess {
	public AuditAccess getAuditAccess() {
		return new AuditAccess();
	}

	public MessageAccess getMessageAccess() {
		return new MessageAccess();
	}
}
