/* Stand-in for the host's API (SAP adapter engine), written from its callers in this project. */
package com.sap.aii.af.sdk.xi.util;

import com.sap.guid.GUID;
import com.sap.guid.GUIDFormatException;
import com.sap.guid.IGUID;

import java.util.UUID;

public class GUIDFactory {
	private static final GUIDFactory INSTANCE = new GUIDFactory();

	public static GUIDFactory getInstance() {
		return INSTANCE;
	}

	public IGUID createGUID() {
		return new GUID(UUID.randomUUID());
	}

	public IGUID parseGUID(String text) throws GUIDFormatException {
		return GUID.parseGUID(text);
	}

	public IGUID parseHexGUID(String text) throws GUIDFormatException {
		return GUID.parseHexGUID(text);
	}
}
