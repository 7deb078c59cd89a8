/*
 * Builds each request from HEADER, which holds the id plus the sender and receiver party and
 * service, and appends the module's keys. The test then checks the response the module makes from
 * that request. assertResponseTo holds the expectations both tests share, and the second test also
 * inspects what went out and was acknowledged through Host.
 */
package ru.talnodor.xpi.af.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sap.aii.adapter.xi.ms.XIMessage;
import com.sap.engine.interfaces.messaging.api.DeliverySemantics;
import com.sap.engine.interfaces.messaging.api.Message;
import com.sap.engine.interfaces.messaging.api.MessageClass;

import org.junit.Test;

import standin.Host;

/** Turning a request into its response. */
public class SyncAsyncTest extends ChainRunner {

	static final String[] HEADER = { "message.id", "11111111-2222-3333-4444-555555555555", "message.fromParty", "P1",
			"message.toParty", "P2", "message.fromService", "S1", "message.toService", "S2" };

	static String[] chain(String... modules) {
		// Copies HEADER into a longer array and appends the module keys, giving run one flat
		// key-value list.
		String[] keys = java.util.Arrays.copyOf(HEADER, HEADER.length + modules.length);
		System.arraycopy(modules, 0, keys, HEADER.length, modules.length);
		return keys;
	}

	/**
	 * A response must refer to the request id and be an APPLICATION_RESPONSE with BestEffort
	 * delivery. It must also swap parties and services, so the sender P1/S1 becomes the receiver.
	 */
	static void assertResponseTo(String requestId, XIMessage response) {
		assertEquals(requestId, response.getRefToMessageId());
		assertEquals(MessageClass.APPLICATION_RESPONSE, response.getMessageClass());
		assertEquals(DeliverySemantics.BestEffort, response.getDeliverySemantics());
		assertEquals("P2", response.getFromParty().toString());
		assertEquals("P1", response.getToParty().toString());
		assertEquals("S2", response.getFromService().toString());
		assertEquals("S1", response.getToService().toString());
	}

	@Test
	public void syncAsyncResponseMakesRequestItsOwnResponse() throws Exception {
		XIMessage response = message(run("<Order/>", chain("module.1", "SyncAsyncResponseBean")));
		assertResponseTo("11111111-2222-3333-4444-555555555555", response);
		assertEquals("11111111-2222-3333-4444-555555555555", response.getMessageId());
		assertEquals("<Order/>", response.getDocument().getText());
	}

	@Test
	public void syncAsyncImmediatlyAckSendsRequestAndAcknowledgesFakeResponse() throws Exception {
		XIMessage response = message(run("<Order/>", chain("module.1", "SyncAsyncImmediatlyAck")));
		// The request itself is sent first, keeping its id and ExactlyOnce delivery. The fake RFC
		// response is then acknowledged under its own key, and every connection is closed.
		Message request = Host.sent.get(0);
		assertEquals("11111111-2222-3333-4444-555555555555", request.getMessageId());
		assertEquals(DeliverySemantics.ExactlyOnce, request.getDeliverySemantics());
		assertResponseTo(request.getMessageId(), response);
		assertTrue(response.getDocument().getText().contains("<rfc:FAKE.Response xmlns:rfc=\"urn:sap-com:document:sap:rfc:functions\"/>"));
		assertEquals(response.getMessageKey(), Host.acks.get(0));
		assertEquals(0, Host.openConnections);
	}
}
