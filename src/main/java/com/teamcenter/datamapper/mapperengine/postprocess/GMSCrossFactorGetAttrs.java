package com.teamcenter.datamapper.mapperengine.postprocess;

import com.teamcenter.datamapper.config.SystemConfig;
import com.teamcenter.datamapper.mapperengine.MapperEngineManager;
import com.teamcenter.datamapper.mapperengine.extension.MapperEngineExtension;
import com.teamcenter.datamapper.utils.GSIdentityUtil;
import com.teamcenter.datamapper.utils.MapperLog;
import com.teamcenter.datamapper.utils.XMLUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Post-processing step. It finds GMSCrossFactorGetAttrs bucket elements in the result document and
 * copies the named attributes from each bucket's source element onto its target elements. It then
 * removes the buckets so they do not appear in the output.
 */
public class GMSCrossFactorGetAttrs extends MapperEngineExtension
{
    // Need to find element names that hold the values
    static public String GMB_T_ITEM_ID        = "targetObjects";
    static public String GMB_S_ITEM_ID        = "sourceObject";
    static public String GMB_TARGET_ATTR_NAME = "targetAttrNames";
    static public String GMB_SOURCE_ATTR_NAME = "sourceAttrNames";
    static public String GMB_ATTR_DELIMITER   = "attrSeparator";
    static public String GMB_APPEND_DELIMITER = "appendSeparator";
    static public String GMB_USAGE_UC         =  "Usage";
    static public String GMB_USAGE            =  "usage";
    static public String GMB_FLAG_USAGE       =  "flagUsage";
    static public String GMB_COPY_EMPTY       =  "flagCopyEmpty";

    static public String GMB_ELEMENT_NAME = "GMSCrossFactorGetAttrs";
    /**
     * Used both to detect a target list and as a tokenizer delimiter. findKeyElements splits on a
     * literal space, so the two must stay the same.
     */
    static public String ID_LIST_SEPARATOR = " ";

    static public String GMB_USAGE_APPEND = "Append";
    static public String GMB_USAGE_OVERWRITE = "Overwrite";
    static public String GMB_USAGE_APPENDTOSET = "AppendToSet";

    /**
     * The usage codes and the flag codes are only compared for equality within their own group.
     * The values need only be distinct within a group.
     */
    static public int GMS_USAGE_APPEND_INT = 10001;
    static public int GMS_USAGE_OVERWRITE_INT = 10002;
    static public int GMS_USAGE_APPENDTOSET_INT = 10004;

    static public String GMB_FLAG_USAGE_OVERWRITE = "Overwrite";
    static public String GMB_FLAG_USAGE_FALSE     = "FalseBias";
    static public String GMB_FLAG_USAGE_TRUE      = "TrueBias";

    static public int GMB_FLAG_USAGE_OVERWRITE_INT = 20001;
    static public int GMB_FLAG_USAGE_FALSE_INT     = 20002;
    static public int GMB_FLAG_USAGE_TRUE_INT      = 20003;


    public boolean debugFlg_ = false;                                        // Change this to true to see the debugging messages.
    /**
     * Keys are unprefixed identities, in the same form as the ids stored in allTargets_ and
     * allSources_.
     */
    private Map<String, Element> allElementsMap_ = new HashMap<String, Element>();      // Map used for quick lookup of elements by ID
    private List<Element>        allGMBs_        = new ArrayList<Element>();            // Have to remove nodes after looping through the list
    private Set<String>      allTargets_     = new HashSet<String>();               // list of all the targets so we only put seems elements in faster lookup MAP
    private Set<String>      allSources_     = new HashSet<String>();                // list of all the Sources so we only put seems elements in faster lookup MAP
	private SystemConfig targetConfig_;
	
		/**
		 * Must run before postProcessing, which reads its enabling property from targetConfig_.
		 */
		@Override
		public void controlFileReader(Document controlFile, MapperEngineManager mapperEngineManager) {
			/*
			 * The targetConfig for this class is taken from the MapperEngineManager.
			 */
			targetConfig_ = mapperEngineManager.getTargetConfig();
		}
	
