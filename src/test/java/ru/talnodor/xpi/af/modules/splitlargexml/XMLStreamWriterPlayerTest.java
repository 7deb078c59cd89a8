/*
 * Checks that XMLStreamWriterLogDecorator records writer calls in a CommandArray and that
 * XMLStreamWriterPlayer replays them to identical output. Also checks that XMLUnescapeFilter
 * decodes references, including across short reads and at shifting offsets. Both classes' main
 * methods are run as well, with their printed output captured.
 */
package ru.talnodor.xpi.af.modules.splitlargexml;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.FilterReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.junit.Test;

/** Recording writer calls and replaying them, and the unescaping reader. */
public class XMLStreamWriterPlayerTest {

	/**
	 * Swaps System.out for a UTF-8 buffer and restores it in finally, so a failing main cannot
	 * leave output redirected. The cast to Object passes the empty array as the single argument
	 * instead of spreading it as varargs.
	 */
	static String runMain(Class<?> main) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			main.getMethod("main", String[].class).invoke(null, (Object) new String[0]);
		} finally {
			System.setOut(out);
		}
		return printed.toString("UTF-8");
	}

	@Test
	public void mainPrintsRecordedAndReplayedDocumentAlike() throws Exception {
		String[] lines = runMain(XMLStreamWriterPlayer.class).split("\\R");
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><HELLO>Hello</HELLO>", lines[0]);
		assertEquals(lines[0], lines[1]);
	}

	@Test
	public void replaysThreeArgumentElementCallsWithNamesInTheirSlots() throws Exception {
		StringWriter recorded = new StringWriter();
		CommandArray<XMLStreamWriterMethods> log = new CommandArray<XMLStreamWriterMethods>();
		XMLStreamWriter writer = new XMLStreamWriterLogDecorator(XMLOutputFactory.newInstance().createXMLStreamWriter(recorded), log);
		// The three-argument calls take prefix, local name and namespace URI. Replay must keep
		// each in its own slot for the ns0 output to match the recorded one.
		writer.writeStartElement("ns0", "Order", "urn:x");
		writer.writeNamespace("ns0", "urn:x");
		writer.writeEmptyElement("ns0", "Line", "urn:x");
		writer.writeEndElement();
		writer.flush();

		StringWriter replayed = new StringWriter();
		XMLStreamWriter target = XMLOutputFactory.newInstance().createXMLStreamWriter(replayed);
		new XMLStreamWriterPlayer(target, log).play();
		target.flush();
		assertEquals("<ns0:Order xmlns:ns0=\"urn:x\"><ns0:Line/></ns0:Order>", replayed.toString());
		assertEquals(recorded.toString(), replayed.toString());
	}

	@Test
	public void unescapeDecodesEntitiesAndMainChecksItself() throws Exception {
		// Expects &quot; to stay as written while the other references, including the hex &#x41;,
		// are decoded.
		assertEquals("<a>&'&quot;A</a>", XMLUnescapeFilter.unescape("&lt;a&gt;&amp;'&quot;&#x41;&lt;/a&gt;"));
		assertEquals("Done tests", runMain(XMLUnescapeFilter.class).trim());
	}

	@Test
	public void unescapeReadsOnAfterShortReads() throws Exception {
		StringBuilder escaped = new StringBuilder();
		for (int i = 0; i < 3000; i++)
			escaped.append("&lt;a&gt;");
		// The wrapped reader returns at most 3 chars per call, so every 4-char &lt; or &gt; is
		// split across reads.
		Reader trickle = new FilterReader(new StringReader(escaped.toString())) {
			@Override
			public int read(char[] cbuf, int off, int len) throws IOException {
				return super.read(cbuf, off, Math.min(len, 3));
			}
		};
		Reader filter = new XMLUnescapeFilter(trickle);
		StringBuilder result = new StringBuilder();
		for (int c = filter.read(); c != -1; c = filter.read())
			result.append((char) c);
		assertEquals(escaped.toString().replace("&lt;", "<").replace("&gt;", ">"), result.toString());
	}

	@Test
	public void unescapeDecodesLongAndSupplementaryReferencesAtAnyOffset() throws Exception {
		// Padding of 3980 to 4009 spaces moves the references through 30 consecutive start
		// offsets. &#128512; lies above U+FFFF and must become a surrogate pair, and &#x0041;
		// carries a leading zero.
		for (int i = 3980; i < 4010; i++) {
			String padding = String.format("%" + i + "s", "");
			assertEquals(padding + "\ud83d\ude00A", XMLUnescapeFilter.unescape(padding + "&#128512;&#x0041;"));
		}
	}
}
