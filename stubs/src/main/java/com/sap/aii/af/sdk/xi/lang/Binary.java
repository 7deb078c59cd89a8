/* Stand-in for the host's API (SAP adapter engine), written from its callers in this project. */
package com.sap.aii.af.sdk.xi.lang;

import java.nio.charset.StandardCharsets;

public class Binary {
	private final byte[] bytes;

	public Binary(String text) {
		this.bytes = text.getBytes(StandardCharsets.UTF_8);
	}

	public byte[] getBytes() {
		return bytes;
	}

	@Override
	public String toString() {
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
