/*
 * Holds the settings of the large-XML split module and fills them from module context parameters
 * in loadConfig. Boolean, string and int parameters are each read through a helper that falls back
 * to a default when a parameter is absent or unusable. loadConfig also normalises the split path
 * and the chunk flag pair. It then writes all values to the audit log when trace or debug is set.
 * Until loadConfig runs, the field initialisers below are the only values.
 */
package ru.talnodor.xpi.af.modules.splitlargexml;

import com.sap.aii.af.lib.mp.module.ModuleContext;
import com.sap.engine.interfaces.messaging.api.MessageKey;
import com.sap.engine.interfaces.messaging.api.PublicAPIAccessFactory;
import com.sap.engine.interfaces.messaging.api.auditlog.AuditAccess;
import com.sap.engine.interfaces.messaging.api.auditlog.AuditLogStatus;

import java.util.Arrays;

public class SplitLargeXmlBeanConfig
{
	public static  int    				OUTPUT_STREAM_INITIAL_SIZE = 4000000;

	public String[]                 split_path;
	public String                   encoding;
	/**
	 * loadConfig replaces this with 2000000, not 3000000, when chunkSizeLimit is absent, empty or
	 * not an integer.
	 */
	public int                      output_size_limit = 3000000;
	public int                      output_count_limit = 0;
	public boolean                  use_unescape_filter = false;
	public String                   chunkNumberTag = "chunk_no";
	public boolean                  writeChunkNumber = true;
	public String                   interimTag = "interim_chunk";
	public boolean                  writeInterim = true;
	public String                   originalMessageIdTag = "message_id";
	public boolean                  writeOriginalMessageId = true;
	/**
	 * After loadConfig this always holds at least two entries, parsed from chunkFlags or the
	 * default pair "0" and "1".
	 */
	public String[]                 interimValuesArray;
	public boolean                  trace = false;
    public boolean                  debug = false;


    /**
     * Парсинг boolean параметров
     * 
     * @param moduleContext
     * @param key
     * @param paramName
     * @param defaultValue
     * @return
     */
    private boolean getBooleanData(ModuleContext moduleContext, MessageKey key, String paramName
    		, boolean defaultValue)
    {
        // With defaultValue true, anything except "no" or "false" in any case counts as true,
        // including an empty or misspelt value. With defaultValue false, only "yes" or "true"
        // count as true.
        String paramValue   = moduleContext.getContextData(paramName, false);
        if(defaultValue){
	        if (paramValue == null 
	        		|| !(paramValue.equalsIgnoreCase("no") 
	        				|| paramValue.equalsIgnoreCase("false"))) {
	            return true;
	        } else {
	        	return false;
	        }
        } else {
        	if (paramValue != null
        			&& 
        			(paramValue.equalsIgnoreCase("yes") 
        				|| paramValue.equalsIgnoreCase("true"))){
        		return true;
        	} else {
        		return false;
        	}
        }
    }
    /**
     * Парсинг конфигурационных параметров
     * 
     * @param moduleContext
     * @param key
     * @param paramName
     * @param defaultValue
     * @return
     */
    private String getStringData(ModuleContext moduleContext, MessageKey key, 
            String paramName, String defaultValue)
    {
        String paramValue   = moduleContext.getContextData(paramName, false);
        // Only null falls back to the default; an empty string set as a parameter is returned as
        // it is.
        return paramValue == null ? defaultValue : paramValue;
    }
    /**
     * Парсинг конфигурационных параметров
     * 
     * @param moduleContext
     * @param key
     * @param paramName
     * @param defaultValue
     * @return
     */
    private int getIntData(ModuleContext moduleContext, MessageKey key, 
            String paramName, int defaultValue)
    {
        String paramValue   = moduleContext.getContextData(paramName, false);
        // Empty or non-numeric values such as "2MB" fall back to defaultValue, while negative
        // numbers are accepted unchanged.
        if(paramValue != null && paramValue.length() > 0)
        {
            try {
                return Integer.parseInt(paramValue);
            } catch(NumberFormatException e) {
            	// Do nothing
            }
        }
    	return defaultValue;
    }
    
