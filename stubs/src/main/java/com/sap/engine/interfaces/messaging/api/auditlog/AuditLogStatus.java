/* Stand-in for the host's API (SAP adapter engine), written from its callers in this project. */
package com.sap.engine.interfaces.messaging.api.auditlog;

public enum AuditLogStatus {
	SUCCESS, WARNING, ERROR
}
