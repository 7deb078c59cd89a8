/*
 * DOM helpers for walking element children while skipping text, comments and other node types, for
 * reading an element's first text value, and for serialising a document to an indented string.
 */
package ru.talnodor.xpi.af.modules.cronos;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLUtils {

	// Get first element with that tagname
	public static Element getFirstElement(Element node, String tagName) {
		NodeList nl = node.getElementsByTagName(tagName);
		// Searches all descendants in document order, not just direct children. It returns null
		// when nothing matches, because item(0) of an empty list is null.
		return (Element) nl.item(0);
	}

	// Get first element-child of node.
	public static Element getFirstChildElement(Element node) {
		Node n = node.getFirstChild();
		// Skips whitespace text, comments and processing instructions, and returns null when there
		// is no element child.
		while (n != null && n.getNodeType() != Node.ELEMENT_NODE) {
			n = n.getNextSibling();
		}
		return (Element) n;
	}

	// Get next element-sibling of node.
	public static Element getNextSiblingElement(Element node) {
		Node n = node.getNextSibling();
		while (n != null && n.getNodeType() != Node.ELEMENT_NODE) {
			n = n.getNextSibling();
		}
		return (Element) n;
	}

	// Returns the value of the first text or CDATA child node, or null if there is none.
	public static String getElementValue(Element node) {
		// Only the first text or CDATA node counts, so <a>x<!--c-->y</a> yields "x". Child
		// elements are skipped over, and an element with no text yields null.
		Node valueNode = node.getFirstChild();
		while (valueNode != null) {
			switch (valueNode.getNodeType()) {
			case Node.TEXT_NODE:
				return valueNode.getNodeValue();
			case Node.CDATA_SECTION_NODE:
				return valueNode.getNodeValue();

			}
			valueNode = valueNode.getNextSibling();
		}
		return null;
	}

	public static String toString(Document doc) throws TransformerException {
		return toString(doc, null);
	}

	public static String toString(Document doc, String encoding) throws TransformerException {
		StringWriter writer = new StringWriter();
		StreamResult result = new StreamResult(writer);

		TransformerFactory tf = TransformerFactory.newInstance();
		// indent-number is a factory attribute, and a TransformerFactory that does not recognise
		// it throws IllegalArgumentException.
		tf.setAttribute("indent-number", 2);
		Transformer transformer = tf.newTransformer();

		transformer.setOutputProperty(OutputKeys.METHOD, "xml");
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");

		// The result is Java text, so callers still choose the byte encoding when they convert it.
		// This argument only sets the encoding named in the XML declaration.
		if (encoding != null) {
			transformer.setOutputProperty("encoding", encoding);
		}

		transformer.transform(new DOMSource(doc), result);
		writer.flush();
		return writer.toString();
	}

}