    @Override
    public Document postProcessing(Document inputdoc, Document resultdocXML) 
    {
    	// Processing is off unless the property holds something other than "false", in any case.
    	// The value "debug" also turns on the console messages. This line relies on
    	// controlFileReader having set targetConfig_ first.
    	String prop = targetConfig_.getProperty("GMSCrossFactorGetAttrs", "false");
    	if (prop.equalsIgnoreCase("false"))
    	{
    		return resultdocXML;
    	}    	
    	else if ( prop.equalsIgnoreCase("debug"))
    	{
    		System.out.println(" ============Debug set to messages");
    		// Nothing here sets debugFlg_ back to false, so it stays on for later documents
    		// handled by this instance.
    		debugFlg_ = true;
    	}
    	
    	// A missing result document or root element yields null rather than the input.
    	if (resultdocXML == null || resultdocXML.getDocumentElement() == null)
    	{
    		return null;
    	}
    	
    	if (debugFlg_) System.out.println("doing GMSCrossFactorGetAttr post processing");
    	// Prime the objects so we can loop through the lists to do the logic
    	findKeyElements(resultdocXML.getDocumentElement());
    	// Now go through list of GMSCrossFactorGetAttr elements
    	processGMSMappingBuckets();
    	//Cleanup objects from tree so they do not process a 2nd time
    	cleanupGMSMappingBuckets();

        return resultdocXML;
    }
    
    /**
     * This method will suck up all the attributes from the result doc that represent an object we
     * have to possible look at, whether it is the target or the source
     * It will check to see if we have to put this in our map for later lookup.
     * 
     * This will also grab all the GMS mapping buckets so it is easier to iterate through.
     * 
     * The way this method works is first go through all elements collecting the gmb element and find source
     * and target object IDs.  Put those IDs into a set for fast lookup
     * Then on the 2nd pass, if we find someone who is in one of the two sets, put them in the element map.
     * 
     * If we don't do it this way, the map could potentially have a ton of un-needed object.
     * 
     * @param resultDocElement
     */
    private void findKeyElements(Element resultDocElement)
    {
    	// Each document is indexed afresh, so nothing from an earlier document carries over.
    	allElementsMap_.clear();
    	allGMBs_.clear();
    	allTargets_.clear();
    	allSources_.clear();
    	// get all elements from the resultDocElement
        List<Element> allElems = XMLUtil.getElementsByTagName(resultDocElement, null);

        // First loop through all the lines and find the GMS mapping buckets
        for (Element element : allElems)
        {
        	// First pass: collect the buckets and the ids they name. The second pass needs both id
        	// sets complete before it can filter.
        	if (GMB_ELEMENT_NAME.equals(element.getNodeName())) 
        	{
        		// Found a GMB store it for later.
        		allGMBs_.add(element);
        		// See if we need to pull these objects in for lookup.
        		StringTokenizer       objIds        = new StringTokenizer(element.getAttribute(GMB_T_ITEM_ID), " ");
        	    // Get target objects
            	// need to loop through this list in case it is a big list and then add each one to the map
                while (objIds.hasMoreTokens())
                {
                    String objId  = objIds.nextToken();
                    // The first character of each token is dropped so the set holds ids in the
                    // same form as the map keys. For example, "#A12" is stored as "A12".
                    allTargets_.add(objId.substring(1));                    
                }
                // now get the source object
                if( element.getAttribute(GMB_S_ITEM_ID).length() > 0 )
                {
                	// The same one-character strip as for targets. An absent sourceObject
                	// attribute reads as an empty string and adds nothing.
                	allSources_.add(element.getAttribute(GMB_S_ITEM_ID).substring(1));
                }
        	}
        }
        
        //Now go through the file once more to only put those in the map we care about.
        for (Element element : allElems)
        {
        	// Buckets themselves are never added to the lookup map.
        	if ( !GMB_ELEMENT_NAME.equals(element.getNodeName()) )
        	{
            	// add each element to the map
        		String elemId = GSIdentityUtil.getUnprefixedIdentity(element);
        		// Only elements whose unprefixed identity some bucket names are kept, so the map
        		// stays small. If two elements share an identity, the later one in allElems
        		// replaces the earlier one.
        		if ( allTargets_.contains(elemId) || allSources_.contains(elemId) )
        		{
        			allElementsMap_.put(elemId, element);
        		}
        	}
        }
    }//end of findKeyElements
    
