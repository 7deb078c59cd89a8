/*
 * Splits one large XML payload into several smaller XI messages while streaming it with StAX, so
 * the whole document is never held as a tree. process reads events one by one, keeps the current
 * element path, and copies each event to a writer over a byte buffer. When the path matches the
 * configured split path and the item count or byte size limit is reached, it closes the open
 * elements, appends trailer elements, sends the buffer as a new message and starts a fresh buffer.
 * Whatever was written before the first matching item is recorded by a logging decorator and
 * replayed into each new chunk, so every chunk repeats the document's header part. The final chunk
 * replaces the payload of the original message, which is sent on the same connection.
 */
package ru.talnodor.xpi.af.modules;

import com.sap.aii.af.lib.mp.module.Module;
import com.sap.aii.af.lib.mp.module.ModuleContext;
import com.sap.aii.af.lib.mp.module.ModuleData;
import com.sap.aii.af.lib.mp.module.ModuleException;
import com.sap.engine.interfaces.messaging.api.Connection;
import com.sap.engine.interfaces.messaging.api.ConnectionFactory;
import com.sap.engine.interfaces.messaging.api.DeliverySemantics;
import com.sap.engine.interfaces.messaging.api.Message;
import com.sap.engine.interfaces.messaging.api.MessageFactory;
import com.sap.engine.interfaces.messaging.api.MessageKey;
import com.sap.engine.interfaces.messaging.api.PublicAPIAccessFactory;
import com.sap.engine.interfaces.messaging.api.XMLPayload;
import com.sap.engine.interfaces.messaging.api.auditlog.AuditAccess;
import com.sap.engine.interfaces.messaging.api.auditlog.AuditLogStatus;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.rmi.RemoteException;
import java.util.ArrayList;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import ru.talnodor.xpi.af.modules.splitlargexml.CommandArray;
import ru.talnodor.xpi.af.modules.splitlargexml.SplitLargeXmlBeanConfig;
import ru.talnodor.xpi.af.modules.splitlargexml.XMLStreamWriterLogDecorator;
import ru.talnodor.xpi.af.modules.splitlargexml.XMLStreamWriterMethods;
import ru.talnodor.xpi.af.modules.splitlargexml.XMLStreamWriterPlayer;
import ru.talnodor.xpi.af.modules.splitlargexml.XMLUnescapeFilter;

@Stateless
public class SplitLargeXmlBean implements SessionBean, Module {

	private static final long serialVersionUID = 6536065763331508331L;

	// определение индекса элемента в массиве interimValuesArray[]
	private static final int INTERIM_CHUNK_IDX = 0; // не последний чанк
	/**
	 * These indices pick which of the two configured marker values goes into the interim tag:
	 * index 0 for a chunk that is followed by more, index 1 for the chunk that ends the document.
	 */
	private static final int LAST_CHUNK_IDX = 1; // последний чанк

	/**
	 * Kept across calls so the config object is created once; initConfig refreshes its contents
	 * before each message.
	 */
	private SplitLargeXmlBeanConfig config = null;

	private ConnectionFactory connectionFactory = null;

	/**
	 * Returns the cached factory if there is one; otherwise it looks up
	 * "MessagingConnectionFactory" in JNDI under the bean's lock and caches the result. A
	 * NamingException is rethrown as CreateException, which process catches like any other
	 * failure.
	 */
	ConnectionFactory getConnectionFactory() throws CreateException {
		if (this.connectionFactory != null) {
			return this.connectionFactory;
		}
		synchronized (this) {
			try {
				Context ctx = new InitialContext();
				this.connectionFactory = (ConnectionFactory) ctx
						.lookup("MessagingConnectionFactory");
				return this.connectionFactory;
			} catch (NamingException ne) {
				throw new CreateException(ne.toString());
			}
		}
	}

	private void initConfig(ModuleContext moduleContext, MessageKey key) {
		if (config == null)
		{
			config = new SplitLargeXmlBeanConfig();
		}

		// настройки перечитываются на каждом вызове
		config.loadConfig(moduleContext, key);
	}

	/**
	 * Matches the current element path against a split path pattern. Both must have the same
	 * non-zero length, and a pattern entry that is empty or "*" matches any name. For example, the
	 * pattern ["", "Items", "*"] matches the path [Doc, Items, Row] but not [Doc, Items] or [Doc,
	 * Other, Row]. An empty path never matches.
	 */
	private static boolean equals(ArrayList<String> list1, String[] arr1) {
		int size1 = list1.size();
		int size2 = arr1.length;
		if (size1 != size2 || size1 == 0)
			return false;
		for (int i = 0; i < size1; i++) {
			String tag = arr1[i];
			if (tag.length() != 0 && !tag.equals("*")
					&& !tag.equals(list1.get(i)))
				return false;
		}
		return true;
	}

