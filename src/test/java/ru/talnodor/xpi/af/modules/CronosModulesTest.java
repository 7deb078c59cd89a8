/*
 * Tests the Cronos modules end to end. PIXmlToCronosBean turns an XML payload into a Cronos row,
 * and CronosToPIXmlBean turns a row back into XML, setting the interface, message id or response
 * wrapper from its parameters. Round trips are checked by calling CronosToXmlConverter directly on
 * the row text.
 */
package ru.talnodor.xpi.af.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sap.aii.adapter.xi.ms.XIMessage;
import com.sap.aii.af.lib.mp.module.ModuleData;
import com.sap.aii.af.lib.mp.module.ModuleException;

import org.junit.Test;

import ru.talnodor.xpi.af.modules.cronos.CronosToXmlConverter;

/** The modules between XML payloads and Cronos rows. */
public class CronosModulesTest extends ChainRunner {

	/**
	 * A namespaced root with one text field and one element holding two item rows, so both the
	 * head-field path and the table path are exercised.
	 */
	static final String ORDER = "<ns0:Order_Head xmlns:ns0=\"urn:x\"><Doc_No>42</Doc_No><Lines><item><mat>M1</mat></item>"
			+ "<item><mat>M2</mat></item></Lines></ns0:Order_Head>";

	/**
	 * Builds a row through PIXmlToCronosBean, with the given correlation id as id_message. It then
	 * inserts a fired_answer element before id_message, the value the CronosToPIXmlBean tests
	 * vary.
	 */
	static String cronosRow(String idMessage, String firedAnswer) throws Exception {
		return text(run(ORDER, "message.correlationId", idMessage, "module.1", "PIXmlToCronosBean",
				"module.1.tableName", "CRONOS_IN", "module.1.messageId", "CorrelationId"))
				.replace("<id_message>", "<fired_answer>" + firedAnswer + "</fired_answer><id_message>");
	}

	@Test
	public void piXmlToCronosMakesRowThatConvertsBack() throws Exception {
		String row = text(run(ORDER, "message.correlationId", "corr-1", "module.1", "PIXmlToCronosBean",
				"module.1.tableName", "CRONOS_IN", "module.1.messageId", "CorrelationId"));
		// Whitespace is stripped so the check does not depend on layout; object_type keeps the
		// untranslated root name Order_Head.
		assertTrue(row, row.replaceAll("\\s", "").contains("<CRONOS_IN><row><object_type>Order_Head</object_type>"
				+ "<id_message>corr-1</id_message><bo_xml>"));
		String inner = row.replaceAll("\\s", "");
		// Inside bo_xml the names appear translated (OrderHead, DocNo) and escaped.
		assertTrue(inner.contains("&lt;name&gt;OrderHead&lt;/name&gt;&lt;head&gt;&lt;field&gt;&lt;name&gt;DocNo&lt;/name&gt;&lt;value&gt;42"));

		CronosToXmlConverter converter = new CronosToXmlConverter();
		String back = new String(converter.ConvertXML(row.getBytes("UTF-8")), "UTF-8").replaceAll("\\s", "");
		// Converting back restores the original names, marks Lines with table="true" and follows
		// it with a row group; after stripping whitespace the attribute joins the name as
		// Linestable.
		assertTrue(back, back.contains("<Order_Head><Doc_No>42</Doc_No><Linestable=\"true\"><item><mat>M1</mat></item>"
				+ "<item><mat>M2</mat></item></Lines><row>"));
		assertEquals("corr-1", converter.getMessageId());
	}

	@Test
	public void cronosToXmlWritesNonAsciiTextAsUtf8() throws Exception {
		// A non-ASCII value replaces M1, so the test checks that it survives both conversions as
		// UTF-8.
		String row = text(run(ORDER.replace("M1", "\u041c\u0443\u043a\u0430"), "module.1", "PIXmlToCronosBean",
				"module.1.tableName", "CRONOS_IN"));
		String back = new String(new CronosToXmlConverter().ConvertXML(row.getBytes("UTF-8")), "UTF-8");
		assertTrue(back, back.contains("<mat>\u041c\u0443\u043a\u0430</mat>"));
	}

