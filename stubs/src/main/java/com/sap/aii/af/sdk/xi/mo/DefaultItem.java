/* Stand-in for the host's API (SAP adapter engine), written from its callers in this project. */
package com.sap.aii.af.sdk.xi.mo;

import com.sap.aii.af.sdk.xi.lang.Binary;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/** A SOAP header item: XML data, named by the namespace and local name of its root element. */
public class DefaultItem {
	private Binary data;
	private String namespaceURI;
	private String localName;

	public void setData(Binary data) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(data.getBytes())).getDocumentElement();
		this.data = data;
		this.namespaceURI = root.getNamespaceURI();
		this.localName = root.getLocalName();
	}

	public String getNamespaceURI() {
		return namespaceURI;
	}

	public String getLocalName() {
		return localName;
	}

	@Override
	public String toString() {
		return "{" + namespaceURI + "}" + localName + " " + data;
	}
}
