/*
 * Translates a name by replacing every match of the regular expression with a fixed replacement
 * string, using String.replaceAll.
 */
package ru.talnodor.xpi.af.modules.cronos;

public class ReplaceAllNameTranslator implements NameTranslator {
	
	String regex;
	String replacement;
	
	public ReplaceAllNameTranslator(String regex, String replacement) {
		this.regex = regex;
		this.replacement = replacement;
		
	}
	
	@Override	
	public String translate(String name) {
		return name.replaceAll(regex, replacement);
	}


}
