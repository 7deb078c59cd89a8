/*
 * Each test runs one routing bean through run, inherited from ChainRunner, with a flat list of
 * key-value pairs. The message.* keys set up the incoming message, module.1 names the bean, and
 * module.1.* keys give its parameters. The test then checks the resulting message, the
 * supplemental data or the logged lines. Tests that set SAPSYSTEMNAME clear it in finally, so
 * later tests don't see it. The FileNameSequenceBean tests count in temp files, and the last one
 * counts from two threads with a bean each.
 */
package ru.talnodor.xpi.af.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sap.aii.adapter.xi.ms.XIMessage;
import com.sap.aii.af.lib.mp.module.ModuleContext;
import com.sap.aii.af.lib.mp.module.ModuleData;
import com.sap.aii.af.lib.mp.module.ModuleException;
import com.sap.aii.af.sdk.xi.util.GUIDFactory;
import com.sap.engine.interfaces.messaging.api.DeliverySemantics;
import com.sap.engine.interfaces.messaging.api.MessageClass;
import com.sap.engine.interfaces.messaging.api.MessageKey;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/** Modules that change a message's routing: interface, class, id, correlation, queue, file name. */
public class RoutingModulesTest extends ChainRunner {

	/**
	 * Ref holds 32 hex digits, which the correlation test reads as an id. Customer C7 is no id, so
	 * it serves both as a queue name and as the bad-id case.
	 */
	static final String ORDER = "<Order><Ref>0123456789abcdef0123456789ABCDEF</Ref><Customer>C7</Customer></Order>";

	@Test
	public void changeInterfaceTakesInterfaceAndQueueFromParameterNamedBySupplementalValue() throws Exception {
		// The -keyName parameter picks the supplemental entry orderType, whose value EXPRESS
		// selects the parameter named EXPRESS. That parameter's space-separated value gives the
		// name, the namespace and the queue, and setting a queue is expected to switch delivery to
		// ExactlyOnceInOrder.
		XIMessage message = message(run(ORDER, "supplemental.ValueBean.orderType", "EXPRESS",
				"module.1", "ChangeInterfaceBean", "module.1.-keyName", "orderType",
				"module.1.EXPRESS", "MI_Express urn:orders Q_EXPRESS"));
		assertEquals("MI_Express", message.getAction().getName());
		assertEquals("urn:orders", message.getAction().getType());
		assertEquals("Q_EXPRESS", message.getQueueId());
		assertEquals(DeliverySemantics.ExactlyOnceInOrder, message.getDeliverySemantics());
	}

	@Test
	public void changeInterfaceSwitchedOffWarnsAndLeavesMessage() throws Exception {
		XIMessage message = message(run(ORDER, "message.interface", "MI_Order", "supplemental.ValueBean.orderType", "EXPRESS",
				"module.1", "ChangeInterfaceBean", "module.1.active", "false", "module.1.-keyName", "orderType",
				"module.1.EXPRESS", "MI_Express urn:orders Q_EXPRESS"));
		// With active=false the module is expected to only warn, so the interface and the default
		// ExactlyOnce delivery stay as they were.
		assertTrue(logged("WARNING Exiting: Module disabled"));
		assertEquals("MI_Order", message.getAction().getName());
		assertEquals(DeliverySemantics.ExactlyOnce, message.getDeliverySemantics());
	}

	@Test
	public void changeMessageClassChangesToNamedClassAndKeepsClassOnUnknownName() throws Exception {
		// The parameter is named by the message's current class, so APPLICATION_MESSAGE maps to
		// APPLICATION_ERROR here.
		assertEquals(MessageClass.APPLICATION_ERROR, message(run(ORDER, "module.1", "ChangeMessageClassBean",
				"module.1.APPLICATION_MESSAGE", "APPLICATION_ERROR")).getMessageClass());
		assertTrue(logged("changed from 'APPLICATION_MESSAGE' to 'APPLICATION_ERROR'"));

		// An unknown target name is logged, and the class stays unchanged instead of the run
		// failing.
		assertEquals(MessageClass.APPLICATION_MESSAGE, message(run(ORDER, "module.1", "ChangeMessageClassBean",
				"module.1.APPLICATION_MESSAGE", "NO_SUCH_CLASS")).getMessageClass());
		assertTrue(logged("Incorrect name for MessageClass 'NO_SUCH_CLASS'"));
	}

