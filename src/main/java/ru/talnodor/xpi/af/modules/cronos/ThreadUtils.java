/*
 * A stateless EJB that walks the threads reachable from the topmost thread group to list them,
 * find one by name prefix, or interrupt and stop one. visitAll climbs to the root group, and visit
 * descends through it recursively, handing each thread to a ThreadVisitor until the visitor
 * returns false. FindThreadVisitor halts at its first match, while EnumThreadVisitor never halts
 * and collects "(id)name; " entries.
 */
package ru.talnodor.xpi.af.modules.cronos;

import javax.ejb.Stateless;

@Stateless
public class ThreadUtils implements ThreadUtilsLocal {

	private static class FindThreadVisitor implements ThreadVisitor {
		String searchingThreadName;
		Thread foundThread = null;

		public FindThreadVisitor(String searchingThreadName) {
			this.searchingThreadName = searchingThreadName;
		}

		@Override
		public boolean visit(Thread thread) {
			// Matching is by prefix, so "Worker" also matches "Worker-12". The first match in
			// traversal order wins.
			if (thread.getName().startsWith(searchingThreadName)) {
				foundThread = thread;
				return false;
			}
			return true;
		}
	}

	private static class EnumThreadVisitor implements ThreadVisitor {

		StringBuilder sb = new StringBuilder();

		@Override
		public boolean visit(Thread thread) {
			sb.append("(").append(thread.getId()).append(")")
					.append(thread.getName()).append("; ");
			return true;
		}
	}

	@Override
	public String findThread(String threadName) {
		// An empty name is refused because every thread name starts with the empty string, so it
		// would match the first thread visited.
		if (threadName == null || threadName.length() == 0) {
			return "Thread Name cannot be empty";
		} else {
			FindThreadVisitor visitor = new FindThreadVisitor(threadName);
			ThreadUtils.visitAll(visitor);
			if (visitor.foundThread != null) {
				// Thread.toString adds the name, priority and group after the id.
				return "(" + visitor.foundThread.getId() + ")" + visitor.foundThread;
			} else {
				return "not found";
			}
		}
	}

	@Override
	public String killThread(String threadName) {
		if (threadName == null || threadName.length() == 0) {
			return "Thread Name cannot be empty";
		} else {
			FindThreadVisitor visitor = new FindThreadVisitor(threadName);
			ThreadUtils.visitAll(visitor);
			if (visitor.foundThread != null) {
				String threadInfo = "(" + visitor.foundThread.getId() + ")" + visitor.foundThread;
				// The thread is interrupted first and then halted with the deprecated Thread.stop.
				visitor.foundThread.interrupt();
				visitor.foundThread.stop();
				return "Stopping thread: " + threadInfo;
			} else {
				return "not found";
			}
		}
	}

	@Override
	public String getInfo(String msg) {
		EnumThreadVisitor visitor = new EnumThreadVisitor();
		ThreadUtils.visitAll(visitor);
		return visitor.sb.toString();
	}

	public static void visitAll(ThreadVisitor visitor) {
		// Get the thread root thread group
		ThreadGroup root = Thread.currentThread().getThreadGroup().getParent();
		while (root.getParent() != null) {
			root = root.getParent();
		}

		visit(root, 0, visitor);
	}

	// This method recursively visits all thread groups under `group'.
	public static boolean visit(ThreadGroup group, int level,
			ThreadVisitor visitor) {
		// Get threads in `group'
		int numThreads = group.activeCount();
		// activeCount is only an estimate, so the array is doubled to leave room for threads
		// started meanwhile. The loop uses the count that enumerate actually returns.
		Thread[] threads = new Thread[numThreads * 2];
		// Passing false limits enumerate to this group's own threads, because subgroups are
		// reached through the recursion below.
		numThreads = group.enumerate(threads, false);

		// Enumerate each thread in `group'
		for (int i = 0; i < numThreads; i++) {
			if (!visitor.visit(threads[i])) {
				return false;
			}
		}

		// Get thread subgroups of `group'
		int numGroups = group.activeGroupCount();
		ThreadGroup[] groups = new ThreadGroup[numGroups * 2];
		numGroups = group.enumerate(groups, false);

		// Recursively visit each subgroup
		for (int i = 0; i < numGroups; i++) {
			// A false result from any subgroup ends the whole traversal, not just that branch.
			if (!visit(groups[i], level + 1, visitor)) {
				return false;
			}
		}
		
		return true;
	}

}
