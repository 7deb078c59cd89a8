/*
 * Runs SplitLargeXmlBean and compares each message it sent, as recorded in Host.sent, with the
 * expected chunk text. Each chunk repeats the document up to the split elements' parent and holds
 * at most chunkItemsLimit of them. It also gains chunk_no and interim_chunk elements before the
 * root closes.
 */
package ru.talnodor.xpi.af.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sap.aii.af.lib.mp.module.ModuleData;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

import standin.Host;

/** Splitting a large payload into chunk messages. */
public class SplitLargeXmlBeanTest extends ChainRunner {

	static String chunk(int index) {
		// Removes the message_id elements, so the comparison does not depend on generated ids.
		return Host.sent.get(index).getDocument().getText().replaceAll("<message_id>[^<]*</message_id>", "");
	}

	@Test
	public void fiveOrdersInChunksOfTwoSendLastOrderAsOriginalMessage() throws Exception {
		ModuleData data = run("<Orders><Head>H</Head><List><Order>1</Order><Order>2</Order><Order>3</Order>"
				+ "<Order>4</Order><Order>5</Order></List></Orders>", "module.1", "SplitLargeXmlBean",
				"module.1.splitXMLPath", "/Orders/List/Order", "module.1.chunkItemsLimit", "2");
		// Five orders at two per chunk give chunks 1-2, 3-4 and 5, and only the last chunk carries
		// flag 1. The principal data is expected to be emptied, the last chunk to be the same
		// object as the first stored message, and no connection to be left open.
		assertNull(data.getPrincipalData());
		assertEquals(3, Host.sent.size());
		String head = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Orders><Head>H</Head><List>";
		assertEquals(head + "<Order>1</Order><Order>2</Order></List><chunk_no>1</chunk_no><interim_chunk>0</interim_chunk></Orders>", chunk(0));
		assertEquals(head + "<Order>3</Order><Order>4</Order></List><chunk_no>2</chunk_no><interim_chunk>0</interim_chunk></Orders>", chunk(1));
		assertEquals(head + "<Order>5</Order></List><chunk_no>3</chunk_no><interim_chunk>1</interim_chunk></Orders>", chunk(2));
		assertSame(Host.messageStore.get(0), Host.sent.get(2));
		assertEquals(0, Host.openConnections);
	}

	@Test
	public void payloadInItsDeclaredEncodingIsWrittenInConfiguredOne() throws Exception {
		String orders = "<Orders><Order>Caf\u00e9</Order><Order>2</Order></Orders>";
		String[] channel = { "module.1", "SplitLargeXmlBean", "module.1.splitXMLPath", "/Orders/Order",
				"module.1.chunkItemsLimit", "1", "module.1.writeOriginalMessageId", "no" };
		String chunk = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Orders><Order>Caf\u00e9</Order><chunk_no>1</chunk_no>"
				+ "<interim_chunk>0</interim_chunk></Orders>";
		// Host.sent keeps growing across runs in one test: the first run fills indexes 0 and 1, so
		// the second run's first chunk is at index 2. The declared ISO-8859-1 input and the
		// undeclared UTF-8 input are both expected to give the same UTF-8 chunk, with é intact.
		run(("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>" + orders).getBytes(StandardCharsets.ISO_8859_1), channel);
		assertEquals(chunk, chunk(0));
		run(orders.getBytes(StandardCharsets.UTF_8), channel);
		assertEquals(chunk, chunk(2));
	}

	@Test
	public void singleChunkFlagFallsBackToDefaultPair() throws Exception {
		// A single flag value X is not used, and the flags fall back to 0 for interim chunks and 1
		// for the last chunk.
		run("<Orders><Order>1</Order><Order>2</Order></Orders>", "module.1", "SplitLargeXmlBean", "module.1.splitXMLPath",
				"/Orders/Order", "module.1.chunkItemsLimit", "1", "module.1.chunkFlags", "X", "module.1.writeOriginalMessageId", "no");
		assertTrue(chunk(0).endsWith("<interim_chunk>0</interim_chunk></Orders>"));
		assertTrue(chunk(1).endsWith("<interim_chunk>1</interim_chunk></Orders>"));
	}

	@Test
	public void escapedPayloadSplitsWithConfiguredChunkFlags() throws Exception {
		// With unescape=yes the escaped payload is decoded before splitting. The flags N,Y then
		// put N on the interim chunk and Y on the last.
		run("&lt;Orders&gt;&lt;Order&gt;1&lt;/Order&gt;&lt;Order&gt;2&lt;/Order&gt;&lt;/Orders&gt;",
				"module.1", "SplitLargeXmlBean", "module.1.splitXMLPath", "/Orders/Order", "module.1.chunkItemsLimit", "1",
				"module.1.unescape", "yes", "module.1.chunkFlags", "N,Y", "module.1.writeOriginalMessageId", "no");
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Orders><Order>1</Order><chunk_no>1</chunk_no><interim_chunk>N</interim_chunk></Orders>", chunk(0));
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Orders><Order>2</Order><chunk_no>2</chunk_no><interim_chunk>Y</interim_chunk></Orders>", chunk(1));
	}
}
