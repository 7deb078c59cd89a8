/*
 * Local EJB view of the thread listing, lookup and stop operations, each returning a readable
 * status string.
 */
package ru.talnodor.xpi.af.modules.cronos;

import javax.ejb.Local;

@Local
public interface ThreadUtilsLocal {

	public String getInfo(String msg);
	public String findThread(String msg);
	public String killThread(String msg);

}
