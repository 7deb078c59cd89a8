/*
 * Builds one Cronos table row from an XML payload. ConvertXML parses the bytes and records the
 * root's local name in objectTypeName, which getObjectTypeName exposes afterwards. It then builds
 * an inner root/object document with translated names, serializes it into bo_xml of an outer
 * document named by outputTableName, and returns that document as UTF-8. setOutputTableName and
 * setMessageId must be called before ConvertXML, because both values are read only while it builds
 * the outer document.
 */
package ru.talnodor.xpi.af.modules.cronos;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The reverse of CronosToXmlConverter: the payload's root element is the object. Each child
 * holding only text is a head field, each child holding elements a table whose child elements are
 * its rows. The result is a row of the output table with object_type, id_message and the object's
 * document as text in bo_xml.
 */
public class XmlToCronosConverter {

	/**
	 * Translates the object name and field names; table names are written as they stand in the
	 * payload.
	 */
	private NameTranslator translator;
	private String outputTableName;
	private String messageId;
	private String objectTypeName;

	/** The "row" group that CronosToXmlConverter appends to the object. */
	private String nameOtherFieldsGroup = "row";

	public XmlToCronosConverter(NameTranslator translator) {
		this.translator = translator;
	}

	public void setOutputTableName(String outputTableName) {
		this.outputTableName = outputTableName;
	}

	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}

	public String getObjectTypeName() {
		return objectTypeName;
	}

	public byte[] ConvertXML(byte[] sourceBytes)
			throws SAXException, IOException, ParserConfigurationException, TransformerException {
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		// Namespace awareness lets getLocalName return the root name without its prefix, e.g.
		// ns0:Order_Head gives Order_Head; a parser without it makes getLocalName return null.
		documentBuilderFactory.setNamespaceAware(true);
		// External general and parameter entities are not loaded while the payload is parsed.
		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
		Element source = documentBuilder.parse(new InputSource(new ByteArrayInputStream(sourceBytes)))
				.getDocumentElement();
		objectTypeName = source.getLocalName();

		Document inner = documentBuilder.newDocument();
		Element object = appendElement(inner.appendChild(inner.createElement("root")), "object", null);
		appendElement(object, "name", translator.translate(objectTypeName));
		Element head = appendElement(object, "head", null);
		// A child with no element children becomes a head field, even when empty; e.g.
		// <Doc_No>42</Doc_No> gives a field named translator.translate("Doc_No") with value 42.
		for (Element child = XMLUtils.getFirstChildElement(source); child != null; child = XMLUtils.getNextSiblingElement(child)) {
			if (XMLUtils.getFirstChildElement(child) == null) {
				appendField(head, child);
			} else if (!child.getLocalName().equals(nameOtherFieldsGroup)) {
				Element table = appendElement(object, "table", null);
				appendElement(table, "name", child.getLocalName());
				// Each element child of a table is one row whatever its name, and each of that
				// row's element children is one field; anything nested deeper is flattened into
				// the field value by getTextContent.
				for (Element row = XMLUtils.getFirstChildElement(child); row != null; row = XMLUtils.getNextSiblingElement(row)) {
					Element outputRow = appendElement(table, "row", null);
					for (Element field = XMLUtils.getFirstChildElement(row); field != null; field = XMLUtils.getNextSiblingElement(field))
						appendField(outputRow, field);
				}
			}
		}

		Document output = documentBuilder.newDocument();
		Element row = appendElement(output.appendChild(output.createElement(outputTableName)), "row", null);
		appendElement(row, "object_type", objectTypeName);
		appendElement(row, "id_message", messageId);
		// The inner document goes in as text content, so in the serialized output it appears
		// escaped inside bo_xml.
		appendElement(row, "bo_xml", XMLUtils.toString(inner));
		return XMLUtils.toString(output).getBytes(StandardCharsets.UTF_8);
	}

	private void appendField(Element parent, Element field) {
		Element outputField = appendElement(parent, "field", null);
		appendElement(outputField, "name", translator.translate(field.getLocalName()));
		appendElement(outputField, "value", field.getTextContent());
	}

	/**
	 * Creates the element in the parent's owner document; a null text leaves it empty, so a null
	 * messageId gives an empty id_message.
	 */
	private Element appendElement(org.w3c.dom.Node parent, String name, String text) {
		Element element = parent.getOwnerDocument().createElement(name);
		if (text != null)
			element.setTextContent(text);
		parent.appendChild(element);
		return element;
	}
}
