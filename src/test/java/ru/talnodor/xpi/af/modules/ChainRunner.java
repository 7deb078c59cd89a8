/*
 * Base for the module tests. Each test turns key and value pairs into a channel Properties and
 * runs it through ModuleProcessor.run, which returns the resulting ModuleData. Helpers then read
 * the principal message, its text and the audit log, and Host is reset before every test.
 */
package ru.talnodor.xpi.af.modules;

import com.sap.aii.adapter.xi.ms.XIMessage;
import com.sap.aii.af.lib.mp.module.ModuleData;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.junit.Before;

import standin.Host;
import standin.ModuleProcessor;

/** Runs a channel's chain through the stand-in engine's runner, as the engine does. */
public abstract class ChainRunner {

	@Before
	public void resetHost() {
		Host.reset();
	}

	/** keysAndValues: channel-file keys and values in pairs; "channel" is CC_Test unless given. */
	static ModuleData run(String payload, String... keysAndValues) throws Exception {
		return run(payload.getBytes(StandardCharsets.UTF_8), keysAndValues);
	}

	static ModuleData run(byte[] payload, String... keysAndValues) throws Exception {
		Properties channel = new Properties();
		channel.setProperty("channel", "CC_Test");
		// Keys and values alternate, so an odd count throws ArrayIndexOutOfBoundsException; a
		// later pair with the same key, channel included, overwrites the earlier value.
		for (int i = 0; i < keysAndValues.length; i += 2)
			channel.setProperty(keysAndValues[i], keysAndValues[i + 1]);
		return ModuleProcessor.run(channel, payload, new File("target"));
	}

	static XIMessage message(ModuleData data) {
		return (XIMessage) data.getPrincipalData();
	}

	static String text(ModuleData data) {
		return message(data).getDocument().getText();
	}

	/**
	 * Matches by substring against every entry, so a test can check just the status and the start
	 * of a message.
	 */
	static boolean logged(String entry) {
		for (String logEntry : Host.auditLog)
			if (logEntry.contains(entry))
				return true;
		return false;
	}
}
