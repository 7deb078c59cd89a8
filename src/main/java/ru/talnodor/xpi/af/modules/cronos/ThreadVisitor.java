/*
 * Called for each thread during a traversal. Returning false stops the traversal.
 */
package ru.talnodor.xpi.af.modules.cronos;

public interface ThreadVisitor {
	
	public boolean visit(Thread thread);
	
}