    /**
     * Загружаем конфиг
     * 
     * @param moduleContext
     * @param key
     */
    public void loadConfig(ModuleContext moduleContext, MessageKey key) 
    {
        // extract the data from module parameters
        trace    			= getBooleanData(	moduleContext, key, "trace", false);
        debug    			= getBooleanData(	moduleContext, key, "debug", false);
        
        // An absent splitXMLPath yields "", which split turns into a one-element array holding an
        // empty string.
        String items_path 	= getStringData(	moduleContext, key, "splitXMLPath", "");
        // Only one leading slash is removed, so "/a/b/c" splits to [a, b, c] rather than ["", a,
        // b, c]; String.split also drops trailing empty parts, so "a/b/" gives [a, b].
        if (items_path.startsWith("/")) {
        	items_path = items_path.substring(1);
        }
        split_path 			= items_path.split("/");
        encoding        	= getStringData(moduleContext, key, "encoding", "UTF-8");    
        
        // chunks params
        output_size_limit 	= getIntData(	moduleContext, key, "chunkSizeLimit", 2000000);
        output_count_limit 	= getIntData(	moduleContext, key, "chunkItemsLimit", 0);
        
    	// post process params
        use_unescape_filter = getBooleanData(	moduleContext, key, "unescape", false);
        chunkNumberTag 		= getStringData(	moduleContext, key, "chunkNumberTag", "chunk_no");
        writeChunkNumber 	= getBooleanData(	moduleContext, key, "writeChunkNumber", true);
        interimTag 			= getStringData(	moduleContext, key, "chunkFlagTag", "interim_chunk");
		// The parameter name writeIsLastChunk sets the writeInterim field, and chunkFlagTag above
		// sets interimTag.
		writeInterim 		= getBooleanData(	moduleContext, key, "writeIsLastChunk", true);
        originalMessageIdTag 
        					= getStringData(	moduleContext, key, "originalMessageIdTag", "message_id");
		writeOriginalMessageId 
							= getBooleanData(	moduleContext, key, "writeOriginalMessageId", true);
        String interimValues = getStringData(	moduleContext, key, "chunkFlags", "0,1");
        // Any of ';', ',' or '/' separates flags, so "N;Y" gives [N, Y] and "0,1,2" keeps all
        // three entries. "1" or "0," give a single entry, because trailing empties are dropped,
        // and so fall back to the default pair.
        String[] flags 		= interimValues.split( "[;,/]" );
        // The parsed flags are used only when there are at least two entries; otherwise the
        // default pair is used.
        if (flags.length >= 2) {
        	interimValuesArray = flags;
        } else {
        	interimValuesArray = new String[] {"0", "1"};
        }
        
		// Output settings to Audit Log for debug
		if (trace || debug ) {
	        // The summary is built only when trace or debug is on, so normal runs skip the string
	        // building and the audit call.
	        StringBuilder buf = new StringBuilder();
	        buf.append("SplitLargeXmlBean Initial parameters: trace=").append(this.trace)
	        	.append(", debug=").append(this.debug)
		    	.append(", splitXMLPath=").append(Arrays.toString(this.split_path))
		    	.append(", encoding=").append(this.encoding)
		    	.append(", chunkSizeLimit=").append(this.output_size_limit)
		    	.append(", chunkItemsLimit=").append(this.output_count_limit)
		    	.append(", unescape=").append(this.use_unescape_filter)
		    	.append(", chunkNumberTag=").append(this.chunkNumberTag)
		    	.append(", writeChunkNumber=").append(this.writeChunkNumber)
		    	.append(", chunkFlagTag=").append(this.interimTag)
		    	.append(", originalMessageIdTag=").append(this.originalMessageIdTag)
		    	.append(", writeOriginalMessageId=").append(this.writeOriginalMessageId)
		    	.append(", chunkFlags=").append(Arrays.toString(this.interimValuesArray));
					// Any failure to get audit access or to write the entry is swallowed, so
					// logging problems never stop the configuration from loading.
					try {
					    AuditAccess audit = PublicAPIAccessFactory.getPublicAPIAccess().getAuditAccess();
					    audit.addAuditLogEntry(key, AuditLogStatus.SUCCESS, buf.toString());
					} catch (Exception e) {
					}
	    }
	}
}