	@Test
	public void changeMessageIdCopiesMessageUnderNewGuidOnEnabledSystem() throws Exception {
		// Copying is switched on per system: the system name DEV from this property and the
		// parameter DEV.active=true must both be present.
		System.setProperty("SAPSYSTEMNAME", "DEV");
		try {
			File attachment = File.createTempFile("att", ".txt");
			Files.write(attachment.toPath(), "A1".getBytes());
			ModuleData data = run(ORDER, "message.id", "11111111-2222-3333-4444-555555555555",
					"message.property.urn:x|P", "1", "attachment.1", attachment.getPath(),
					"module.1", "ChangeMessageIdBean", "module.1.DEV.active", "true");
			XIMessage copy = message(data);
			// The expected copy has a fresh id and refers back to the old one. It keeps the
			// message properties, attachments and payload. The original key, with direction
			// OUTBOUND, is left under cloneBean.originalKey.
			assertNotEquals("11111111-2222-3333-4444-555555555555", copy.getMessageId());
			assertEquals("11111111-2222-3333-4444-555555555555", copy.getRefToMessageId());
			assertEquals("1", copy.getMessageProperty("urn:x", "P"));
			assertEquals("A1", new String(copy.getAttachmentIterator().next().getContent()));
			assertEquals(ORDER, text(data));
			assertEquals("11111111-2222-3333-4444-555555555555(OUTBOUND)",
					((MessageKey) data.getSupplementalData("cloneBean.originalKey")).toString());
		} finally {
			System.clearProperty("SAPSYSTEMNAME");
		}
	}

	@Test
	public void changeMessageIdWithoutSystemSwitchOnlyRemovesRoutingHash() throws Exception {
		// This test sets the same system name but no DEV.active parameter. The id is therefore
		// kept, and only the InterfaceDeterminationHash routing property is removed, while urn:x|P
		// stays.
		System.setProperty("SAPSYSTEMNAME", "DEV");
		try {
			XIMessage message = message(run(ORDER, "message.id", "11111111-2222-3333-4444-555555555555",
					"message.property.http://sap.com/xi/XI/Message/30/routing|InterfaceDeterminationHash", "h",
					"message.property.urn:x|P", "1", "module.1", "ChangeMessageIdBean"));
			assertEquals("11111111-2222-3333-4444-555555555555", message.getMessageId());
			assertNull(message.getMessageProperty("http://sap.com/xi/XI/Message/30/routing", "InterfaceDeterminationHash"));
			assertEquals("1", message.getMessageProperty("urn:x", "P"));
		} finally {
			System.clearProperty("SAPSYSTEMNAME");
		}
	}

	@Test
	public void setCorrelationSetsHexIdInUuidForm() throws Exception {
		// The 32 hex digits are grouped 8-4-4-4-12 with their case kept, so
		// 0123456789abcdef0123456789ABCDEF becomes 01234567-89ab-cdef-0123-456789ABCDEF.
		assertEquals("01234567-89ab-cdef-0123-456789ABCDEF", message(run(ORDER,
				"module.1", "SetCorrelationBean", "module.1.xpath", "/Order/Ref")).getCorrelationId());
	}

	@Test
	public void setCorrelationRefusesMissingXpathAndValueThatIsNoId() throws Exception {
		// Both a missing xpath and a value that is no id, here C7, are expected to fail with
		// ModuleException and an ERROR log line.
		assertThrows(ModuleException.class, () -> run(ORDER, "module.1", "SetCorrelationBean"));
		assertTrue(logged("ERROR Mandatory parameter 'xpath'"));
		assertThrows(ModuleException.class,
				() -> run(ORDER, "module.1", "SetCorrelationBean", "module.1.xpath", "/Order/Customer"));
		assertTrue(logged("ERROR Message ID 'C7'"));
	}