    /**
     * loop through all the GMS mapping buckets we found and start processing them.
     * 
     * This will get all the info for th node to see what ids it has, and then call
     * processAttrs for each target.  
     */
    private void processGMSMappingBuckets() 
    {
        // Each bucket is handled on its own, and a bucket skipped by continue does not stop the
        // others. The defaults are a space as append delimiter, "|" as attribute delimiter, and
        // Overwrite for both usage and flag usage.
        for (Element GMBElement : allGMBs_)
        {
            String       targetAttrNames = null;
            String       sourceAttrNames = GMBElement.getAttribute(GMB_SOURCE_ATTR_NAME);
            String       targetObjectId  = GMBElement.getAttribute(GMB_T_ITEM_ID);
            String       sourceObjectId  = GMBElement.getAttribute(GMB_S_ITEM_ID);
            
            // Grab delimiters from the bucket if they aren't there then use default.
            String       appendDelimiter = " ";
            String       attrDelimiter   = "|";
            Element      sourceElem      = null;
            
            int iUsage = GMS_USAGE_OVERWRITE_INT;
            int flagUsage = GMB_FLAG_USAGE_OVERWRITE_INT;
            
            // An absent flagCopyEmpty reads as an empty string, so copying empty values is off
            // unless the attribute says "true", in any case.
            boolean copyEmpty = (GMBElement.getAttribute(GMB_COPY_EMPTY).equalsIgnoreCase("true"));
            
            // a mapping could only be bringing in the source and if so there wouldn't be a target attribute name
            if (GMBElement.hasAttribute(GMB_SOURCE_ATTR_NAME))
            {
            	// targetAttrNames is read only when sourceAttrNames is present. A missing
            	// targetAttrNames reads as "", which makes processAttrs reuse each source name as
            	// the target name.
            	targetAttrNames = GMBElement.getAttribute(GMB_TARGET_ATTR_NAME);
            }
            else
            {
            	// With no sourceAttrNames, the bucket is dropped by the empty check further down,
            	// since the missing attribute reads as "".
            	targetAttrNames = "";
            }
            
            if( GMBElement.hasAttribute(GMB_APPEND_DELIMITER))
            {
                appendDelimiter = GMBElement.getAttribute(GMB_APPEND_DELIMITER);
            }

            if( GMBElement.hasAttribute(GMB_ATTR_DELIMITER))
            {
                attrDelimiter = GMBElement.getAttribute(GMB_ATTR_DELIMITER);
            }
            
            // get usage and convert it to an int
            String gmbUsage = null;
            // When both spellings are present, lowercase "usage" wins. With neither present, the
            // bucket keeps the Overwrite default.
            if( GMBElement.hasAttribute(GMB_USAGE))
            {
            	gmbUsage = GMBElement.getAttribute(GMB_USAGE);
            }
            else if( GMBElement.hasAttribute(GMB_USAGE_UC))
            {
            	gmbUsage = GMBElement.getAttribute(GMB_USAGE_UC);
            }
            // Usage matches case-insensitively. Append, Overwrite and AppendToSet go on to
            // processing. Any other value drops the whole bucket.
            if ( null != gmbUsage)
            {
            	if( gmbUsage.equalsIgnoreCase(GMB_USAGE_APPEND))
            	{
            		iUsage = GMS_USAGE_APPEND_INT;
            	}
            	else if( gmbUsage.equalsIgnoreCase(GMB_USAGE_OVERWRITE))
            	{
            		iUsage = GMS_USAGE_OVERWRITE_INT;
            	}
            	else if( gmbUsage.equalsIgnoreCase(GMB_USAGE_APPENDTOSET))
            	{
            		iUsage = GMS_USAGE_APPENDTOSET_INT;
            	}
            	else
            	{
            		// unknown usage, skip this bucket
            		continue;
            	}
            }
            
            // Flag Usage:
            // Overwrite - just overwrite the value on the target
            // False - only overwrite if the value does NOT = true 
            //         (default boolean to false so if you want the target to be false you need to use usage)
            // True - only overwrite if the value = true 
            //         (default boolean to true so if you want the target to be true you need to use usage)
            String flgUsageStr = null;
            if( GMBElement.hasAttribute(GMB_FLAG_USAGE))
            {
            	flgUsageStr = GMBElement.getAttribute(GMB_FLAG_USAGE);
            }
            else if (debugFlg_) 
            {
            	System.out.println("   GetAttr object does NOT have flag Usage attr!  looking for ["+ GMB_FLAG_USAGE+"]");
            }
            // An unrecognised flagUsage value leaves the Overwrite default in place.
            if ( null != flgUsageStr )
            {
            	if (debugFlg_) System.out.println("   Got flag Usage String ["+flgUsageStr+"]");
            	
            	if( flgUsageStr.equalsIgnoreCase(GMB_FLAG_USAGE_OVERWRITE))
            	{
            		flagUsage = GMB_FLAG_USAGE_OVERWRITE_INT;
                	if (debugFlg_) System.out.println("   Flag Usage set to overwrite ["+flagUsage+"]");
            	}
            	else if( flgUsageStr.equalsIgnoreCase(GMB_FLAG_USAGE_FALSE))
            	{
            		flagUsage = GMB_FLAG_USAGE_FALSE_INT;
                	if (debugFlg_) System.out.println("   Flag Usage set to False Bias ["+flagUsage+"]");
            	}
            	else if( flgUsageStr.equalsIgnoreCase(GMB_FLAG_USAGE_TRUE))
            	{
            		flagUsage = GMB_FLAG_USAGE_TRUE_INT;
                	if (debugFlg_) System.out.println("   Flag Usage set to True Bias ["+flagUsage+"]");
            	}
            }
            else if( debugFlg_)
            {
            	System.out.println("   DID NOT FIND flag Usage string (returned null)");
            }
            
            // escape single regex metacharacters since the delimiter is used with split
            if (attrDelimiter.length() == 1 && "\\|?$^+()[]{}.*".contains(attrDelimiter))
            {
            	// The default "|" becomes "\|", so "a|b" splits into "a" and "b" rather than into
            	// single characters. A delimiter longer than one character reaches split as a
            	// regex, unchanged.
            	attrDelimiter = "\\" + attrDelimiter;
            }
                            
            if (sourceAttrNames == null || sourceAttrNames.length() < 1  ||
                targetObjectId == null || targetObjectId.length() < 1  ||
                sourceObjectId  == null || sourceObjectId.length() < 1)
			{
	            if (debugFlg_)
	            {
	            	System.out.println("Stop processing this GetAttrs node:  (at least 1 indented line should be below)");
	            	if (sourceAttrNames == null)
	            	{
	            		System.out.println("     sourceAttrNames is null ");
	            	}
	            	else if (sourceAttrNames.length() < 1)
	            	{
	                    System.out.println("     sourceAttrNames length < 1");
	                }
	            	if (targetObjectId == null)
	            	{
	            		System.out.println("     targetObjectId is null ");
	            	}
	            	else if (targetObjectId.length() < 1)
	            	{
	                    System.out.println("     targetObjectId length < 1");
	                }
	            	if (sourceObjectId == null)
	            	{
	            		System.out.println("     sourceObjectId is null ");
	            	}
	                else if (sourceObjectId.length() < 1)
	            	{
	                    System.out.println("     sourceObjectId length < 1");
	                }
	            }
                continue;
            }
            if (debugFlg_)
            {
                System.out.println("GetAttr node has been parsed and these are the values found");
                System.out.println("            targetAttrNames = {"+targetAttrNames+"}");
                System.out.println("            sourceAttrNames = {"+sourceAttrNames+"}");
                System.out.println("            targetObjectId  = {"+targetObjectId+"}");
                System.out.println("            sourceObjectId  = {"+sourceObjectId+"}");
                System.out.println("            appendDelimiter = {"+appendDelimiter+"}");
                System.out.println("            attrDelimiter   = {"+attrDelimiter+"}");
                System.out.println("            Usage           = {"+iUsage+"}");
                System.out.println("            FlagUsage       = {"+flagUsage+"}");
            }

            
            sourceElem      = null;
            // The source is looked up only when its id starts with "#". An id without it leaves
            // sourceElem null, and the whole bucket is skipped.
            if (sourceObjectId.startsWith("#"))
            {
            	sourceObjectId = sourceObjectId.substring(1);	
            	if (allElementsMap_.containsKey(sourceObjectId))
            	{
            		sourceElem = allElementsMap_.get(sourceObjectId);
            		if( debugFlg_) System.out.println("Found source object of interest " + sourceObjectId);
            	}    		
            }

            if( null == sourceElem)
            {
            	if (debugFlg_) System.out.println("Cound not fine source element so stopping the process of this GetAttrs ");
            	continue;
            }
            // Get the target object/s
            // need to loop through this list in case it is a big list and then add each one to the map
            if ( targetObjectId.contains(ID_LIST_SEPARATOR))
            {
	            // Both space and "#" act as delimiters, so "#A1 #B2" yields "A1" and "B2" with the
	            // prefix already removed. The list case is detected only by a space.
	            StringTokenizer       objIds        = new StringTokenizer(targetObjectId, ID_LIST_SEPARATOR+"#");

            	if( debugFlg_) System.out.println("TargetObject is a list.  looping through now");

            	while ( objIds.hasMoreTokens() )
            	{
	            	String targetId  = objIds.nextToken();

	            	if( debugFlg_) System.out.println("     looking for target object {"+targetId+"}");

	            	// A target that is not in the map is skipped quietly, and the rest of the list
	            	// is still processed.
	            	if (allElementsMap_.containsKey(targetId))
	            	{
	            		Element myElem = allElementsMap_.get(targetId);
	                    processAttrs(targetAttrNames,sourceAttrNames, attrDelimiter, iUsage,  flagUsage, copyEmpty,
	                                              sourceElem, myElem, appendDelimiter );
	            	}
            	}
            }
            else
            {
            	if( debugFlg_) System.out.println("TargetObject is NOT a list.");
            	if(targetObjectId.startsWith("#"))
            	{
            		targetObjectId = targetObjectId.substring(1);	            		
            	}
            	
            	// This may return null for an id that no element carries. processAttrs then
            	// returns without changing anything.
            	Element myElem = allElementsMap_.get(targetObjectId);
                processAttrs(targetAttrNames,sourceAttrNames, attrDelimiter, iUsage,  flagUsage, copyEmpty,
                		sourceElem, myElem, appendDelimiter );
            }

        }
        
    }
    
