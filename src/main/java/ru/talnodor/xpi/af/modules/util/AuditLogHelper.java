/*
 * Builds the message key once, from the message's id and direction. Each addLog call then writes
 * one entry under that key through the platform's audit access.
 */
package ru.talnodor.xpi.af.modules.util;

import com.sap.engine.interfaces.messaging.api.Message;
import com.sap.engine.interfaces.messaging.api.MessageKey;
import com.sap.engine.interfaces.messaging.api.PublicAPIAccessFactory;
import com.sap.engine.interfaces.messaging.api.auditlog.AuditLogStatus;

/**
 * Writes audit log entries under the key of one message.
 */
public class AuditLogHelper {

	private MessageKey key;

	public AuditLogHelper(Message message) {
		this.key = new MessageKey(message.getMessageId(), message.getMessageDirection());
	}

	public void addLog(AuditLogStatus status, String text) {
		PublicAPIAccessFactory.getPublicAPIAccess().getAuditAccess().addAuditLogEntry(key, status, text);
	}
}
