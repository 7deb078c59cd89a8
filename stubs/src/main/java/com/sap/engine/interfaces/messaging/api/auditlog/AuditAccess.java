/* Stand-in for the host's API (SAP adapter engine), written from its callers in this project. */
package com.sap.engine.interfaces.messaging.api.auditlog;

import com.sap.engine.interfaces.messaging.api.MessageKey;

import standin.Host;

/** Records each entry in the host's audit log and prints it. */
public class AuditAccess {
	public void addAuditLogEntry(MessageKey key, AuditLogStatus status, String text) {
		String entry = status + " " + text;
		Host.auditLog.add(entry);
		System.out.println("audit " + key + " " + entry);
	}
}
