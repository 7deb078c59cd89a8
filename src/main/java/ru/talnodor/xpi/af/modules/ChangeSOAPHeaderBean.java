package ru.talnodor.xpi.af.modules;

import com.sap.aii.af.lib.mp.module.ModuleException;
import com.sap.aii.af.sdk.xi.lang.Binary;
import com.sap.aii.af.sdk.xi.mo.DefaultItem;
import com.sap.engine.interfaces.messaging.api.auditlog.AuditLogStatus;

import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.talnodor.xpi.af.modules.util.AbstractModule;
import ru.talnodor.xpi.util.converter.ConversionDOM;

/**
 * Adds a SOAP header item built from the 'headerNode' template, whose $param$
 * placeholder is replaced by the value of an XPath evaluated on the payload
 */
public class ChangeSOAPHeaderBean extends AbstractModule {

	@Override
	protected void processModule() throws ModuleException {
		try {
			String xpath=null; 
			// The reluctant group takes the text between the first pair of dollar signs. For
			// example, "<h>$id$</h>" names the parameter "id", whose value is the XPath.
			String pattern = "\\$(.*?)\\$";
			String headerNode = param.getMandatoryParameter("headerNode");
			String headerNS =  param.getMandatoryParameter("headerNamespace");
			String headerNSPrefix = param.getParameter("headerNamespacePrefix", "ns0", true);

			 // Create a Pattern object
			Matcher matcher = Pattern.compile(pattern).matcher(headerNode);

			if(matcher.find()){
				xpath=param.getMandatoryParameter(matcher.group(1));      
			}else{
				// A template without a $name$ placeholder is rejected.
				throw new ModuleException("Parameter 'headerNode' doesn't have pattern - $value$");
			}
			// The template is parsed first so the namespace can be declared on its root element
			// before serialising.
			ConversionDOM headerXML=new ConversionDOM(headerNode, Boolean.TRUE);
			headerXML.addNamespace(headerXML.getDocument().getDocumentElement(), headerNS, headerNSPrefix);

			audit.addLog(AuditLogStatus.SUCCESS, "Evaluating XPath to retrieve value");
			
			InputStream inStream = payload.getInputStream();

			ConversionDOM inputXML=new ConversionDOM(inStream);
			String value=inputXML.evaluateXPathToString(xpath);
			
			audit.addLog(AuditLogStatus.SUCCESS, "Create header node: "+headerXML.domToString());
			// Every $...$ placeholder gets the same XPath value. quoteReplacement keeps any $ or \
			// in that value literal.
			String headerXMLStr=headerXML.domToString().replaceAll(pattern, Matcher.quoteReplacement(value));

			if(debug) audit.addLog(AuditLogStatus.SUCCESS, "New header: "+headerXMLStr);

	         // create Item for the new SOAP Header
  	        DefaultItem headerItem = new DefaultItem();
	        // set the value of the new tag
	        headerItem.setData(new Binary(headerXMLStr));
	        // add the new header to the message
	        moMsg.addHeaderItem(headerItem.getNamespaceURI(), headerItem.getLocalName(), headerItem);
        
		}catch (Exception e) {
			// The original exception is kept as the cause.
			throw new ModuleException(e.getMessage(), e);
		}
	}
}
