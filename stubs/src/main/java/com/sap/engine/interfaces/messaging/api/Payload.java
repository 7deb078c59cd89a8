/* Stand-in for the host's API (SAP adapter engine), written from its callers in this project. */
package com.sap.engine.interfaces.messaging.api;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/** A named piece of content: an attachment, or (as XMLPayload) the message's document. */
public class Payload {
	private final String name;
	private byte[] content = new byte[0];

	public Payload(String name, byte[] content) {
		this.name = name;
		this.content = content;
	}

	public String getName() {
		return name;
	}

	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	public InputStream getInputStream() {
		return new ByteArrayInputStream(content);
	}
}
