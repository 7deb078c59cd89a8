/*
 * Replays a logged sequence of XMLStreamWriter calls onto another writer. The log is a
 * CommandArray with two parallel lists: method tags, and string arguments in call order. Each list
 * has its own cursor. doOneStep reads one tag and then takes as many params as that call needs.
 * play repeats this until every tag is used. main writes a small document through
 * XMLStreamWriterLogDecorator bound to logData, replays logData onto a fresh writer, and prints
 * both outputs so they can be compared.
 */
package ru.talnodor.xpi.af.modules.splitlargexml;

import java.io.ByteArrayOutputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Воспроизводит записанную последовательность вызовов XMLStreamWriter
 * на заданном XMLStreamWriter.
 */

public class XMLStreamWriterPlayer {

	/**
	 * The log being replayed. The player only reads its methods and params lists.
	 */
	CommandArray<XMLStreamWriterMethods> logData;
	/**
	 * The two cursors advance separately because each method uses zero to four params. They stay
	 * aligned only if every case reads exactly as many params as were stored for it.
	 */
	int method_position;
	int params_position;
    XMLStreamWriter streamWriter;

	public XMLStreamWriterPlayer( XMLStreamWriter streamWriter, CommandArray<XMLStreamWriterMethods> data ) {
		this.streamWriter = streamWriter;
		this.logData = data;
		method_position = 0;
		params_position = 0;
	}
	
	public XMLStreamWriter getStreamWriter() {
		return streamWriter;
	}

	/**
	 * Replacing the writer keeps both cursors, so playback goes on from the same step onto the new
	 * writer.
	 */
	public void setStreamWriter(XMLStreamWriter streamWriter) {
		this.streamWriter = streamWriter;
	}

	XMLStreamWriterMethods nextMethod() {
		return logData.methods.get(method_position++);
	}
	
	String nextParam() {
		return logData.params.get(params_position++);
	}
	

	public boolean isEnd() {
		if ( method_position >= logData.methods.size() ) {
			return true;
		}
		return false;
	}

	/**
	 * Java evaluates arguments left to right, so the nextParam() calls inside one call expression
	 * take params in stored order. For example, SET_PREFIX with params "p", "urn:x" calls
	 * setPrefix("p", "urn:x"). The default case uses up a tag but no params.
	 */
	public void doOneStep() throws XMLStreamException {
		XMLStreamWriterMethods method = nextMethod();
		String prefix, namespaceURI;
		
		switch ( method )  
		{
		case SET_DEFAULT_NAMESPACE:
			streamWriter.setDefaultNamespace(nextParam());
			break;
		case SET_PREFIX:
			streamWriter.setPrefix(nextParam(), nextParam());
			break;
		case WRITE_ATTRIBUTE_P2:
			streamWriter.writeAttribute(nextParam(), nextParam());
			break;
		case WRITE_ATTRIBUTE_P3:
			streamWriter.writeAttribute(nextParam(), nextParam(), nextParam());
			break;
		case WRITE_ATTRIBUTE_P4:
			streamWriter.writeAttribute(nextParam(), nextParam(), nextParam(), nextParam());
			break;
		case WRITE_CDATA:
			streamWriter.writeCData(nextParam());
			break;
		case WRITE_CHARACTERS:
			streamWriter.writeCharacters(nextParam());
			break;
		case WRITE_COMMENT:
			streamWriter.writeComment(nextParam());
			break;
		case WRITE_DEFAULT_NAMESPACE:
			streamWriter.writeDefaultNamespace(nextParam());
			break;
		case WRITE_DTD:
			streamWriter.writeDTD(nextParam());
			break;
		case WRITE_EMPTY_ELEMENT_P1:
			streamWriter.writeEmptyElement(nextParam());
			break;
		case WRITE_EMPTY_ELEMENT_P2:
			streamWriter.writeEmptyElement(nextParam(), nextParam());
			break;
		case WRITE_EMPTY_ELEMENT_P3:
			// stored as prefix, namespaceURI, localName
			prefix = nextParam();
			namespaceURI = nextParam();
			// The third stored param is localName. It is read last but passed in the middle, as
			// writeEmptyElement(prefix, localName, namespaceURI) expects.
			streamWriter.writeEmptyElement(prefix, nextParam(), namespaceURI);
			break;
		case WRITE_END_DOCUMENT:
			streamWriter.writeEndDocument();
			break;
		case WRITE_END_ELEMENT:
			streamWriter.writeEndElement();
			break;
		case WRITE_ENTITY_REF:
			streamWriter.writeEntityRef(nextParam());
			break;
		case WRITE_NAMESPACE:
			streamWriter.writeNamespace(nextParam(), nextParam());
			break;
		case WRITE_PROCESSING_INSTRUCTION_P1:
			streamWriter.writeProcessingInstruction(nextParam());
			break;
		case WRITE_PROCESSING_INSTRUCTION_P2:
			streamWriter.writeProcessingInstruction(nextParam(), nextParam());
			break;
		case WRITE_START_DOCUMENT_P1:
			streamWriter.writeStartDocument(nextParam());
			break;
		case WRITE_START_DOCUMENT_P2:
			streamWriter.writeStartDocument(nextParam(), nextParam());
			break;
		case WRITE_START_DOCUMENT:
			streamWriter.writeStartDocument();
			break;
		case WRITE_START_ELEMENT_P1:
			streamWriter.writeStartElement(nextParam());
			break;
		case WRITE_START_ELEMENT_P2:
			streamWriter.writeStartElement(nextParam(), nextParam());
			break;
		case WRITE_START_ELEMENT_P3:
			// The stored order is the same as for WRITE_EMPTY_ELEMENT_P3, so localName again goes
			// to the middle argument.
			prefix = nextParam();
			namespaceURI = nextParam();
			streamWriter.writeStartElement(prefix, nextParam(), namespaceURI);
			break;
		default:
			break;
		}
	}
	
	/**
	 * On an empty log, isEnd is true at once and nothing is written. A second call after playback
	 * ends also does nothing, since the cursors are never reset.
	 */
	public void play() throws XMLStreamException {
		while ( !isEnd() ) {
			doOneStep();
		}
	}

	public static void main(String[] args) throws Exception {
		String encoding="UTF-8";
		ByteArrayOutputStream outputstream = new ByteArrayOutputStream(4000);
		
		CommandArray<XMLStreamWriterMethods> logData = new CommandArray<XMLStreamWriterMethods>();
	
		XMLStreamWriter writer = new XMLStreamWriterLogDecorator(XMLOutputFactory.newInstance().createXMLStreamWriter(outputstream, encoding), logData);
	
		writer.writeStartDocument( encoding, "1.0" );
		writer.writeStartElement( "HELLO" );
		writer.writeCharacters( "Hello" );
		writer.writeEndElement();
		writer.writeEndDocument();
		// Flush before reading the byte buffer, or buffered output may not appear in it yet.
		writer.flush();
		System.out.println(outputstream.toString());

		ByteArrayOutputStream outputstream2 = new ByteArrayOutputStream(4000);		
		XMLStreamWriter writer2 = XMLOutputFactory.newInstance().createXMLStreamWriter(outputstream2, encoding);
		// A new player starts both cursors at 0, so all of logData is replayed onto writer2.
		XMLStreamWriterPlayer player = new XMLStreamWriterPlayer(writer2, logData);
		player.play();
		
		writer2.flush();
		System.out.println(outputstream2.toString());
	}	
}
