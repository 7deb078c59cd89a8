/*
 * Uses ThreadUtils, through its ThreadUtilsLocal type, to list, find and stop threads by name.
 * Uses FileUtils to round-trip bytes through a file and a file URL, and checks that reading leaves
 * no file open.
 */
package ru.talnodor.xpi.af.modules.cronos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Assume;
import org.junit.Test;

/** The thread tools and the file helpers. */
public class ThreadAndFileUtilsTest {

	ThreadUtilsLocal threads = new ThreadUtils();

	@Test
	public void listsAndFindsThreads() {
		Thread current = Thread.currentThread();
		assertTrue(threads.getInfo("").contains("(" + current.getId() + ")" + current.getName() + "; "));
		// Expects a thread named main to exist in the test JVM, and an unknown name to give the
		// text "not found".
		assertTrue(threads.findThread("main").startsWith("("));
		assertEquals("not found", threads.findThread("no-such-thread"));
	}

	@Test
	public void killsRunningThreadAndRefusesEmptyName() throws Exception {
		Thread worker = new Thread("busy-worker-for-kill") {
			@Override
			public void run() {
				while (true)
					;
			}
		};
		// The thread is a daemon, so a busy loop that survives the kill cannot keep the JVM
		// running. join waits at most 5 seconds before the liveness check.
		worker.setDaemon(true);
		worker.start();
		assertTrue(threads.killThread("busy-worker-for-kill").startsWith("Stopping thread: (" + worker.getId() + ")"));
		worker.join(5000);
		assertFalse(worker.isAlive());
		assertEquals("Thread Name cannot be empty", threads.killThread(""));
	}

	@Test
	public void savesAndLoadsBytesFromFileAndFileUrl() throws Exception {
		File file = File.createTempFile("bytes", ".bin");
		byte[] bytes = new byte[3000];
		// The cast wraps i into the byte range, so the 3000 bytes cycle through all 256 values.
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) i;
		FileUtils.saveBytesToFile(file, bytes);
		assertArrayEquals(bytes, FileUtils.loadFromFile(file.getPath()));
		assertArrayEquals(bytes, FileUtils.loadFromURL(file.toURI().toURL(), null, 0));
	}

	@Test
	public void loadingFromFileLeavesNoFileOpen() throws Exception {
		// /proc/self/fd lists this process's open descriptors where it exists, and elsewhere
		// Assume skips the test. Leaking one descriptor per load would add about 100, far beyond
		// the slack of 10.
		File descriptors = new File("/proc/self/fd");
		Assume.assumeTrue(descriptors.isDirectory());
		File file = File.createTempFile("bytes", ".bin");
		int open = descriptors.list().length;
		for (int i = 0; i < 100; i++)
			FileUtils.loadFromFile(file.getPath());
		assertTrue(descriptors.list().length < open + 10);
	}
}
