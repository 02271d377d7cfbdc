package com.teamcenter.datamapper.mapperengine.postprocess;

import com.teamcenter.datamapper.config.SystemConfig;
import com.teamcenter.datamapper.mapperengine.MapperEngineManager;
import com.teamcenter.datamapper.mapperengine.extension.MapperEngineExtension;
import com.teamcenter.datamapper.utils.XMLUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Copies the name/value pairs of the input's Header/GMSOptions into a new Header in the result,
 * placed beside the first TcFactor. Runs only when the target config property HeaderHandler is
 * true.
 */
public class HeaderHandler extends MapperEngineExtension {	
	/**
	 * Shared by every instance. postProcessing resets both before each run, so the starting value
	 * 1 is never used for numbering.
	 */
	private static int maxId_ = 1;
	private static Map<String, String> allOptions_ = new HashMap<String, String>();
	
	private static final String HEADER_ELEM_NAME  = "Header";
	private static final String OUTER_OPT_NAME  = "GMSOptions";
	private static final String INNER_OPT_NAME  = "GMSOption";
	private static final String NAME_ATTR_NAME  = "name";
	private static final String VALUE_ATTR_NAME  = "value";
	private static final String FACTOR_ELEM_NAME  = "TcFactor";
	private static final String ID_ATTR_NAME  = "elemId";
	private static final String TARGET_SCHEMA_URL = "http://www.tcxml.org/Schemas/TCXMLSchema";
	
	private SystemConfig targetConfig_;
	
	public HeaderHandler() {
	}

	@Override
	public void controlFileReader(Document controlFile, MapperEngineManager mapperEngineManager) {
	    // postProcessing reads targetConfig_, so this must run before it.
	    targetConfig_ = mapperEngineManager.getTargetConfig();
	}

	/**
	 * This method is a postTranslate invocation for mapper engine -- copies the
	 * Header options of the input document into the result document after the
	 * XML translate phase has completed.
	 * 
	 * @param inputDoc
	 *            the input XML document
	 * @param resultDoc
	 *            the translated XML document for processing
	 */
	@Override
	public Document postProcessing(Document inputDoc, Document resultDoc) {
	    
	    // Return now if no target doc 
	    if(resultDoc == null || resultDoc.getDocumentElement() == null) {
	        return resultDoc;
	    }
	    
	    // Return now if we should not use this handler
	    if(targetConfig_.getProperty("HeaderHandler", false) == false) {
	        return resultDoc;
	    }
	    
	    // Clear static members for this process
	    maxId_ = 0;
	    allOptions_.clear();
	    
	    // Find Header in source
	    findHeader(inputDoc.getDocumentElement());
	    
	    // If there are options in the options map then write the header
	    // (no options = no header)
	    if(allOptions_.size() > 0) {
	        // Find maximum elemId"n" so that we do not reuse any
	        findMaxElemidNum(resultDoc.getDocumentElement());
	        // Map found options into target 
	        mapHeader(resultDoc, resultDoc.getDocumentElement());
	    }
	    
	    return resultDoc;
	}
	
	/**
	 * Searches input document for existing Header
	 * 
	 * @param inputDocrootElement - docroot in source document
	 */
	private void findHeader(Element inputDocrootElement) {
		// Matches the qualified tag name, so a prefixed Header is not found. Only the first Header
		// in document order is read, and only the first GMSOptions inside it.
		NodeList n_headers = inputDocrootElement.getElementsByTagName(HEADER_ELEM_NAME);
		
		if ((n_headers == null) || (n_headers.getLength() <= 0)) {
			// this document contains no Header
			return;
		}

		Element headerElem = (Element) n_headers.item(0);

		// assume max one GMSOptions per Header
		NodeList n_outerOptElem = headerElem.getElementsByTagName(OUTER_OPT_NAME);
		if (n_outerOptElem == null) {
			// this document contains no GMSOptions
			return;
		}

		Element outerElem = (Element) n_outerOptElem.item(0);
		if (outerElem == null) {
			// this document contains no GMSOptions
			return;
		}

		NodeList n_innerOptElem = outerElem.getElementsByTagName(INNER_OPT_NAME);

		int noptionNodes = (n_innerOptElem == null) ? 0 : n_innerOptElem.getLength();

		// Includes GMSOption elements nested deeper than direct children.
		for (int idx = 0; idx < noptionNodes; idx++) {
			Element optionElem = (Element) n_innerOptElem.item(idx);
			
			String optName = optionElem.getAttribute(NAME_ATTR_NAME);
			String optValue = optionElem.getAttribute(VALUE_ATTR_NAME);
			
			// A repeated name keeps the last value. A missing name or value attribute gives an
			// empty string, per DOM getAttribute.
			allOptions_.put(optName, optValue);
		}
	}

