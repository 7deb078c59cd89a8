/*
 * Runs one-module chains that rewrite the payload or SOAP header, and checks the result text,
 * header items and audit entries. The chains cover header templates, password insertion,
 * FormatConversionBean with a named converter, mapping lookup by name or GUID, and XSLT given as
 * text, as a resource or chosen by message class. They also cover the cache of compiled
 * stylesheets, keyed per channel and module.
 */
package ru.talnodor.xpi.af.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sap.aii.af.lib.mp.module.ModuleException;
import com.sap.aii.af.sdk.xi.mo.DefaultItem;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;

import standin.Host;

/** Modules that change a message's payload or SOAP header. */
public class PayloadModulesTest extends ChainRunner {

	static final String ORDER = "<Order><Id>42</Id></Order>";
	/**
	 * A Cronos row whose escaped bo_xml holds one head field named "Doc No" with value 42; the
	 * conversion is expected to give <Doc_No>42</Doc_No>.
	 */
	static final String CRONOS_ROW = "<CRONOS><row><object_type>Order</object_type><err_code>0</err_code>"
			+ "<fired_answer>0</fired_answer><id_message>m1</id_message><bo_xml>&lt;root&gt;&lt;object&gt;"
			+ "&lt;name&gt;Order&lt;/name&gt;&lt;head&gt;&lt;field&gt;&lt;name&gt;Doc No&lt;/name&gt;"
			+ "&lt;value&gt;42&lt;/value&gt;&lt;/field&gt;&lt;/head&gt;&lt;/object&gt;&lt;/root&gt;</bo_xml></row></CRONOS>";

	/**
	 * Builds a stylesheet that wraps /Order/Id's value in the given root without an XML
	 * declaration, so results compare as plain strings; e.g. stylesheet("T") on ORDER gives
	 * <T>42</T>.
	 */
	static String stylesheet(String result) {
		return "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
				+ "<xsl:output omit-xml-declaration=\"yes\"/><xsl:template match=\"/\"><" + result
				+ "><xsl:value-of select=\"/Order/Id\"/></" + result + "></xsl:template></xsl:stylesheet>";
	}

	@Test
	public void changeSOAPHeaderAddsTemplateFilledFromXpathAsHeaderItem() throws Exception {
		// $ref$ is filled from the XPath in the parameter named ref, and ns0 is bound to
		// headerNamespace; the expected result is one header item OrderRef in urn:hdr.
		List<DefaultItem> items = message(run(ORDER, "module.1", "ChangeSOAPHeaderBean",
				"module.1.headerNode", "<ns0:OrderRef>$ref$</ns0:OrderRef>", "module.1.headerNamespace", "urn:hdr",
				"module.1.ref", "/Order/Id")).getXMBMessage().getHeaderItems();
		assertEquals(1, items.size());
		assertEquals("urn:hdr", items.get(0).getNamespaceURI());
		assertEquals("OrderRef", items.get(0).getLocalName());
		assertTrue(items.get(0).toString().endsWith("<ns0:OrderRef xmlns:ns0=\"urn:hdr\">42</ns0:OrderRef>"));
	}

	@Test
	public void changeSOAPHeaderRefusesTemplateWithoutPlaceholder() {
		// A template with no placeholder is refused, and the error text is checked.
		ModuleException e = assertThrows(ModuleException.class, () -> run(ORDER, "module.1", "ChangeSOAPHeaderBean",
				"module.1.headerNode", "<ns0:OrderRef>42</ns0:OrderRef>", "module.1.headerNamespace", "urn:hdr"));
		assertTrue(e.getMessage().contains("doesn't have pattern"));
	}

	@Test
	public void setPasswordAddsElementUnderPrefixedXpath() throws Exception {
		// The xpath uses the payload's own ns0 prefix, and PAS with 12345 is expected inside
		// Person with the prefix declaration kept.
		String result = text(run("<ns0:MT_amount xmlns:ns0=\"urn:x\"><Person/></ns0:MT_amount>",
				"module.1", "SetPasswordBean", "module.1.xpath", "/ns0:MT_amount/Person", "module.1.name", "PAS",
				"module.1.pwd", "12345"));
		assertTrue(result, result.endsWith("<ns0:MT_amount xmlns:ns0=\"urn:x\"><Person><PAS>12345</PAS></Person></ns0:MT_amount>"));
	}

	@Test
	public void formatConversionConvertsWithNamedConverterAndLeavesUnparsablePayload() throws Exception {
		String[] channel = { "module.1", "FormatConversionBean",
				"module.1.converterClass", "ru.talnodor.xpi.af.modules.cronos.CronosToXmlModuleConverter" };
		// The converter named by converterClass turns the row into XML, and the row's fields are
		// expected after the object's fields.
		String result = text(run(CRONOS_ROW, channel)).replaceAll("\\s", "");
		assertTrue(result, result.contains("<Order><Doc_No>42</Doc_No><row><object_type>Order</object_type>"));
		// A payload the converter cannot parse is expected to stay unchanged, with an error logged
		// instead of a failed run.
		assertEquals(ORDER, text(run(ORDER, channel)));
		assertTrue(logged("ERROR Payload not converted: "));
	}

