/*
 * Receives informational and error text messages. The converter accepts one through setLogger.
 */
package ru.talnodor.xpi.af.modules.cronos;

public interface SimpleLogger {
	void logInfo(String str);
	void logError(String str);
}
