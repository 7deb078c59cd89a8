package ru.talnodor.xpi.af.modules.util;

import com.sap.engine.interfaces.messaging.api.Message;

/**
 * The dynamic configuration of one message, handed on to converters.
 */
public class DynamicConfigurationHelper {

	protected Message message;

	public DynamicConfigurationHelper(Message message) {
		this.message = message;
	}
}
