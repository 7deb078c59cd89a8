/* Stand-in for the host's API (SAP adapter engine), written from its callers in this project. */
package com.sap.engine.interfaces.messaging.api;

import java.nio.charset.Charset;

/** The message's main document: content with its encoding. */
public class XMLPayload extends Payload {
	private String encoding = "UTF-8";

	public XMLPayload() {
		super("MainDocument", new byte[0]);
	}

	public String getEncoding() {
		return encoding;
	}

	public void setContent(byte[] content, String encoding) {
		setContent(content);
		this.encoding = encoding;
	}

	public String getText() {
		return new String(getContent(), Charset.forName(encoding));
	}

	public void setText(String text) {
		setContent(text.getBytes(Charset.forName(encoding)));
	}
}