	/**
	 * Same matching rule as the array overload, with the pattern taken from the second list.
	 */
	private static boolean equals(ArrayList<String> list1,
			ArrayList<String> list2) {
		int size1 = list1.size();
		int size2 = list2.size();
		if (size1 != size2 || size1 == 0)
			return false;
		for (int i = 0; i < size1; i++) {
			String tag = list2.get(i);
			if (tag.length() != 0 && !tag.equals("*")
					&& !tag.equals(list1.get(i)))
				return false;
		}
		return true;
	}

	/**
	 * Writes an element that holds only text. It is used for the chunk number, the interim marker
	 * and the original message id, all appended just before the root end tag.
	 */
	private void writeValue(XMLStreamWriter writer, String tagName,
			String value) throws XMLStreamException {
		writer.writeStartElement(tagName);
		writer.writeCharacters(value);
		writer.writeEndElement();
	}

	/**
	 * Chooses the writer call from what the reader reported. A prefix with a namespace gives a
	 * prefixed element, and a namespace alone gives the URI form. With no namespace the name is
	 * written exactly as read.
	 */
	private void writeStartElement(XMLStreamWriter writer, String prefix,
			String localName, String namespaceURI) throws XMLStreamException {
		if (namespaceURI != null) {
			if (prefix != null) {
				writer.writeStartElement(prefix, localName, namespaceURI);
			} else {
				writer.writeStartElement(namespaceURI, localName);
			}
		} else {
			writer.writeStartElement(localName);
		}
	}

	/**
	 * Same three-way choice as writeStartElement, applied to one attribute; the prefixed form is
	 * used only when both prefix and namespace are present.
	 */
	private void writeAttribute(XMLStreamWriter writer, String prefix,
			String namespaceURI, String localName, String value)
			throws XMLStreamException {
		if (prefix != null && namespaceURI != null) {
			writer.writeAttribute(prefix, namespaceURI, localName, value);
		} else if (namespaceURI != null) {
			writer.writeAttribute(namespaceURI, localName, value);
		} else {
			writer.writeAttribute(localName, value);
		}		
	}
	
	// --------------------------------------------------------------