	/**
	 * Search document for the maximum "elemid=n" in the entire document.  We will later fabricate 
	 * elemids that are locally unique within the generated document.
	 * 
	 * @param resultDocrootElement - docroot in the target document
	 */
	private void findMaxElemidNum(Element resultDocrootElement) {
		// Get all elements in the document regardless of name
		List<Element> allElems = XMLUtil.getElementsByTagName(resultDocrootElement, null);
		
		for(Element element : allElems) {
			String elemId = element.getAttribute(ID_ATTR_NAME);
			// Elements without elemId give an empty string and are skipped.
			if(elemId != null && elemId.length() > 0) {
				int idNum = 0;
				try {
					if(elemId.startsWith("id")) {
					    // Prefixed and bare numbers share one counter space: "id7" counts as 7 and
					    // "12" as 12.
					    idNum = Integer.parseInt(elemId.substring(2));
					}
					else {
						idNum = Integer.parseInt(elemId);
					}  
				} catch(NumberFormatException e) {
					// Non-numeric elemId - counted as 0
				}
				
				// Ensure we have the largest than we have seen so far
				maxId_ = Math.max(maxId_, idNum);
			}
		}
		
		// Ids id7, 12 and idX give a max of 12, so numbering starts at 22. The Header gets id22,
		// GMSOptions id23, and the options id24 onward.
		maxId_ += 10;
	}
	
	private void mapHeader(Document resultDoc, Element resultDocrootElement) {
		
		NodeList n_TcFaclist 	  = resultDocrootElement.getElementsByTagName(FACTOR_ELEM_NAME);
		
		// With no TcFactor, the collected options are dropped and no Header is written.
		if ((n_TcFaclist == null) || (n_TcFaclist.getLength() <= 0)) {
			// this document contains no TcFactors - no place to insert header 
			return;
		}
			
		Element firstElem 	 	  = (Element) n_TcFaclist.item(0);
		Node    firstElemParent   = firstElem.getParentNode();
		
		if(firstElemParent != null) {
			Element newHeaderElem = resultDoc.createElementNS(TARGET_SCHEMA_URL, HEADER_ELEM_NAME);
			
			// Ids are taken in order: Header, then GMSOptions, then one per option.
			newHeaderElem.setAttribute(ID_ATTR_NAME, "id" + Integer.toString(maxId_++));
			
			Element newOuterOptElem = resultDoc.createElementNS(TARGET_SCHEMA_URL, OUTER_OPT_NAME);
			newOuterOptElem.setAttribute(ID_ATTR_NAME, "id" + Integer.toString(maxId_++));
				
			// Options come out in HashMap order, not in their input order.
			for(Map.Entry<String, String> opts : allOptions_.entrySet()) {
				String optNam = opts.getKey();
				String optVal = opts.getValue();
				
				Element newOptionElem = resultDoc.createElementNS(TARGET_SCHEMA_URL, INNER_OPT_NAME);
				newOptionElem.setAttribute(NAME_ATTR_NAME, optNam);
				newOptionElem.setAttribute(VALUE_ATTR_NAME, optVal);
				newOptionElem.setAttribute(ID_ATTR_NAME, "id" + Integer.toString(maxId_++));
				
				newOuterOptElem.appendChild(newOptionElem);
			}
			
			newHeaderElem.appendChild(newOuterOptElem);
			// Appended as the last child of the first TcFactor's parent, after all its existing
			// children.
			firstElemParent.appendChild(newHeaderElem);
		}
	}
}
