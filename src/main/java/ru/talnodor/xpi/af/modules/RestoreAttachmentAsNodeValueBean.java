/*
 * Takes the first non-null payload from the "Attachments.Backup" supplemental data, the array that
 * SaveAttachmentsBean stores, and appends it Base64-encoded as the text of a new element in the
 * message's main XML document. The "nodePath" parameter names that element: its last segment is
 * the new element's name, and the rest is an XPath to the parent. The document is parsed into a
 * DOM, changed, serialized back through UTF-8 and set as a new XML payload on the same message
 * object. If there is no backed-up content or no "nodePath", the message comes back unchanged. The
 * audit and key fields are set for each call and cleared in a finally block.
 */
package ru.talnodor.xpi.af.modules;

import com.sap.aii.af.lib.mp.module.Module;
import com.sap.aii.af.lib.mp.module.ModuleContext;
import com.sap.aii.af.lib.mp.module.ModuleData;
import com.sap.aii.af.lib.mp.module.ModuleException;
import com.sap.engine.interfaces.messaging.api.Message;
import com.sap.engine.interfaces.messaging.api.MessageKey;
import com.sap.engine.interfaces.messaging.api.Payload;
import com.sap.engine.interfaces.messaging.api.PublicAPIAccessFactory;
import com.sap.engine.interfaces.messaging.api.XMLPayload;
import com.sap.engine.interfaces.messaging.api.auditlog.AuditAccess;
import com.sap.engine.interfaces.messaging.api.auditlog.AuditLogStatus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.xml.bind.DatatypeConverter;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import ru.talnodor.xpi.af.modules.util.ParameterHelper;

/**
 * Module putting the first backed-up attachment, Base64-encoded, into a new node of the main payload.
 */
@Stateless
public class RestoreAttachmentAsNodeValueBean implements SessionBean, Module {

	/**
	 * Set at the start of each process call and reset to null in its finally block.
	 */
	private AuditAccess audit;
	MessageKey key;
	
	/**
	 * Parses the payload's input stream into a DOM, with expansion of general and parameter
	 * external entities turned off.
	 */
	Document getDOMDocument(XMLPayload payload) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities from the incoming payload
		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		documentBuilderFactory.setExpandEntityReferences(false);
		DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
		InputStream inputStream = payload.getInputStream();
		return documentBuilder.parse(new InputSource(inputStream));
	}

	/**
	 * Compiles the expression on each call and returns the first matching node cast to Element; a
	 * match that is not an element throws ClassCastException, and no match gives null.
	 */
	Element getElement(Node node, String xPathExpression) throws XPathExpressionException {
		XPath xpath = XPathFactory.newInstance().newXPath();
		return (Element) xpath.compile(xPathExpression).evaluate(node, XPathConstants.NODE);
	}

	/**
	 * Serializes the DOM to UTF-8 bytes and decodes them back, keeping the XML declaration in the
	 * output.
	 */
	String documentToString(Document doc) throws UnsupportedEncodingException, TransformerException {
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer transformer = tf.newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		transformer.transform(new DOMSource(doc), new StreamResult(new OutputStreamWriter(baos, "UTF-8")));
		return baos.toString("UTF-8");
	}

	@Override
	public ModuleData process(ModuleContext moduleContext, ModuleData moduleData) throws ModuleException {
		/*
		 * Get Current Parameter
		 */
		boolean isActive = ParameterHelper.getParamWithDefault(moduleContext, "active", true);
		// When "active" is false, the message passes through and no audit entry is written.
		if (!isActive) {
			return moduleData;
		}
		try {
			Message inboundMessage = (Message) moduleData.getPrincipalData();
			audit = PublicAPIAccessFactory.getPublicAPIAccess().getAuditAccess();
			key = new MessageKey(inboundMessage.getMessageId(), inboundMessage.getMessageDirection());
			// Writes the message class to the audit log on every active run, before any checks on
			// the attachments.
			audit.addAuditLogEntry(key, AuditLogStatus.SUCCESS, "MessageClass="
					+ inboundMessage.getMessageClass().toString());
			byte[] contents = null;

			// Only the first non-null entry is used, so with backups [null, A, B] the content of A
			// is inserted and B is ignored.
			Payload[] list = (Payload[]) moduleData.getSupplementalData("Attachments.Backup");
			if (list != null) {
				for (int i = 0; i < list.length; i++) {
					if (list[i] != null) {
						contents = list[i].getContent();
						break;
					}
				}
			}

			// No backup array, an empty one or one holding only nulls all leave the message
			// unchanged.
			if (contents == null) {
				return moduleData;
			}

			String xpath = moduleContext.getContextData("nodePath");
			// Without "nodePath" the attachment content is read but nothing is inserted.
			if (xpath != null) {
				// last path segment is the name of the new node, the rest locates its parent
				int lastSlash = xpath.lastIndexOf('/');
				// For "/Order/Header/Attachment", lastSlash is 13, so nodeName is "Attachment" and
				// parentPath is "/Order/Header"; a path with no slash gives lastSlash -1, and the
				// substring call below then throws, which ends in a ModuleException.
				String nodeName = xpath.substring(lastSlash+1);
				String parentPath = xpath.substring(0, lastSlash);
				
				Document doc = getDOMDocument(inboundMessage.getDocument());
				// If the parent path matches nothing, parent is null and appendChild throws; the
				// catch turns that into a ModuleException.
				Element parent = getElement(doc, parentPath);
				
				Node newNode = doc.createElement(nodeName);
				parent.appendChild(newNode);
				// The whole attachment becomes a single Base64 text node under the new element, so
				// a 3-byte attachment turns into 4 characters.
				Node textNode = doc.createTextNode(DatatypeConverter.printBase64Binary(contents));
				newNode.appendChild(textNode);

				// The new payload replaces the document on the same message object that moduleData
				// holds, so returning moduleData carries the change without a setPrincipalData
				// call.
				XMLPayload out = inboundMessage.createXMLPayload();
				out.setText(documentToString(doc));
				inboundMessage.setDocument(out);
			}
			return moduleData;

		} catch (Exception e) {
			// Unlike PIXmlToCronosBean, the stack trace goes only into the exception text and is
			// not written to the audit log.
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			throw new ModuleException(sw.toString());
		} finally {
			// Clearing the fields stops this message's audit key from carrying over into a later
			// call on the same instance.
			audit = null;
			key = null;
		}
	}

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	public void setSessionContext(SessionContext sessionContext) throws EJBException, RemoteException {
	}

}