	public void ejbActivate() throws EJBException, RemoteException {

	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	public void ejbCreate() throws CreateException {
	}

	public void setSessionContext(SessionContext context) throws EJBException,
			RemoteException {
	}

	public ModuleData process(ModuleContext moduleContext,
			ModuleData moduleData) throws ModuleException {

		Message originalMsg = null; // входящее сообщение, для вытаскивания ID
		MessageKey key = null; // общий для всех
		Connection connection = null;
		try {

			// получим входящее сообщение
			originalMsg = (Message) moduleData.getPrincipalData();

			// будем использовать первый месседжкей - loadConfig в случае ошибки
			// попытается записать ошибку в аудит этого сообщения
			key = new MessageKey(originalMsg.getMessageId(),
					originalMsg.getMessageDirection());


			// Init config - re-read if perhaps user change properties
			initConfig(moduleContext, key);


			XMLInputFactory inputFactory = XMLInputFactory.newInstance();
			inputFactory.setProperty(
					XMLInputFactory.IS_VALIDATING, false);

			// вариант IS_COALESCING - склейка нескольких элементов String подряд
			inputFactory
					.setProperty(XMLInputFactory.IS_COALESCING, true);
			// With namespace awareness off, getLocalName can return a prefixed name such as
			// ns0:Doc. The START_ELEMENT branch strips that prefix when it builds the path.
			inputFactory.setProperty(
					XMLInputFactory.IS_NAMESPACE_AWARE, false);
			inputFactory.setProperty(
					XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);


			// Plain XML is read from its bytes, so its own encoding declaration decides; escaped
			// text is decoded with the configured encoding before it is unescaped.
			InputStream payloadStream = originalMsg.getMainPayload().getInputStream();

			XMLStreamReader reader = config.use_unescape_filter
					? inputFactory.createXMLStreamReader(new XMLUnescapeFilter(
							new InputStreamReader(payloadStream, config.encoding)))
					: inputFactory.createXMLStreamReader(payloadStream);

			// Holds the current chunk. Its byte count is what output_size_limit is compared
			// against, and it is replaced by a new buffer after each chunk is sent.
			ByteArrayOutputStream outputstream = new ByteArrayOutputStream(
					SplitLargeXmlBeanConfig.OUTPUT_STREAM_INITIAL_SIZE);

			// logData records the calls made through the decorator while it is active. It is
			// switched off at the first item that matches the split path, so it holds what was
			// written before that item; the player later writes this into every new chunk.
			CommandArray<XMLStreamWriterMethods> logData = new CommandArray<XMLStreamWriterMethods>();
			XMLStreamWriter writer = new XMLStreamWriterLogDecorator(
					XMLOutputFactory.newInstance().createXMLStreamWriter(
							outputstream, config.encoding), logData);

			MessageFactory messageFactory = null;

			// путь текущего элемента по локальным именам, корень - 0 индекс
			ArrayList<String> current_xml_path = new ArrayList<String>();

			// Number of items written into the current chunk, reset to 0 after each send.
			// packet_no starts at 1 and is the value written as the chunk number.
			int current_item_count = 0;
			// номер чанка (с 1)
			int packet_no = 1;

			// Each pass handles the reader's current event and then advances. The first event
			// handled is START_DOCUMENT, which opens the output document.
			while (reader.hasNext()) {
				int eventType = reader.getEventType();
				switch (eventType) {

				case XMLStreamConstants.START_ELEMENT:
					String localName = reader.getLocalName();
					// строим путь только по локальным именам
					int p = localName.indexOf(':');
					if (p >= 0) { // убираем префикс
						current_xml_path.add(localName.substring(p + 1));
					} else {
						current_xml_path.add(localName);
					}

					// A chunk is cut only before an item, never before the first one. With
					// output_count_limit 2 the check 2 >= 2 holds at the third item, so the cut
					// comes before it and each chunk holds at most two items. A limit of 0 turns
					// that check off. The size check cuts once output_size_limit bytes are
					// reached.
					if (equals(current_xml_path,
							config.split_path)) {

						// From here on nothing more is recorded, so later chunks replay only the
						// header written before the first item.
						logData.setActive(false);

						// count OR size
						if (current_item_count > 0)
							if ((config.output_count_limit > 0 && current_item_count >= config.output_count_limit)
									|| (config.output_size_limit > 0
											&& outputstream.size() >= config.output_size_limit)) {

								// в цикле закрыть все открытые тэги, кроме корневого
								for (int i = 0; i < current_xml_path.size() - 2; i++) {
									// The item's name is already on the path but its tag is not
									// yet written, so the writer has path size minus 1 elements
									// open. Closing size minus 2 of them leaves only the root
									// open. With the path [Doc, Items, Row] this closes Items, and
									// the trailer elements then go inside Doc.
									writer.writeEndElement();
								}

								// номер чанка
								if (config.writeChunkNumber) {
									writeValue(writer, config.chunkNumberTag,
											Integer.toString(packet_no));
								}

								// признак промежуточного чанка
								if (config.writeInterim) {
									writeValue(
											writer,
											config.interimTag,
											config.interimValuesArray[INTERIM_CHUNK_IDX]);
								}

								// --------------------------------
								if (config.writeOriginalMessageId) {
									writeValue(writer,
											config.originalMessageIdTag,
											originalMsg.getMessageId());
								}
								// закрываем тэг document
								writer.writeEndElement();

								// flush pushes any buffered output into outputstream before its
								// bytes are taken below; writer is dropped here and replaced once
								// the chunk is sent.
								writer.writeEndDocument();
								writer.flush();
								writer = null;

								// отправляем

								if (connection == null) {
									// The connection and message factory are opened only at the
									// first cut. If the message is never split, its connection is
									// opened after the loop.
									connection = getConnectionFactory()
											.createConnection(
													"RFC_http://sap.com/xi/XI/System"); // не
									// открываем
									// коннект,
									// если
									// сообщение
									// не
									// делится

									messageFactory = connection
											.createMessageFactory("XI");

								}
								// Each chunk becomes a new message with the original's parties,
								// services and action. For ExactlyOnceInOrder it also takes the
								// original's sequence id, and the delivery semantics are copied in
								// every case.
								Message partialMsg = messageFactory
										.createMessage(
												originalMsg.getFromParty(),
												originalMsg.getToParty(),
												originalMsg.getFromService(),
												originalMsg.getToService(),
												originalMsg.getAction());
								if (originalMsg.getDeliverySemantics().equals(
										DeliverySemantics.ExactlyOnceInOrder)) {
									partialMsg.setSequenceId(originalMsg
											.getSequenceId());
								}
								partialMsg
										.setDeliverySemantics(originalMsg
												.getDeliverySemantics()); // задаем
								// явно

								XMLPayload partialPayload = partialMsg
										.createXMLPayload();
								// return array from stream
								partialPayload.setContent(outputstream
										.toByteArray());
								outputstream = null; // free memory
								partialMsg.setDocument(partialPayload);
								// The chunk is sent as soon as it is complete. Nothing in this
								// method recalls chunks already sent if a later step fails.
								connection.send(partialMsg);

								packet_no++;
								current_item_count = 0;

								// init output string
								outputstream = new ByteArrayOutputStream(
										SplitLargeXmlBeanConfig.OUTPUT_STREAM_INITIAL_SIZE);
								// The new writer is not wrapped in the logging decorator, so
								// nothing written to later chunks is recorded. The player writes
								// the recorded header into it before the current item's start tag
								// is written below.
								writer = XMLOutputFactory.newInstance()
										.createXMLStreamWriter(outputstream,
												config.encoding);
								// повторяем записанное начало документа
								XMLStreamWriterPlayer player = new XMLStreamWriterPlayer(
										writer, logData);
								player.play();

							}
						// Counts the item whose start tag is written next, so after a cut the new
						// chunk begins with a count of 1.
						current_item_count++;
					}

					writeStartElement(writer, reader.getPrefix(), localName,
							reader.getNamespaceURI());

					// attr
					for (int i = 0; i < reader.getAttributeCount(); i++) {
						writeAttribute(writer, reader.getAttributePrefix(i),
								reader.getAttributeNamespace(i),
								reader.getAttributeLocalName(i),
								reader.getAttributeValue(i));
					}
					break;

				case XMLStreamConstants.END_ELEMENT:

					// The closing element's name leaves the path first, so a size of 0 means the
					// root itself is closing.
					current_xml_path.remove(current_xml_path.size() - 1);

					// When the root closes, the trailer elements are written inside it with the
					// last-chunk marker. This chunk is the one sent as the original message's
					// payload.
					if (packet_no > 0 && current_xml_path.size() == 0) // последний
																	// элемент
					{ // надо признаки


						if (config.writeChunkNumber) {
							writeValue(writer, config.chunkNumberTag,
									Integer.toString(packet_no));
						}

						if (config.writeInterim) {
							writeValue(
									writer,
									config.interimTag,
									config.interimValuesArray[LAST_CHUNK_IDX]);
						}

						if (config.writeOriginalMessageId) {
							writeValue(writer,
									config.originalMessageIdTag,
									originalMsg.getMessageId());
						}
					}

					writer.writeEndElement();
					break;

				// Text is copied as is, including whitespace between elements; with coalescing, a
				// run of text arrives as one event.
				case XMLStreamConstants.CHARACTERS:
					writer.writeCharacters(reader.getText());
					break;
				case XMLStreamConstants.START_DOCUMENT:
					String version = reader.getVersion();
					// Every chunk is written in config.encoding, whatever the input's own, so that
					// is the encoding it declares.
					writer.writeStartDocument(config.encoding, version);
					break;
				case XMLStreamConstants.END_DOCUMENT:
					writer.writeEndDocument();
					writer.flush();
					break;
				case XMLStreamConstants.CDATA:
					writer.writeCData(reader.getText());
					break;
				}
				reader.next();
			}

			// Reached without a connection only when no cut happened.
			if (connection == null) {
				connection = getConnectionFactory().createConnection(
						"RFC_http://sap.com/xi/XI/System");
			}

			// последний или единственный пакет
			XMLPayload partialPayload = originalMsg.createXMLPayload();
			// The last chunk goes into a new payload on the original message, which is then sent
			// itself and so keeps its own message id. Chunk messages carry that id only through
			// originalMessageIdTag, and only when that option is on.
			partialPayload.setContent(outputstream.toByteArray());
			originalMsg.setDocument(partialPayload);
			connection.send(originalMsg);

			// The returned ModuleData carries no message, because the message has already been
			// sent here.
			moduleData.setPrincipalData(null);
			return moduleData;
		} catch (Exception e) {
			// With debug on, the exception text is written to the original message's audit log
			// with SUCCESS status, and moduleData is returned as it stands instead of failing; a
			// failure to write that entry is ignored. Without debug, or if config was never
			// created, the exception's message becomes a ModuleException.
			if (config != null && config.debug) {
				try {
					AuditAccess audit = PublicAPIAccessFactory
							.getPublicAPIAccess().getAuditAccess();
					audit.addAuditLogEntry(key, AuditLogStatus.SUCCESS,
							e.toString());
				} catch (Exception e1) {
					// ошибка записи в аудит игнорируется
				}
				return moduleData;
			} else
				throw new ModuleException(e.getMessage());
		} finally {
			// The connection, if one was opened, is closed on every path.
			if (connection != null)
				connection.close();
		}
	}
}
