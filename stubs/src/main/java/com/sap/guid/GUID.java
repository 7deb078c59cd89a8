/* Stand-in for the host's API (SAP adapter engine), written from its callers in this project. */
package com.sap.guid;

import java.util.UUID;
import java.util.regex.Pattern;

public class GUID implements IGUID {
	private static final Pattern FORM36 = Pattern.compile("\\p{XDigit}{8}(-\\p{XDigit}{4}){3}-\\p{XDigit}{12}");
	private static final Pattern FORM32 = Pattern.compile("\\p{XDigit}{32}");

	private final UUID uuid;

	public GUID(UUID uuid) {
		this.uuid = uuid;
	}

	/** The 36-character form, e.g. 0a1b2c3d-0000-1111-2222-333344445555. */
	public static GUID parseGUID(String text) throws GUIDFormatException {
		if (text == null || !FORM36.matcher(text).matches())
			throw new GUIDFormatException("Not a GUID: " + text);
		return new GUID(UUID.fromString(text));
	}

	/** The 32-hex-digit form. */
	public static GUID parseHexGUID(String text) throws GUIDFormatException {
		if (text == null || !FORM32.matcher(text).matches())
			throw new GUIDFormatException("Not a hex GUID: " + text);
		return parseGUID(text.substring(0, 8) + "-" + text.substring(8, 12) + "-" + text.substring(12, 16) + "-"
				+ text.substring(16, 20) + "-" + text.substring(20));
	}

	@Override
	public String toString() {
		return uuid.toString();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof GUID && uuid.equals(((GUID) o).uuid);
	}

	@Override
	public int hashCode() {
		return uuid.hashCode();
	}
}
