package ru.talnodor.xpi.af.modules.util;

import java.security.InvalidParameterException;

public class ActionInfo {
	private String name = null, type = null, queueId = null,
			xpathParamName = null;
	int substitutePos = 0;

	public String getName() {
		return name;
	}
	public String getType() {
		return type;
	}
	public String getQueueId() {
		return queueId;
	}
	
	public String getQueueId(String param) {
		return queueId;
	}
	public String getXPathParamName() {
		return xpathParamName;
	}
	/**
	 * check if an XPath parameter name is set
	 * @return true if the XPath parameter name is not null
	 */
	public boolean hasParam() {
		if(xpathParamName != null) return true;
		return false;
	}
	public ActionInfo(String info) throws InvalidParameterException {
		parse(info);
	}

	private void parse(String info) throws InvalidParameterException {
		// A run of commas, semicolons or whitespace splits once, so "a, b" yields name a and type
		// b; items past the third are ignored.
		String[] items = info.trim().split("[,;\\s]+");
		if(items.length >=2) {
			name = items[0].trim();
			type = items[1].trim();
			// The third item is optional; queueId stays null when it is absent or blank.
			if(items.length>2) {
				items[2] = items[2].trim();
				if(items[2].length()>0 )
					queueId = items[2];
			}
		}
		else throw new InvalidParameterException("Could not parse ActionInfo=["+info+"]");
	}
}
