/*
 * Wraps an XMLStreamWriter, passes each call through to it, and for calls that write output or
 * bind namespaces also records an enum code and the call's string arguments in a CommandArray.
 * Calls that only read state, plus close, flush and setNamespaceContext, are forwarded without
 * recording. Recording comes after the forwarded call returns, so a call that throws leaves no
 * entry. Several decorators given the same CommandArray append to one shared log, and deactivating
 * that array pauses recording for all of them.
 */
package ru.talnodor.xpi.af.modules.splitlargexml;

import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class XMLStreamWriterLogDecorator 
implements XMLStreamWriter {

	XMLStreamWriter original; 
	CommandArray<XMLStreamWriterMethods> logData;

	/**
	 * A null logData is replaced by a fresh active array, so the field is non-null after
	 * construction and the null checks below pass unless package code reassigns it.
	 */
	public XMLStreamWriterLogDecorator(XMLStreamWriter original, CommandArray<XMLStreamWriterMethods> logData) {
		this.original = original;
		if (logData != null) {
			this.logData = logData;
		} else {
			this.logData =  new CommandArray<XMLStreamWriterMethods>();
		}
	}

	/**
	 * Get stored commands
	 * @return
	 */
	public CommandArray<XMLStreamWriterMethods> getLogData()
	{
		// Returns the live instance, so the caller also sees commands recorded after this call.
		return logData;
	}
	
	
	@Override
	public void close() throws XMLStreamException {
		original.close();
	}

	@Override
	public void flush() throws XMLStreamException {
		original.flush();
	}

	@Override
	public NamespaceContext getNamespaceContext() {
		return original.getNamespaceContext();
	}

	@Override
	public String getPrefix(String uri) throws XMLStreamException {
		return original.getPrefix(uri);
	}

	@Override
	public Object getProperty(String name) throws IllegalArgumentException {
		return original.getProperty(name);
	}

	@Override
	public void setDefaultNamespace(String uri) throws XMLStreamException {
		original.setDefaultNamespace(uri);
		if (logData != null) {
			logData.put(XMLStreamWriterMethods.SET_DEFAULT_NAMESPACE, uri);
		}
	}

	@Override
	public void setNamespaceContext(NamespaceContext context)
			throws XMLStreamException {
		// The context is not recorded, so the log holds no trace of namespaces bound through it.
		original.setNamespaceContext(context);
	}

	@Override
	public void setPrefix(String prefix, String uri) throws XMLStreamException {
		original.setPrefix(prefix, uri);
		if (logData != null) {
			// Stored as two params in the order prefix, then uri.
			logData.put(XMLStreamWriterMethods.SET_PREFIX, prefix, uri);
		}
	}

	@Override
	public void writeAttribute(String localName, String value) throws XMLStreamException {
		original.writeAttribute(localName, value);
		if (logData != null) {
			// The P2, P3 and P4 codes tell a reader of the log how many params follow: two, three
			// or four.
			logData.put(XMLStreamWriterMethods.WRITE_ATTRIBUTE_P2, localName, value);
		}
	}

	@Override
	public void writeAttribute(String namespaceURI, String localName, String value) throws XMLStreamException {
		original.writeAttribute(namespaceURI, localName, value);
		if (logData != null) {
			logData.put(XMLStreamWriterMethods.WRITE_ATTRIBUTE_P3, namespaceURI, localName, value);
		}
	}

	@Override
	public void writeAttribute(String prefix, String namespaceURI, String localName, String value) throws XMLStreamException {
		original.writeAttribute(prefix, namespaceURI, localName, value);
		if (logData != null) {
			logData.put(XMLStreamWriterMethods.WRITE_ATTRIBUTE_P4, prefix, namespaceURI, localName, value);
		}
	}

	@Override
	public void writeCData(String data) throws XMLStreamException {
		original.writeCData(data);
		if (logData != null) {
			logData.put(XMLStreamWriterMethods.WRITE_CDATA, data);
		}
	}

	@Override
	public void writeCharacters(String text) throws XMLStreamException {
		original.writeCharacters(text);
		if (logData != null) {
			logData.put(XMLStreamWriterMethods.WRITE_CHARACTERS, text);
		}
	}

	@Override
	public void writeCharacters(char[] text, int start, int len) throws XMLStreamException {
		original.writeCharacters(text, start, len);
		if (logData != null) {
			// The char range is copied into a String and logged under the same WRITE_CHARACTERS
			// code as the String overload, so both overloads look the same in the log; e.g. text
			// "abcdef", start 2, len 3 logs "cde".
			logData.put(XMLStreamWriterMethods.WRITE_CHARACTERS, new String(text, start, len));
		}
	}

	@Override
	public void writeComment(String data) throws XMLStreamException {
		original.writeComment(data);
		if (logData != null) {
			logData.put(XMLStreamWriterMethods.WRITE_COMMENT, data);
		}
	}

	@Override
	public void writeDTD(String dtd) throws XMLStreamException {
		original.writeDTD(dtd);
		if (logData != null) {
			logData.put(XMLStreamWriterMethods.WRITE_DTD, dtd);
		}
	}

	@Override
	public void writeDefaultNamespace(String namespaceURI) throws XMLStreamException {
		original.writeDefaultNamespace(namespaceURI);
		if (logData != null) {
			logData.put(XMLStreamWriterMethods.WRITE_DEFAULT_NAMESPACE, namespaceURI);
		}
	}

	@Override
	public void writeEmptyElement(String localName) throws XMLStreamException {
		original.writeEmptyElement(localName);
		if (logData != null) {
			logData.put(XMLStreamWriterMethods.WRITE_EMPTY_ELEMENT_P1, localName);
		}
	}

	@Override
	public void writeEmptyElement(String namespaceURI, String localName) throws XMLStreamException {
		original.writeEmptyElement(namespaceURI, localName);
		if (logData != null) {
			logData.put(XMLStreamWriterMethods.WRITE_EMPTY_ELEMENT_P2, namespaceURI, localName);
		}
	}

	@Override
	public void writeEmptyElement(String prefix, String localName, String namespaceURI) throws XMLStreamException {
		original.writeEmptyElement(prefix, localName, namespaceURI);
		if (logData != null) {
			// Params are stored as prefix, namespaceURI, localName, which differs from this
			// method's parameter order, so whoever reads the log must take them in the stored
			// order.
			logData.put(XMLStreamWriterMethods.WRITE_EMPTY_ELEMENT_P3, prefix, namespaceURI, localName);
		}
	}

	@Override
	public void writeEndDocument() throws XMLStreamException {
		original.writeEndDocument();
		if (logData != null) {
			// Commands without arguments add only to the methods list, and params is left
			// unchanged.
			logData.put(XMLStreamWriterMethods.WRITE_END_DOCUMENT);
		}
	}

	@Override
	public void writeEndElement() throws XMLStreamException {
		original.writeEndElement();
		if (logData != null) {
			logData.put(XMLStreamWriterMethods.WRITE_END_ELEMENT);
		}
	}

	@Override
	public void writeEntityRef(String name) throws XMLStreamException {
		original.writeEntityRef(name);
		if (logData != null) {
			logData.put(XMLStreamWriterMethods.WRITE_ENTITY_REF, name);
		}
	}

	@Override
	public void writeNamespace(String prefix, String namespaceURI) throws XMLStreamException {
		original.writeNamespace(prefix, namespaceURI);
		if (logData != null) {
			logData.put(XMLStreamWriterMethods.WRITE_NAMESPACE, prefix, namespaceURI);
		}
	}

	@Override
	public void writeProcessingInstruction(String target) throws XMLStreamException {
		original.writeProcessingInstruction(target);
		if (logData != null) {
			logData.put(XMLStreamWriterMethods.WRITE_PROCESSING_INSTRUCTION_P1, target);
		}
	}

	@Override
	public void writeProcessingInstruction(String target, String data) throws XMLStreamException {
		original.writeProcessingInstruction(target, data);
		if (logData != null) {
			logData.put(XMLStreamWriterMethods.WRITE_PROCESSING_INSTRUCTION_P2, target, data);
		}
	}

	@Override
	public void writeStartDocument() throws XMLStreamException {
		original.writeStartDocument();
		if (logData != null) {
			logData.put(XMLStreamWriterMethods.WRITE_START_DOCUMENT);
		}
	}

	@Override
	public void writeStartDocument(String version) throws XMLStreamException {
		original.writeStartDocument(version);
		if (logData != null) {
			// WRITE_START_DOCUMENT, _P1 and _P2 mark zero, one and two params, so the overloads
			// can be told apart in the log.
			logData.put(XMLStreamWriterMethods.WRITE_START_DOCUMENT_P1, version);
		}
	}

	@Override
	public void writeStartDocument(String encoding, String version) throws XMLStreamException {
		original.writeStartDocument(encoding, version);
		if (logData != null) {
			logData.put(XMLStreamWriterMethods.WRITE_START_DOCUMENT_P2, encoding, version);
		}
	}

	@Override
	public void writeStartElement(String localName) throws XMLStreamException {
		original.writeStartElement(localName);
		if (logData != null) {
			logData.put(XMLStreamWriterMethods.WRITE_START_ELEMENT_P1, localName);
		}
	}

	@Override
	public void writeStartElement(String namespaceURI, String localName) throws XMLStreamException {
		original.writeStartElement(namespaceURI, localName);
		if (logData != null) {
			logData.put(XMLStreamWriterMethods.WRITE_START_ELEMENT_P2, namespaceURI, localName);
		}
	}

	@Override
	public void writeStartElement(String prefix, String localName, String namespaceURI) throws XMLStreamException {
		original.writeStartElement(prefix, localName, namespaceURI);
		if (logData != null) {
			// As with writeEmptyElement above, namespaceURI is stored before localName, unlike the
			// parameter order.
			logData.put(XMLStreamWriterMethods.WRITE_START_ELEMENT_P3, prefix, namespaceURI, localName);
		}
	}
}
