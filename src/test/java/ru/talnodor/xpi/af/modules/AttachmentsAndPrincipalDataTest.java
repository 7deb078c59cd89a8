/*
 * Runs module chains through ChainRunner and checks how attachments and the principal message are
 * saved into supplemental data and restored. Each test passes attachment.N keys with file paths
 * and module.N keys naming the beans in chain order. The assertions read the resulting message and
 * the supplemental entries Attachments.Backup and PrincipalDataBackup.
 */
package ru.talnodor.xpi.af.modules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sap.aii.adapter.xi.ms.XIMessage;
import com.sap.aii.af.lib.mp.module.ModuleData;
import com.sap.engine.interfaces.messaging.api.Payload;

import java.io.File;
import java.nio.file.Files;
import java.util.Iterator;

import org.junit.Test;

/** Backing up and restoring attachments and the principal data. */
public class AttachmentsAndPrincipalDataTest extends ChainRunner {

	/**
	 * A short order used as the payload; restored text is compared with it exactly.
	 */
	static final String ORDER = "<Order><Id>42</Id></Order>";

	/**
	 * Writes the content, in the platform charset, to a new temp file and returns its path for use
	 * as an attachment key's value.
	 */
	static String attachment(String content) throws Exception {
		File file = File.createTempFile("att", ".txt");
		Files.write(file.toPath(), content.getBytes());
		return file.getPath();
	}

	@Test
	public void restoreAttachmentsPutsBackWhatResponseDropped() throws Exception {
		// SyncAsyncResponseBean sits between save and restore; afterwards both attachments are
		// expected back in order and the backup entry removed.
		ModuleData data = run(ORDER, "attachment.1", attachment("A1"), "attachment.2", attachment("A2"),
				"module.1", "SaveAttachmentsBean", "module.2", "SyncAsyncResponseBean", "module.3", "RestoreAttachmentsBean");
		Iterator<Payload> attachments = message(data).getAttachmentIterator();
		assertEquals("A1", new String(attachments.next().getContent()));
		assertEquals("A2", new String(attachments.next().getContent()));
		assertFalse(attachments.hasNext());
		assertNull(data.getSupplementalData("Attachments.Backup"));
	}

	@Test
	public void restoreAttachmentAsNodeValueAddsFirstBackupBase64Encoded() throws Exception {
		ModuleData data = run(ORDER, "attachment.1", attachment("hello"), "attachment.2", attachment("other"),
				"module.1", "SaveAttachmentsBean", "module.2", "RestoreAttachmentAsNodeValueBean",
				"module.2.nodePath", "/Order/File");
		// Restoring as a node value keeps both backups, and only the first one's content is
		// written, Base64-encoded, into /Order/File.
		assertEquals(2, ((Payload[]) data.getSupplementalData("Attachments.Backup")).length);
		assertTrue(text(data), text(data).endsWith("<Order><Id>42</Id><File>aGVsbG8=</File></Order>"));
	}

	@Test
	public void restorePrincipalDataGivesBackUntransformedClone() throws Exception {
		String xslt = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
				+ "<xsl:template match=\"/\"><T/></xsl:template></xsl:stylesheet>";
		// The XSLT step replaces the payload with <T/>, yet restoring is expected to give ORDER
		// back, which holds only if the cloned backup is a separate copy.
		ModuleData data = run(ORDER, "module.1", "SavePrincipalDataBean", "module.1.clone", "true",
				"module.2", "XSLTransformationBean", "module.2.xslt", xslt, "module.3", "RestorePrincipalDataBean");
		assertEquals(ORDER, text(data));
		assertNull(data.getSupplementalData("PrincipalDataBackup"));
	}

	@Test
	public void savePrincipalDataStoresCopyOnlyWhenCloning() throws Exception {
		ModuleData data = run(ORDER, "module.1", "SavePrincipalDataBean", "module.1.clone", "true");
		XIMessage copy = (XIMessage) data.getSupplementalData("PrincipalDataBackup");
		assertNotSame(message(data), copy);
		assertEquals(message(data).getMessageId(), copy.getMessageId());
		// The clone keeps the message id but has its own document object holding the original
		// bytes.
		assertNotSame(message(data).getDocument(), copy.getDocument());
		assertArrayEquals(ORDER.getBytes(), copy.getDocument().getContent());

		// Without clone, the backup is the message object itself, so later payload changes show in
		// it too.
		data = run(ORDER, "module.1", "SavePrincipalDataBean");
		assertSame(message(data), data.getSupplementalData("PrincipalDataBackup"));
	}
}