	@Test
	public void piXmlToCronosTakesIdFromDynamicPropertyOrMessage() throws Exception {
		// The messageId parameter "MessageProperty urn:p, OrderKey" reads the dynamic property
		// with that namespace and name; without the parameter, the message's own id is used.
		assertTrue(text(run(ORDER, "message.property.urn:p|OrderKey", "K9", "module.1", "PIXmlToCronosBean",
				"module.1.tableName", "T", "module.1.messageId", "MessageProperty urn:p, OrderKey"))
				.contains("<id_message>K9</id_message>"));
		ModuleData data = run(ORDER, "module.1", "PIXmlToCronosBean", "module.1.tableName", "T");
		assertTrue(text(data).contains("<id_message>" + message(data).getMessageId() + "</id_message>"));
	}

	@Test
	public void cronosToPIXmlConvertsRowAndSetsInterfaceOfObjectType() throws Exception {
		XIMessage message = message(run(cronosRow("corr-1", "0"), "module.1", "CronosToPIXmlBean",
				"module.1.Order_Head", "MI_Order urn:orders"));
		assertEquals("MI_Order", message.getAction().getName());
		assertEquals("urn:orders", message.getAction().getType());
		assertTrue(message.getDocument().getText().replaceAll("\\s", "").contains("<Order_Head><Doc_No>42</Doc_No>"));
	}

	@Test
	public void cronosToPIXmlCarriesOverNewMessageIdOnly() throws Exception {
		// The correlation id is 32 hex digits, so it is expected as the new message id in UUID
		// form, with the incoming id becoming the reference id.
		String row = cronosRow("0123456789abcdef0123456789abcdef", "0");
		XIMessage message = message(run(row, "message.id", "11111111-2222-3333-4444-555555555555",
				"module.1", "CronosToPIXmlBean", "module.1.Order_Head", "MI_Order urn:orders", "module.1.setMessageId", "yes"));
		assertEquals("01234567-89ab-cdef-0123-456789abcdef", message.getMessageId());
		assertEquals("11111111-2222-3333-4444-555555555555", message.getRefToMessageId());

		// A second run with the same Cronos id is expected to log that the id exists and to keep
		// the incoming id, with no reference id.
		message = message(run(row, "message.id", "22222222-2222-3333-4444-555555555555",
				"module.1", "CronosToPIXmlBean", "module.1.Order_Head", "MI_Order urn:orders", "module.1.setMessageId", "yes"));
		assertTrue(logged("ERROR Message with Id=0123456789abcdef0123456789abcdef already exists"));
		assertEquals("22222222-2222-3333-4444-555555555555", message.getMessageId());
		assertNull(message.getRefToMessageId());
	}

	@Test
	public void cronosToPIXmlWrapsAnswerInResponseRoot() throws Exception {
		// fired_answer 1 is expected to wrap the payload in the responseMessageType root, with the
		// interface taken from the parameter named after that type.
		XIMessage message = message(run(cronosRow("corr-1", "1"), "module.1", "CronosToPIXmlBean",
				"module.1.responseMessageType", "MT_Resp", "module.1.MT_Resp", "MI_Resp urn:r"));
		assertEquals("MI_Resp", message.getAction().getName());
		assertTrue(message.getDocument().getText().replaceAll("\\s", "").contains("<MT_Resp><Order_Head>"));
	}

	@Test
	public void cronosToPIXmlRefusesObjectTypeWithoutParameter() throws Exception {
		String row = cronosRow("corr-1", "0");
		// With no module.1.Order_Head parameter the object type has no interface, and the run is
		// expected to fail with ModuleException.
		assertThrows(ModuleException.class, () -> run(row, "module.1", "CronosToPIXmlBean"));
	}
}