	@Test
	public void formatConversionRefusesMissingOrUnknownConverter() {
		// A missing converterClass and a class that is not a converter both fail the run; the
		// second error names the class.
		assertThrows(ModuleException.class, () -> run(CRONOS_ROW, "module.1", "FormatConversionBean"));
		ModuleException e = assertThrows(ModuleException.class, () -> run(CRONOS_ROW, "module.1",
				"FormatConversionBean", "module.1.converterClass", "java.lang.String"));
		assertTrue(e.getMessage().contains("java.lang.String"));
	}

	@Test
	public void mappingRunsMappingFoundByNameOrGuid() throws Exception {
		File xsl = File.createTempFile("mapping", ".xsl");
		Files.write(xsl.toPath(), stylesheet("Mapped").getBytes());
		// The mappingStep.N keys register a name, a namespace and GUIDs. The bean is expected to
		// pick MM_Order in urn:m, log G1 and S1 as found, and run the stylesheet registered under
		// mapping.G1.
		assertEquals("<Mapped>42</Mapped>", text(run(ORDER, "mappingStep.1", "MM_Other|urn:m|G0,S0,x",
				"mappingStep.2", "MM_Order|urn:m|G1,S1,x", "mapping.G1", xsl.getPath(),
				"module.1", "MappingModuleBean", "module.1.mappingName", "MM_Order", "module.1.mappingNamespace", "urn:m")));
		assertTrue(logged("mappingGUID=G1 swcvGUID=S1 found"));
		// When the GUIDs are given directly, the stylesheet under mapping.G2 runs without a name
		// lookup.
		assertEquals("<Mapped>42</Mapped>", text(run(ORDER, "mapping.G2", xsl.getPath(), "module.1", "MappingModuleBean",
				"module.1.mappingGUID", "G2", "module.1.swcvGUID", "S2")));
	}

	@Test
	public void mappingNotConfiguredOrNotFoundLeavesPayload() throws Exception {
		// Without mappingNamespace a warning is expected, and with an unknown name an error; in
		// both cases the payload is expected unchanged.
		assertEquals(ORDER, text(run(ORDER, "module.1", "MappingModuleBean", "module.1.mappingName", "MM_Order")));
		assertTrue(logged("WARNING Mapping not configured"));
		assertEquals(ORDER, text(run(ORDER, "module.1", "MappingModuleBean", "module.1.mappingName", "MM_None",
				"module.1.mappingNamespace", "urn:m")));
		assertTrue(logged("ERROR Mapping not found!"));
	}

	@Test
	public void xsltTransformsWithStylesheetTextOrClasspathResource() throws Exception {
		assertEquals("<T>42</T>", text(run(ORDER, "module.1", "XSLTransformationBean", "module.1.xslt", stylesheet("T"))));
		// resource-xslt names a stylesheet found as a resource; OrderId is expected to give
		// <OrderId>42</OrderId>.
		assertEquals("<OrderId>42</OrderId>", text(run(ORDER, "module.1", "XSLTransformationBean",
				"module.1.resource-xslt", "OrderId")));
	}

	@Test
	public void xsltKeepsResultBytesInTheEncodingTheyDeclare() throws Exception {
		// The stylesheet declares ISO-8859-1 output and adds a non-ASCII character; parsing the
		// result bytes by their own declaration must give the text back, so the bytes must keep
		// that encoding.
		String xslt = stylesheet("T").replace("<xsl:output omit-xml-declaration=\"yes\"/>",
				"<xsl:output encoding=\"ISO-8859-1\"/>").replace("<T>", "<T>Caf\u00e9 ");
		byte[] result = message(run(ORDER, "module.1", "XSLTransformationBean", "module.1.xslt", xslt)).getDocument().getContent();
		assertEquals("Caf\u00e9 42", DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(result)).getDocumentElement().getTextContent());
	}

	@Test
	public void xsltParameterOfMessageClassPicksStylesheetOrSkips() throws Exception {
		assertEquals("<R>42</R>", text(run(ORDER, "module.1", "XSLTransformationBean", "module.1.xslt", stylesheet("T"),
				"module.1.xslt-param.APPLICATION_MESSAGE", "forRequests", "module.1.forRequests", stylesheet("R"))));
		assertEquals(ORDER, text(run(ORDER, "module.1", "XSLTransformationBean", "module.1.xslt", stylesheet("T"),
				"module.1.xslt-param.APPLICATION_MESSAGE", "<none>")));
	}

	@Test
	public void xsltCacheReusesTemplateAndDropsItWhenStylesheetChanges() throws Exception {
		// Its own channel id keeps this cache entry apart from other tests' entries; the second
		// run is expected to reuse the template, logged as Cnt=2.
		String[] channel = { "channel", "CC_Cache", "module.1", "XSLTransformationBean", "module.1.xslt", stylesheet("T") };
		run(ORDER, channel);
		assertEquals("<T>42</T>", text(run(ORDER, channel)));
		assertTrue(logged("channelId=CC_Cache, moduleKey=1, paramName=null] Cnt=2"));

		// A changed stylesheet text is expected to drop the cached entry, restarting the count at
		// 1; the log is cleared first so the earlier Cnt=2 entry cannot match.
		channel[5] = stylesheet("U");
		Host.auditLog.clear();
		assertEquals("<U>42</U>", text(run(ORDER, channel)));
		assertTrue(logged("channelId=CC_Cache, moduleKey=1, paramName=null] Cnt=1"));
	}
}