    /**
     * Joins without a leading delimiter when the current value is empty. ("", "B", " ") gives "B",
     * and ("A", "B", " ") gives "A B".
     */
    private static String appendToString(String currentArrayValue, 
    		                             String newArrayElement, 
    		                             String arrayDelimiter)
	{
    	if(currentArrayValue.length() > 0)
    	{
    		return currentArrayValue + arrayDelimiter + newArrayElement;
    	}
    	else
    	{
    		return newArrayElement;
    	}
	}
    /**
     * This method will loop through the Source attributeNames and move the value from the 
     * source object and place it on the target object into the target attribute name.
     * 
     * If a target attribute name is missing or empty, the source attribute name is used,
     * so when the names are the same you don't need to list out both.
     * 
     * @param targetAttrNames - delimited list of target attribute names.
     * @param sourceAttrNames - delimited list of source attribute names.
     * @param attrDelimiter - regex used to split the attribute name lists.
     * @param iUsage - int value of the operation to be used when setting on the target.
     * @param flagUsage - int value of how boolean values are handled on overwrite.
     * @param copyEmpty - whether a missing or empty source value is copied.
     * @param sourceElm - Element from the source node.
     * @param targetElm - Element from the target node.
     * @param appendDelimiter
     */
    public void processAttrs(   String  targetAttrNames,
							    String  sourceAttrNames, 
							    String  attrDelimiter, 
							    int     iUsage, 
							    int     flagUsage,
							    boolean copyEmpty,
							    Element sourceElm, 
							    Element targetElm, 
							    String  appendDelimiter)
	{
    	// Also reached with a null targetElm when a single target id is not in the map. That case
    	// ends here with no change.
    	if (sourceElm ==null || targetElm == null || sourceAttrNames == null || sourceAttrNames.length() < 1)
    	{
    		 if (debugFlg_) 
    		 {
    			 System.out.println("ERROR FOUND:  returning without doing work");
    			 if (sourceElm == null)
    				 System.out.println("      sourceElm = null");
    			 if (targetElm == null)
    				 System.out.println("      targetElm = null");
    			 if (sourceAttrNames == null)
    				 System.out.println("      sourceAttrNames = null");
    			 else if (sourceAttrNames.length() < 1)
    				 System.out.println("      sourceAttrNames is EMPTY");
    			 System.out.println(" ^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^");
    		 }
    		return;
    	}
    	
		 if (debugFlg_) 
		 {
			 System.out.println("Call to processAttrs");
			 System.out.println("         targetAttrNames = {"+targetAttrNames+"}");
			 System.out.println("         sourceAttrNames = {"+sourceAttrNames+"}");
			 System.out.println("         attrDelimiter   = {"+attrDelimiter+"}");
			 System.out.println("         iUsage          = {"+iUsage+"}");
			 System.out.println("         Flag Usage      = {"+flagUsage+"}");
			 System.out.println("         Copy Empty      = {"+copyEmpty+"}");
			 System.out.println("         appendDelimiter = {"+appendDelimiter+"}");
			 System.out.println("         sourceElm       = {"+sourceElm.toString()+"}");
			 System.out.println("         targetElm       = {"+targetElm.toString()+"}");
			 System.out.println(" ^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^");
		}
		 
    	
		// attrDelimiter is a regex here. split drops trailing empty entries, so "a|b|" yields two
		// names.
		String[] sourceAttrList = sourceAttrNames.split(attrDelimiter);
		String[] targetAttrList = targetAttrNames.split(attrDelimiter);
		int idx_t = 0;		
		
		if (debugFlg_) 
		{
			 System.out.println("sourceAttrList  ["+sourceAttrList.length+"]---------------------- ");
			 for (int idx = 0; idx < sourceAttrList.length; idx++)
			 {				 
				 System.out.println("        "+idx+" ["+sourceAttrList[idx]+"]");
			 }
			 System.out.println("taregetAttrList ["+targetAttrList.length+"]---------------------- ");
			 for (int idx = 0; idx < targetAttrList.length; idx++)
			 {				 
				 System.out.println("        "+idx+" ["+targetAttrList[idx]+"]");
			 }
		}
		for (int idx_s = 0; idx_s < sourceAttrList.length; idx_s++)
		{
			String attrNameT = "";
			if ( sourceAttrList[idx_s].length() < 1)
			{
				 if (debugFlg_) 
		    	 {
					 System.out.println("sourceAttrList ["+sourceAttrList+"] length < 1 :: skip");
		    	 }
				continue;
			}
			// For example, source names "a||b" and target names "x|y" split into ["a","","b"] and
			// ["x","y"], so a goes to x and b goes to y. When the target list runs out or has an
			// empty entry, the source name is also used as the target name.
			if (idx_t < targetAttrList.length )
			{
				attrNameT = targetAttrList[idx_t];
			}

			if ( attrNameT.length() < 1)
			{
				if ( debugFlg_) System.out.println("atrrNameT length < 1 :: get value from source attr List");
				attrNameT = sourceAttrList[idx_s];
			}

			if ( debugFlg_) System.out.println("processing source attr # ["+idx_s+"/"+sourceAttrList.length+"]  = [" + sourceAttrList[idx_s] + "]");
			if ( debugFlg_) System.out.println("processing target attr # ["+idx_t+"/"+targetAttrList.length+"]  = [" + attrNameT + "]");
			processSingleAttr(sourceAttrList[idx_s], attrNameT,
					iUsage, flagUsage, copyEmpty, sourceElm, targetElm, appendDelimiter);		
			// This advances only after a source name is handed on, so an empty source entry does
			// not use up a target name.
			idx_t++;
		}
	}
    
