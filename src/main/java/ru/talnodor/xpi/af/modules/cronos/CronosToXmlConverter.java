/*
 * Rebuilds an XML message into a new XML document. The fields of the first row element are copied
 * into an output row, and the text of its bo_xml field is parsed as a second XML document whose
 * object, head, table and field structure becomes nested elements. ConvertXML drives the whole
 * pass and stores the object type, error code, message id and response flag in instance fields as
 * it reads them. These values, getRootTypeName and getResultDocument only mean something after a
 * call to ConvertXML. setMessageTypeName and setMessageFaultTypeName must be called before
 * ConvertXML, because they decide whether the result gets a response wrapper and what that wrapper
 * is named.
 */
package ru.talnodor.xpi.af.modules.cronos;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class CronosToXmlConverter {
	
	/**
	 * Set from the object_type field during ConvertXML, and used as rootTypeName when the message
	 * is not a response.
	 */
	private String objectTypeName;
	private String rootTypeName;
    private NameTranslator translator; 
    
    private SimpleLogger logger;
    
    /**
     * Text of the err_code field. It stays null when no such field was read, and
     * calcResponseRootTagName treats null the same as "0".
     */
    private String error_code = null;
    /**
     * True only when fired_answer was "1" and a non-empty message type name had been set before
     * conversion.
     */
    private boolean isResponse = false;
    
    /**
     * Tag names recognised among the children of the input row: one holds embedded XML, and the
     * others are copied and also captured into state.
     */
    private String nameBOXMLInputTag = "bo_xml";
    private String nameBOTypeInputTag = "object_type";
    private String nameErrorCodeInputTag = "err_code";
    private String nameResponseFlagTag = "fired_answer";
    private String nameMessageId = "id_message";
    
    private String nameTableRowOutputTag = "row";
    /**
     * Name of the output element that collects copies of all plain input fields. It ends up as the
     * last child of the result root.
     */
    private String nameOtherFieldsGroup = "row";
    
    private String messageTypeName = null;
    private String messageFaultTypeName = null;
    
    private String messageId = null;

    private Node resultDocumentNode;

    
    public String getMessageId() {
		return messageId;
	}


	public Node getResultDocument() {
		return resultDocumentNode;
	}


	/**
	 * Every object and field name goes through this translator before it becomes a tag name.
	 */
	public CronosToXmlConverter(NameTranslator translator) {
		this.translator = translator;
	}
    
    public CronosToXmlConverter() {
    	// Each run of whitespace, parentheses and commas becomes one underscore, so "Unit Price
    	// (USD)" becomes "Unit_Price_USD_".
    	translator = new ReplaceAllNameTranslator("([\\s\\(\\)\\,]+)", "_");
	}
    
    
    public boolean isResponse() {
		return isResponse;
	}

	public String getRootTypeName() {
		return rootTypeName;
	}

	public void setMessageFaultTypeName(String messageFaultTypeName) {
		this.messageFaultTypeName = messageFaultTypeName;
	}

	public void setMessageTypeName(String messageTypeName) {
		this.messageTypeName = messageTypeName;
	}

	public String getObjectTypeName() {
		return objectTypeName;
	}
	
    public String getErrorCode() {
		return error_code;
	}
    
	public void setLogger(SimpleLogger logger) {
		this.logger = logger;
	}
	
	/**
	 * Returns the same number for empty text and for unparsable text.
	 */
	private int toIntWithDefault(String s, int defaultValue) {
		return toIntWithDefault(s, defaultValue, defaultValue);
	}
	
	/**
	 * Null or empty text gives defaultValue, and text that Integer.parseInt rejects gives
	 * errorValue, so ("abc", 0, -1) returns -1 and ("", 0, -1) returns 0.
	 */
	private int toIntWithDefault(String s, int defaultValue, int errorValue) {
		if (s== null || s.length() == 0) {
			return defaultValue;
		}
		
		try {
			return Integer.parseInt(s);
		} catch(NumberFormatException e) {
		}
		return errorValue;
	}

    /**
     * The input needs a row element and a bo_xml field. With no row, getFirstChildElement receives
     * null, and with no bo_xml, convertDocument receives null; both end in a NullPointerException.
     */
    public byte[] ConvertXML(byte[] sourceBytes)
            throws SAXException, IOException, ParserConfigurationException,
                   TransformerException
    {
        Element elementRow;
        Element outputRow;
        Element elementField;
        
        //Create a DOM parser factory instance
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        // Do not resolve external entities or external DTDs
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        //Create a DOM parser using the factory instance
        DocumentBuilder documentBuilder =  documentBuilderFactory.newDocumentBuilder();
        //Using the document builder,  parse the input stream
        Document inputDomDocument =  documentBuilder.parse(new InputSource(new ByteArrayInputStream(sourceBytes)));
        //From the document element,  get the "row" element
        elementRow = XMLUtils.getFirstElement(inputDomDocument.getDocumentElement(), "row");
        
        // The output document comes from the same builder, and every element below is created by
        // it, so all of them can be appended to one another.
        Document outputDomDocument = documentBuilder.newDocument();
        outputRow = outputDomDocument.createElement(nameOtherFieldsGroup);
        
        Document innerDomDocument = null;
        
        //Get the first child element
        for (elementField = XMLUtils.getFirstChildElement(elementRow); elementField != null; elementField = XMLUtils.getNextSiblingElement(elementField)) {
        	String nodeName = elementField.getNodeName();
        			
        	// bo_xml carries a whole XML document as text. It is parsed rather than copied, and if
        	// it appears more than once, only the last one is kept.
        	if (nodeName.equals(nameBOXMLInputTag)) {
           		String innerXMLString = XMLUtils.getElementValue(elementField);
           		innerDomDocument = documentBuilder.parse(new InputSource(new StringReader(innerXMLString)));
        	} else {

        		// Every other field, including those captured into state below, is copied by name
        		// with its text into outputRow.
        		Element outputField = outputDomDocument.createElement(nodeName); 
        		
       			String elementValue = XMLUtils.getElementValue(elementField);
       			outputField.setTextContent(elementValue);
       			
       			outputRow.appendChild(outputField);

        		if (nodeName.equals(nameBOTypeInputTag)) {
        			objectTypeName = elementValue;
        		} else if (nodeName.equals(nameErrorCodeInputTag)) {
        			error_code = elementValue;
        		} else if (nodeName.equals(nameResponseFlagTag)) {        			
        			// For example, "1" with no earlier setMessageTypeName call gives false, as
        			// does "true" with a name set.
        			isResponse = "1".equals(elementValue) && (messageTypeName != null && messageTypeName.length() > 0);
        		} else if (nodeName.equals(nameMessageId)) {
        			messageId = elementValue;
        		}
        	}
        }
        
        
        // A temporary root collects what convertDocument builds. Only its first child, the first
        // converted object, is kept.
        Element outputRoot = outputDomDocument.createElement("root");
        
        convertDocument(innerDomDocument, outputRoot); 
        
        Node parsedObject = outputRoot.getFirstChild();
        
        Node localRoot;
        
        // For a response, the object is wrapped in an element named by calcResponseRootTagName.
        // Otherwise the object element itself becomes the document root.
        if (isResponse) {
        	String responseRootTagName = calcResponseRootTagName();
        	localRoot = outputDomDocument.createElement(responseRootTagName);
        	localRoot.appendChild(parsedObject);
        	rootTypeName = responseRootTagName;
        } else {
        	localRoot = parsedObject;
        	rootTypeName = objectTypeName;
        }
        
        outputDomDocument.appendChild(localRoot);
        // For a response, outputRow sits beside the object inside the wrapper. Otherwise it
        // becomes the last child of the object element.
        localRoot.appendChild(outputRow);
        
        resultDocumentNode = outputDomDocument;
        
        // XMLUtils.toString declares UTF-8, so the bytes are UTF-8 too.
        return XMLUtils.toString(outputDomDocument).getBytes("UTF-8");
    }

	/**
	 * Returns messageTypeName unless a fault applies. With err_code "5" and names "Resp" and
	 * "Fault" it gives "Fault"; with err_code "5" and no fault name it gives "Resp"; with
	 * messageTypeName null it always gives the fault name.
	 */
	private String calcResponseRootTagName() {
		if (messageTypeName != null && (error_code == null || error_code.equals("0")
				|| messageFaultTypeName == null || messageFaultTypeName.length() == 0)) {
			return messageTypeName;
		}
		else {
			return messageFaultTypeName;
		}
	}


	/**
	 * Object and field names pass through here, so overriding this changes those tag names. Table
	 * names in parseTable bypass it.
	 */
	protected String nameToTagName(String name) {
		return translator.translate(name);
    }
    
    /**
     * Only object children of the embedded document's root are converted.
     */
    protected void convertDocument(Document boDomDocument, Element outputRow) {
        Element root = boDomDocument.getDocumentElement();
        parseRoot(root, outputRow);
    }

    
    /**
     * Each direct object child is converted in order into outputRoot, and other children are
     * ignored.
     */
    protected void parseRoot(Element sourceRoot, Element outputRoot)
    {
    	//Get the first child element
    	Element objectItem;
      for (objectItem = XMLUtils.getFirstChildElement(sourceRoot); objectItem != null; objectItem = XMLUtils.getNextSiblingElement(objectItem)) {
        if (objectItem.getNodeName().equals("object")) {
          parseObject(objectItem, outputRoot);
        }
      }
    }
    
    
    /**
     * Children are handled in document order. The name child creates the output element, the first
     * head fills it with fields while later heads are ignored, and each table adds a nested
     * element. name must come before head and table, or they receive a null target.
     */
    protected void parseObject(Element sourceObject, Element outputObjectRoot)
    {
        boolean headerCreated = false;
        
    	Element outputObject = null;
    	Element objectItem;
      
        Document owner = outputObjectRoot.getOwnerDocument();

    	for (objectItem = XMLUtils.getFirstChildElement(sourceObject); objectItem != null; objectItem = XMLUtils.getNextSiblingElement(objectItem)) {
              String itemName = objectItem.getNodeName();            
      
              if (itemName.equals("name")) {
                      String objectTagName = XMLUtils.getElementValue(objectItem);
                      objectTagName = nameToTagName(objectTagName);
                      outputObject = owner.createElement(objectTagName);
                      outputObjectRoot.appendChild(outputObject);
              } else if (itemName.equals("head")) {
                      if (!headerCreated) {
                              parseHead(objectItem, outputObject);
                              headerCreated = true;
                      }
              } else if (itemName.equals("table")) {
                      parseTable(objectItem, outputObject);
              }
    	}
    }
    
    
      protected void parseHead(Element sourceHead, Element outputObject)
      {
              parseFields(sourceHead, outputObject);
      }
      
      /**
       * Only the first name child counts. Its text is used untranslated as a tag, so it must
       * already be a valid XML name or createElement throws a DOMException.
       */
      protected void parseTable(Element sourceTable, Element outputObject) {
	    	Element tableItem;
	        String tableName = null;

              for (tableItem = XMLUtils.getFirstChildElement(sourceTable); tableItem != null; tableItem = XMLUtils.getNextSiblingElement(tableItem)) {
                      if (tableItem.getNodeName().equals("name")) {
                              tableName = XMLUtils.getElementValue(tableItem);
                              
                              Document owner = outputObject.getOwnerDocument();
                              Element table = owner.createElement(tableName);
                              outputObject.appendChild(table);
                              table.setAttribute("table", "true");
                              
                              // Rows are read from the table element itself, not from its name
                              // child, so each direct row child of the table becomes an item
                              // element.
                              parseTableRows(sourceTable, table, "item");
                              break;
                      }
              }
      }
      

      /**
       * Each row child becomes an element named itemTagName that holds that row's fields.
       */
      protected void parseTableRows(Element sourceRowset, Element outputRowset, String itemTagName)
      {
    	  Element row;

    	  Document owner = outputRowset.getOwnerDocument();

          for (row = XMLUtils.getFirstChildElement(sourceRowset); row != null; row = XMLUtils.getNextSiblingElement(row)) {
                  // Non-row children of the table, such as its name, are skipped.
                  if (row.getNodeName().equals("row")) {
                	  
                	  Element destinationRow = owner.createElement(itemTagName);
                	  outputRowset.appendChild(destinationRow);
                      parseFields(row, destinationRow);
                  }                               
          }
      }
      
              

      
      /**
       * Used for both object heads and table rows. Each direct field child becomes one output
       * element, so repeated field names give repeated elements.
       */
      protected void parseFields(Element sourceRow, Element outputRow)
      {
    	  Element field;
          for (field = XMLUtils.getFirstChildElement(sourceRow); field != null; field = XMLUtils.getNextSiblingElement(field)) {
                  if (field.getNodeName().equals("field")) {
                      parseField(field, outputRow);
                  }
          }
      }
      
      
      protected void parseField(Element sourceElement, Element destinationElement)
      {
    	  //Get the first child element
    	  Element el;
          Element elementName = null;
          Element elementValue = null;
          
          
          String nodeName;

          // The loop stops once both name and value are found, so the first name and the first
          // value win and later ones are ignored.
          for (el = XMLUtils.getFirstChildElement(sourceElement); el != null && (elementName == null || elementValue == null); el = XMLUtils.getNextSiblingElement(el)) {
            nodeName = el.getNodeName();
            
            if (nodeName.equals("name")) {
                    elementName = el;
            } else if (nodeName.equals("value")) {
                    elementValue = el;
            }
        }
      
          // A field without a name produces nothing, and one without a value produces an empty
          // element.
          if (elementName != null) {
              String fieldName = XMLUtils.getElementValue(elementName);
              fieldName = nameToTagName(fieldName);
              
              Element destinationField = destinationElement.getOwnerDocument().createElement(fieldName);
              
              if (elementValue != null) {
                  // A value element with no text gives null here, which leaves the output element
                  // empty.
                  String value = XMLUtils.getElementValue(elementValue);
                  destinationField.setTextContent(value);
              }
              
              destinationElement.appendChild(destinationField);
          }
          
      }   	

	public static void main(String[] args) {
	}
}
