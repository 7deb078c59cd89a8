/*
 * Checks that ActionInfo splits name, type and optional queue id at commas, semicolons or spaces,
 * and treats a run of separators as one.
 */
package ru.talnodor.xpi.af.modules.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ActionInfoTest {

	@Test
	public void runOfSeparatorsSplitsOnce() {
		ActionInfo info = new ActionInfo("MI_Order, urn:a");
		assertEquals("MI_Order", info.getName());
		assertEquals("urn:a", info.getType());
		assertNull(info.getQueueId());
		assertEquals("Q1", new ActionInfo("MI_Order;urn:a  Q1").getQueueId());
	}
}