    /**
     * This method will get the sourceAttr value and place it into the targetAttr name at the 
     * target node.
     * 
     * @param sourceAttr
     * @param targetAttr
     * @param iUsage
     * @param flagUsage
     * @param copyEmpty
     * @param sourceElm
     * @param targetElm
     * @param appendDelimiter
     */
    public void processSingleAttr(  String sourceAttr,
				                    String targetAttr,
                                    int iUsage, 
                                    int flagUsage,
                                    boolean copyEmpty,
                                    Element sourceElm,
                                    Element targetElm, 
                                    String appendDelimiter)
    {
    	if ( debugFlg_ )
    	{
			 System.out.println("Call to processSingleAttr");
			 System.out.println("         sourceAttr      = {"+sourceAttr+"}");
			 System.out.println("         targetAttr      = {"+targetAttr+"}");
			 System.out.println("         iUsage          = {"+iUsage+"}");
			 System.out.println("         Flag Usage      = {"+flagUsage+"}");
			 System.out.println("         sourceElm       = {"+sourceElm.toString()+"}");
			 System.out.println("         targetElm       = {"+targetElm.toString()+"}");
			 System.out.println(" ^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^");
    	}
    	if (sourceElm ==null || targetElm == null || sourceAttr == null || sourceAttr.length() < 1)
    	{
    		 if (debugFlg_) 
    		 {
    			 System.out.println("ERROR FOUND:  returning without doing work");
    			 if (sourceElm == null)
    				 System.out.println("      sourceElm = null");
    			 if (targetElm == null)
    				 System.out.println("      targetElm = null");
    			 if (sourceAttr == null)
    				 System.out.println("      sourceAttr = null");
    			 else if (sourceAttr.length() < 1)
    				 System.out.println("      sourceAttr is EMPTY");
    			 System.out.println(" ^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^");
    		 }
    		return;
    	}
    	
    	// in some cases the targetAttr will be empty like when we have it == to the source
    	if (targetAttr == null || targetAttr.length() < 1)
    	{
    		if (debugFlg_) System.out.println("TargetAttr is empty using sourceAttr");
    		targetAttr = sourceAttr;
    	}    	
    	
    	// wrap things in try catch so if we get a message it shouldn't throw off all the other mappings
    	try
    	{
        	String attrValue = null;
        	if (sourceElm.hasAttribute(sourceAttr))
        	{
        		attrValue = sourceElm.getAttribute(sourceAttr);
        	}
        	
        	// With copyEmpty, a missing source attribute is written as "". Under Overwrite this
        	// can blank the target. Under Append it adds a bare delimiter: "A" with a space
        	// delimiter becomes "A ". Without copyEmpty, a missing or empty source value leaves
        	// the target untouched.
        	if (copyEmpty)
        	{
        		if( null == attrValue)
        		{
        			if (debugFlg_) System.out.println("sourceAttr value is null setting to empty string");
        			attrValue = "";
        		}
        	}
        	else
        	{
    			if (debugFlg_) System.out.println("copy Empty is set to false, if value is null or empty return without any more work.");
            	// make some checks on the values and return if not valid for setting
            	if ( null ==  attrValue )
            	{        		
            		return;
            	}
            	// Don't add if the source value is empty.
            	if( attrValue.length() < 1)
            	{
            		return;
            	}
            	if (debugFlg_) System.out.println("            value not empty continue working.");	
        	}
        	
        	if ( iUsage == GMS_USAGE_APPEND_INT )
        	{
        		if (debugFlg_) System.out.println("useage = append");
        		
        		String currValue = ""; 
        		if ( targetElm.hasAttribute(targetAttr) )
        		{
        				// The current value is trimmed first, so " A " plus "B" with delimiter ","
        				// gives "A,B". A value made only of blanks counts as empty and gets no
        				// leading delimiter.
        				currValue = targetElm.getAttribute(targetAttr).trim();
        		}
        		
                String newVal = appendToString(currValue, attrValue, appendDelimiter);

                if (debugFlg_) System.out.println(" setting Attr={"+targetAttr+"} with {"+ newVal +"}");
                targetElm.setAttribute(targetAttr, newVal);
                return;
        	}
        	else if( iUsage == GMS_USAGE_OVERWRITE_INT )
        	{
        		if (debugFlg_) System.out.println("useage = overwrite");
        		
                // A name such as "GSI.name" writes the part after the first dot onto the identity
                // element rather than onto the target itself. If there is no identity element,
                // nothing is written. The flag bias below does not apply to this case.
                if( targetAttr.contains(".") && targetAttr.startsWith("GSI") )
    	        {
                	if (debugFlg_) System.out.println("     specal case GSI");
    	            targetAttr = targetAttr.substring(targetAttr.indexOf(".") + 1);
    	            Element gsIDelem = GSIdentityUtil.getUnprefixedIdentityElement(targetElm);
    	            if (gsIDelem != null)
    	            {
    	            	if (debugFlg_) System.out.println(" setting Attr={"+targetAttr+"} with {"+ attrValue +"}");
    	    	        gsIDelem.setAttribute(targetAttr, attrValue);
    	            }    	            		            
                }
                else
                {
                	// look to see if we are dealing with a boolean
                	if( attrValue.equalsIgnoreCase("true") || attrValue.equalsIgnoreCase("false"))
                	{
                		// The bias applies only when the value is "true" or "false" in any case.
                		// Any other value, including "", is always written. FalseBias writes only
                		// "false", TrueBias writes only "true", and Overwrite writes both.
                		if (debugFlg_) System.out.println("     specal case flag");
                    	if( flagUsage == GMB_FLAG_USAGE_FALSE_INT)
                    	{
                    		// If we are using false bias, we only overwrite if the value is NOT true
                    		if( attrValue.equalsIgnoreCase("true"))
                    		{
                    			if (debugFlg_) System.out.println("     False Bios and new value is true so do nothing");
                    			return;
                    		}
                    	}
                    	else if( flagUsage == GMB_FLAG_USAGE_TRUE_INT)
                    	{
                    		// If we are using true bias, we only overwrite if the value is true
                    		if( ! attrValue.equalsIgnoreCase("true"))
                    		{
                    			if (debugFlg_) System.out.println("     True Bios new value is not true so do nothing");
                    			return;
                    		}                    		
                    	}
                    	else if( flagUsage == GMB_FLAG_USAGE_OVERWRITE_INT)
                    	{
                    		// don't do anything since we will overwrite anyway
                    	}
                    	else if (debugFlg_)
                    	{
                    		System.out.println("      ERROR unknown Flag Usage go ahead and overwrite");
                    	}
                	}

                	if (debugFlg_) System.out.println(" setting Attr={"+targetAttr+"} with {"+ attrValue +"}");
                    targetElm.setAttribute(targetAttr, attrValue);
                }
                return;
        	}
        	else if( iUsage == GMS_USAGE_APPENDTOSET_INT )
        	{
        		if (debugFlg_) System.out.println("useage = appendtoset");
        		// if there isn't a value for it just set it.
    			if (!targetElm.hasAttribute(targetAttr))
    			{
    	        	// An absent attribute is set directly, with no delimiter.
    	        	if (debugFlg_) System.out.println(" setting Attr={"+targetAttr+"} with {"+ attrValue +"}");
    				targetElm.setAttribute(targetAttr, attrValue);
    				return;
    			}
    			else
    			{
    				// Existing values are split on each character of appendDelimiter, because
    				// StringTokenizer treats the string as a set of single-character delimiters.
    				// The values are then compared exactly, case included. With "A B" and
    				// delimiter " ", adding "B" changes nothing and adding "C" gives "A B C".
    				Set<String>    currValSet = new HashSet<String>();
    				String currValue = targetElm.getAttribute(targetAttr).trim();
    				if ( currValue.contains(appendDelimiter) )
    				{
    					StringTokenizer values = new StringTokenizer(currValue, appendDelimiter);
    					while( values.hasMoreTokens() )
    					{
    						String nextValue = values.nextToken();
    						currValSet.add(nextValue);
    					}
    				}
    				else
    				{
    					currValSet.add(currValue);
    				}
    				if (currValSet.contains(attrValue))
    				{
    					return;
    				}
    				else
    				{

    		            String newVal = appendToString(currValue, attrValue, appendDelimiter);

    		            if ( debugFlg_) System.out.println(" setting Attr={"+targetAttr+"} with {"+ newVal +"}");
    		            targetElm.setAttribute(targetAttr, newVal);
    					return;
    				}
    			}
        	}
    	}
    	catch (DOMException ex)
        {
            // INVALID_CHARACTER_ERR comes from setAttribute when the target name is not a legal
            // XML name. Other DOM errors are logged with their stack trace. Either way, only this
            // attribute is abandoned and processing goes on with the next one.
            if (ex.code == DOMException.INVALID_CHARACTER_ERR)
            {
                MapperLog.getLogger().log(Level.SEVERE, "Invalid character specified in GMSCrossFactorGetAttrs.targetAttr: <" + targetAttr + ">");
            }
            else
            {
                // if there is an exception indicate which element failed to process.
                MapperLog.getLogger().log(Level.SEVERE, "Post-processing of GMSCrossFactorGetAttrs element failed due to " + ex.getMessage(), ex);
            }
        }
    }
    
    /**
     * This method will remove the nodes so they do not show on the output document.
     */
    public void cleanupGMSMappingBuckets()
    {
        // Runs only after every bucket has been processed. Each bucket is detached from its parent
        // so it does not appear in the returned document.
        for (Element GMBElement : allGMBs_)
        {
        	// just remove myself from my parent node
        	GMBElement.getParentNode().removeChild(GMBElement);
        }
    }

}
