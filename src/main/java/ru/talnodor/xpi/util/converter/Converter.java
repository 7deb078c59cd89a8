package ru.talnodor.xpi.util.converter;

/**
 * Conversions of message ids.
 */
public class Converter {

	/**
	 * A message id of 32 hex digits in the 36-character UUID form, e.g.
	 * "0123456789abcdef0123456789abcdef" -> "01234567-89ab-cdef-0123-456789abcdef". A value already
	 * in that form is returned as it is; anything else is refused.
	 */
	public static String convertMessageIDToUUID(String messageId) {
		if (messageId.matches("\\p{XDigit}{8}(-\\p{XDigit}{4}){3}-\\p{XDigit}{12}"))
			return messageId;
		if (!messageId.matches("\\p{XDigit}{32}"))
			throw new IllegalArgumentException("Message ID '" + messageId + "' is not 32 hex digits");
		return messageId.substring(0, 8) + "-" + messageId.substring(8, 12) + "-" + messageId.substring(12, 16)
				+ "-" + messageId.substring(16, 20) + "-" + messageId.substring(20);
	}
}
