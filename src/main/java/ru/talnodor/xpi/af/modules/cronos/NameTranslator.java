/*
 * Maps a source name to the tag name used in generated XML.
 */
package ru.talnodor.xpi.af.modules.cronos;

public interface NameTranslator {
	public String translate(String name);
}
