/*
 * Holds a parsed payload as a DOM document and evaluates XPath expressions against it. Prefixes
 * are resolved from the xmlns: attributes present in the document when the expression is
 * evaluated. Text may be parsed without namespaces, so a prefix can be declared later with
 * addNamespace; because every lookup rebuilds the prefix map, such a declaration is used from the
 * next lookup on. domToStream and domToString serialize the document back.
 */
package ru.talnodor.xpi.util.converter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A payload as a DOM document, with XPath lookups that know the prefixes the document declares.
 */
public class ConversionDOM {

	/**
	 * Every lookup and serialization uses this document, so changes made through getDocument or
	 * addNamespace show in later results.
	 */
	private Document document;

	/**
	 * Parses the stream with namespaces.
	 */
	public ConversionDOM(InputStream in) throws ParserConfigurationException, SAXException, IOException {
		document = parse(new InputSource(in), true);
	}

	/**
	 * Parses the text. With deferNamespaces, prefixes are taken as part of the names, so a
	 * template may use a prefix that addNamespace declares afterwards.
	 */
	public ConversionDOM(String xml, Boolean deferNamespaces)
			throws ParserConfigurationException, SAXException, IOException {
		// A null deferNamespaces counts as false, so the text is parsed with namespaces unless
		// TRUE is passed.
		document = parse(new InputSource(new StringReader(xml)), !Boolean.TRUE.equals(deferNamespaces));
	}

	private static Document parse(InputSource source, boolean namespaceAware)
			throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(namespaceAware);
		// External general and parameter entities are not loaded while parsing.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		return factory.newDocumentBuilder().parse(source);
	}

	public Document getDocument() {
		return document;
	}

	/**
	 * Declares the prefix for the namespace on the element.
	 */
	public void addNamespace(Element element, String namespaceURI, String prefix) {
		// The attribute is set in the XMLNS namespace; e.g. prefix ns0 with urn:hdr gives
		// xmlns:ns0="urn:hdr", which newXPath then picks up.
		element.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:" + prefix, namespaceURI);
	}

	public String evaluateXPathToString(String expression) throws XPathExpressionException {
		return (String) newXPath().evaluate(expression, document, XPathConstants.STRING);
	}

	public Node evaluateXPathToNode(String expression) throws XPathExpressionException {
		return (Node) newXPath().evaluate(expression, document, XPathConstants.NODE);
	}

	/**
	 * An XPath that resolves every prefix declared anywhere in the document.
	 */
	private XPath newXPath() {
		final Map<String, String> namespaces = new HashMap<String, String>();
		// Every element is scanned, so a prefix declared on any element can be used; if two
		// elements bind the same prefix, the later one in document order wins.
		NodeList elements = document.getElementsByTagName("*");
		for (int i = 0; i < elements.getLength(); i++) {
			NamedNodeMap attributes = elements.item(i).getAttributes();
			for (int j = 0; j < attributes.getLength(); j++) {
				Attr attribute = (Attr) attributes.item(j);
				// Only prefixed declarations are collected; a default xmlns is skipped, so
				// unprefixed names in an expression match only elements in no namespace.
				if (attribute.getName().startsWith("xmlns:"))
					namespaces.put(attribute.getName().substring("xmlns:".length()), attribute.getValue());
			}
		}
		XPath xpath = XPathFactory.newInstance().newXPath();
		xpath.setNamespaceContext(new NamespaceContext() {
			public String getNamespaceURI(String prefix) {
				String uri = namespaces.get(prefix);
				// An unbound prefix gets NULL_NS_URI rather than null, as the NamespaceContext
				// contract asks.
				return uri == null ? XMLConstants.NULL_NS_URI : uri;
			}

			public String getPrefix(String namespaceURI) {
				return null;
			}

			public Iterator<String> getPrefixes(String namespaceURI) {
				return null;
			}
		});
		return xpath;
	}

	/**
	 * The document's bytes in UTF-8.
	 */
	public byte[] domToStream() throws TransformerException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A Transformer made without a stylesheet copies the DOM as it is; its default XML output
		// encoding is UTF-8, which domToString relies on when decoding.
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
		return out.toByteArray();
	}

	public String domToString() throws TransformerException {
		return new String(domToStream(), StandardCharsets.UTF_8);
	}
}