	@Test
	public void setEOIOTakesQueueLiterallyOrFromXpath() throws Exception {
		XIMessage message = message(run(ORDER, "module.1", "SetEOIOBean", "module.1.queueName", "Q1"));
		assertEquals(DeliverySemantics.ExactlyOnceInOrder, message.getDeliverySemantics());
		assertEquals("Q1", message.getSequenceId());
		// The xpath: prefix makes the module read the queue name from the payload, which gives C7
		// here.
		assertEquals("C7", message(run(ORDER, "module.1", "SetEOIOBean", "module.1.queueName",
				"xpath:/Order/Customer")).getSequenceId());
	}

	@Test
	public void fileNameSequenceCountsInItsFileAndRestartsWhenInitialValueChanges() throws Exception {
		// The temp file starts empty. The first name gets 2 and the next gets 3, and the file then
		// holds 3, the last number given. Adding initialValue 100 restarts the count, so the next
		// name is order_101.xml.
		File counter = File.createTempFile("counter", ".txt");
		String[] channel = { "channel", "CC_FileName", "module.1", "FileNameSequenceBean",
				"module.1.storageFileName", counter.getPath(), "module.1.fileNamePrefix", "order_",
				"module.1.fileNameSuffix", ".xml" };
		assertEquals("order_2.xml", message(run(ORDER, channel)).getMessageProperty("http://sap.com/xi/XI/System/File", "FileName"));
		assertEquals("order_3.xml", message(run(ORDER, channel)).getMessageProperty("http://sap.com/xi/XI/System/File", "FileName"));
		assertEquals("3", new String(Files.readAllBytes(counter.toPath())));

		String[] restarted = java.util.Arrays.copyOf(channel, channel.length + 2);
		restarted[channel.length] = "module.1.initialValue";
		restarted[channel.length + 1] = "100";
		assertEquals("order_101.xml", message(run(ORDER, restarted)).getMessageProperty("http://sap.com/xi/XI/System/File", "FileName"));
	}

	@Test
	public void fileNameSequenceRefusesMissingStorageFile() {
		// Without a storageFileName parameter the module is expected to throw ModuleException.
		assertThrows(ModuleException.class, () -> run(ORDER, "module.1", "FileNameSequenceBean"));
	}

	@Test
	public void fileNameSequenceGivesEachNumberOnceAcrossPooledInstances() throws Exception {
		File counter = File.createTempFile("counter", ".txt");
		// The context is built directly here, so the parameter keys carry no module.1. prefix, and
		// module.key is passed alongside them.
		final Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("storageFileName", counter.getPath());
		parameters.put("module.key", "1");
		final Set<String> names = Collections.synchronizedSet(new HashSet<String>());
		Thread[] threads = new Thread[2];
		for (int t = 0; t < threads.length; t++) {
			threads[t] = new Thread() {
				@Override
				public void run() {
					// Each thread has its own bean but both share one counter file, so the numbers
					// must stay unique across instances.
					FileNameSequenceBean bean = new FileNameSequenceBean();
					try {
						for (int i = 0; i < 200; i++) {
							ModuleData data = new ModuleData();
							XIMessage message = new XIMessage(GUIDFactory.getInstance().createGUID(), null, null, null, null, null);
							data.setPrincipalData(message);
							bean.process(new ModuleContext("CC_Pool", parameters), data);
							names.add(message.getMessageProperty("http://sap.com/xi/XI/System/File", "FileName"));
						}
					} catch (ModuleException e) {
						// Thread.run cannot throw a checked exception, so a failure ends only this
						// thread, and its missing names then fail the size check.
						throw new RuntimeException(e);
					}
				}
			};
			threads[t].start();
		}
		for (Thread thread : threads)
			thread.join();
		// Two threads times 200 messages give 400 distinct names numbered 2 to 401, so the file
		// ends at 401.
		assertEquals(400, names.size());
		assertEquals("401", new String(Files.readAllBytes(counter.toPath())));
	}
}
