/*
 * Applies attribute edits that bucket elements named GMSCrossFactorSetAttrs request against other
 * elements of the same mapped result document, then deletes the buckets. controlFileReader must
 * run first to capture the target configuration. When a configuration property allows it,
 * postProcessing indexes the document in findKeyElements and applies the set, append, subelement,
 * GUID, hash and pseudoRef usages. It then resolves topRef buckets by following a reference
 * attribute up to a top-class element, applies Remove and SubelementRemove, and detaches every
 * bucket. All phases share the maps and sets that findKeyElements rebuilds for each document, so
 * calls for different documents must not overlap.
 */
package com.teamcenter.datamapper.mapperengine.postprocess;

import com.teamcenter.datamapper.config.SystemConfig;
import com.teamcenter.datamapper.mapperengine.MapperEngineManager;
import com.teamcenter.datamapper.mapperengine.extension.MapperEngineExtension;
import com.teamcenter.datamapper.utils.GSIdentityUtil;
import com.teamcenter.datamapper.utils.MapperLog;
import com.teamcenter.datamapper.utils.UIDUtil;
import com.teamcenter.datamapper.utils.XMLUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GMSCrossFactorSetAttrs extends MapperEngineExtension {
	/**
	 * Names of the attributes read from each bucket element. For topRef buckets the same
	 * attributes carry other roles: attrValues names the reference attribute to follow,
	 * attrSeparator holds the split token and appendSeparator lists the top classes.
	 */
	public static String 	GMB_ITEM_ID = "targetObject";
	public static String 	GMB_ATTR_NAME = "attrNames";
	public static String 	GMB_ATTR_VALUE = "attrValues";
	public static String 	GMB_ATTR_DELIMITER = "attrSeparator";
	public static String 	GMB_APPEND_DELIMITER = "appendSeparator";
	public static String 	GMB_USAGE = "usage";
	public static String    GMB_USAGE_UC = "Usage";
	public static String 	GMB_ELEMENT_NAME = "GMSCrossFactorSetAttrs";
	/**
	 * A space in targetObject turns it into a list of ids, which is tokenized on space and '#'
	 * together, so '#A #B' yields A and B.
	 */
	public static String 	ID_LIST_SEPARATOR = " ";

	/**
	 * Usage values are matched ignoring case when buckets are dispatched, but findKeyElements
	 * indexes topRef and pseudoRef buckets only when they are spelled exactly as below.
	 */
	public static final String GMB_USAGE_APPEND = "Append";
	public static final String GMB_USAGE_OVERWRITE = "Overwrite";
	public static final String GMB_USAGE_REMOVE = "Remove";
	public static final String GMB_USAGE_SUBELEMENT = "Subelement";
	public static final String GMB_USAGE_SUBELEMENT_APPEND = "SubelementAppend";
	public static final String GMB_USAGE_SUBELEMENT_REMOVE = "SubelementRemove";
	public static final String GMB_USAGE_APPENDTOSET = "AppendToSet";
	public static final String GMB_USAGE_CONVERTTOGUID = "ConvertToGuid"; 
	public static final String GMB_USAGE_PSEUDOREF = "pseudoRef";
	public static final String GMB_USAGE_TOPREF = "topRef";
	public static final String GMB_USAGE_FNVHASH = "FNVHash";
	
	/**
	 * Internal codes that select the branch in processSingleAttr; they only need to differ from
	 * one another.
	 */
	public static int GMS_USAGE_APPEND_INT=10001,  GMS_USAGE_OVERWRITE_INT=10002,  GMS_USAGE_SUBELEMENT_INT=10003,
			GMS_USAGE_APPENDTOSET_INT=10004, GMS_USAGE_CONVERTTOGUID_INT=10005, GMS_USAGE_SUBELEMENT_APPEND_INT=10006,
			GMS_USAGE_SUBELEMENT_REMOVE_INT=10007, GMS_USAGE_REMOVE_INT=10008, GMB_USAGE_PSEUDOREF_INT=10009,
			GMB_USAGE_TOPREF_INT=10010, GMB_USAGE_FNVHASH_INT=10011;   

	/**
	 * Namespace given to the list and Value elements that the subelement usages create.
	 */
	private static final String TARGET_SCHEMA_URL = "http://www.teamcenter.com/XMLSchema/TcEntSchema";
	private static final String TCE_VALUE_ELEM_NAME = "Value";
	
	/**
	 * Holds the elements named by some bucket's targetObject, keyed by their id, plus the elements
	 * matching a pseudoRef key, keyed by label plus split_token.
	 */
	private Map<String, Element> allElementsMap_ = new HashMap<String, Element>();
	/**
	 * Holds the elements, keyed by id, that carry a traversal attribute or belong to a top class;
	 * the walk in processSingleTraverse hops through this map.
	 */
	private Map<String, Element> allTravElemsMap_ = null;
	/**
	 * Holds the top-class elements keyed by identity label plus split_token; used to swap a found
	 * top for its counterpart with another split token.
	 */
	private Map<String, Element> allTopElemsMap_ = null;
	/**
	 * Holds the elements whose label plus split_token matches a pseudoRef key; pseudoRef looks
	 * them up by the bucket's attrValues.
	 */
	private Map<String, Element> allPRElemsMap_ = null;
	private List<Element> allGMBs_ = new ArrayList<Element>();
	/**
	 * The fields initialised to null stay null unless a topRef or pseudoRef bucket is found, and
	 * the code tests them for null rather than for empty.
	 */
	private List<Element> allTraverseGMBs_ = null;
	/**
	 * Target ids with any leading '#' removed; collected in the first pass so that the second pass
	 * indexes only elements that some bucket names.
	 */
	private Set<String> allTargets_ = new HashSet<String>();
    private Set<String> allTraversalAttrs_ = null;
    private Set<String> allTopClasses_ = null;
    private Set<String> allPRKeys_ = null;

	private SystemConfig targetConfig_;
	/**
	 * Chooses between the identity element and the plain elemId attribute as the source of ids;
	 * read again from configuration for every document.
	 */
	private boolean useGSID_ = true;
	private boolean debug_ = false;
	
	/**
	 * Must be called before postProcessing, which reads targetConfig_ without a null check.
	 */
	@Override
	public void controlFileReader(Document controlFile, MapperEngineManager mapperEngineManager){
		targetConfig_ = mapperEngineManager.getTargetConfig();
	}
	
	@Override
	public Document postProcessing(Document inputDoc, Document resultDoc){
	
		// A null result document, or one without a root, is returned untouched.
		if(resultDoc != null && resultDoc.getDocumentElement()!=null){
			String propStr = targetConfig_.getProperty("GMSCrossFactorSetAttrs");
			// Any non-empty value other than 'false' (ignoring case) enables the pass; the value
			// 'debug' also turns on console tracing and a BEFORE.xml dump.
			if(propStr != null && !propStr.isEmpty() && !propStr.equalsIgnoreCase("false")) {
				
				debug_ = propStr.equalsIgnoreCase("debug");
				long start = System.currentTimeMillis();
				if(debug_) { try{  XMLUtil.writeXmlFile(resultDoc, "BEFORE.xml");
								}catch(Exception ex) { System.err.println("failed to write BEFORE.xml");}
				}
				Element rootElement = resultDoc.getDocumentElement();
				
				// The order matters. findKeyElements fills the shared maps that the next three
				// phases read, and removals run after every set and append. The buckets are
				// detached only at the end.
				findKeyElements(rootElement);
				
				processGMSMappingBuckets(resultDoc);
				
				processTraverse();
				
				processGMSMappingBucketsForRemove(resultDoc);
				
				cleanupGMSMappingBuckets();
				
				MapperLog.getLogger().log(Level.INFO,"Timed post-processor: GMSCrossFactorSetAttrs took "
	 					+ (System.currentTimeMillis() - start) + " milli-seconds.");
			}
		}
		return resultDoc;
	}
	
	/**
	 * Collects the buckets and the ids they target in a first pass, then indexes the other
	 * elements in a second pass against what the first pass found, so a bucket may come before or
	 * after the elements it names.
	 */
	private void findKeyElements( Element resultDocElement) {
		useGSID_ = targetConfig_.getProperty("gsIdentityIndirectionInTarget", true);
		// Each document is indexed afresh, so nothing from an earlier document carries over.
		allElementsMap_.clear();
		allGMBs_.clear();
		allTargets_.clear();
		allTraverseGMBs_ = null;
		allTravElemsMap_ = allTopElemsMap_ = allPRElemsMap_ = null;
		allTraversalAttrs_ = allTopClasses_ = allPRKeys_ = null;
		List<Element> allElems = XMLUtil.getElementsByTagName(resultDocElement, null);

		for(Element element:allElems){
			if (GMB_ELEMENT_NAME.equals(element.getNodeName())){
				allGMBs_.add(element);
				StringTokenizer objIds = 	new StringTokenizer(element.getAttribute(GMB_ITEM_ID), " ");
				while (objIds.hasMoreTokens()) {
					String nextTarget = objIds.nextToken();
					// A '#' prefix marks a reference; ids are stored without it so that they match
					// element ids.
					if(nextTarget.startsWith("#")) {
						nextTarget = nextTarget.substring(1);
					}
					allTargets_.add(nextTarget);
				}
				//check for topRef and pseudoRef:
				String gmbUsage = null;
				if(element.hasAttribute(GMB_USAGE)) {
					gmbUsage = element.getAttribute(GMB_USAGE);
				}else if(element.hasAttribute(GMB_USAGE_UC)) {
					gmbUsage = element.getAttribute(GMB_USAGE_UC);
				}
				// A topRef bucket is kept for traversal only when it names a reference attribute,
				// but its top classes are collected even when it does not.
				if(GMB_USAGE_TOPREF.equals(gmbUsage)) {
					if(allTraverseGMBs_ == null) {
						allTraverseGMBs_ = new ArrayList<Element>();
					}//end of if
					if(allTraversalAttrs_ == null) {
						allTraversalAttrs_ = new HashSet<String>();
					}//end of if
					if(allTopClasses_ == null) {
						allTopClasses_ = new HashSet<String>();
					}//end of if
					String traverseAttr = element.getAttribute(GMB_ATTR_VALUE);
					String topClassesStr = element.getAttribute(GMB_APPEND_DELIMITER);
					if(traverseAttr != null && !traverseAttr.equals("")) {
						allTraverseGMBs_.add(element);
						allTraversalAttrs_.add(traverseAttr);
					}
					if(topClassesStr != null && !topClassesStr.equals("")) {
						// StringTokenizer splits on each character, so top classes may be
						// separated by commas, spaces or both; 'A, B' gives A and B.
						StringTokenizer st = new StringTokenizer(topClassesStr, ", ");
						while(st.hasMoreTokens()) {
							String nextTopClass = st.nextToken();
							allTopClasses_.add(nextTopClass);				
						}//end of while
					}//end of if
				} else if(GMB_USAGE_PSEUDOREF.equals(gmbUsage)) {
					String attrValues = element.getAttribute(GMB_ATTR_VALUE);
					if(attrValues != null && !attrValues.equals("")) {
						if(allPRKeys_ == null) {
							allPRKeys_ = new HashSet<String>();
						}//end of if
						allPRKeys_.add(attrValues);
					}//end of if
					String tObj = element.getAttribute(GMB_ITEM_ID);
					if(tObj != null && !(tObj.equals("") || tObj.startsWith("#") )) {
						if(allPRKeys_ == null) {
							allPRKeys_ = new HashSet<String>();
						}//end of if
						allPRKeys_.add(tObj);
					}//end of if					
				}//end of if
			}//end of if
		}//end of for
		
		for(Element element:allElems){
			if (GMB_ELEMENT_NAME.equals(element.getNodeName())){
				continue;
			}
			// Elements without an id are skipped entirely, so they are never indexed as targets,
			// top-class elements or pseudoRef matches.
			String elemId = useGSID_? GSIdentityUtil.getUnprefixedIdentity(element) : element.getAttribute("elemId");
			if(elemId == null || elemId.equals("")) {
				continue;
			}			
			if(allTargets_.contains(elemId)){
				allElementsMap_.put(elemId, element);
			}//end of if
			
			// hasTraversalAttr returns false while no topRef bucket exists, so this map stays null
			// then.
			if(hasTraversalAttr(element, allTraversalAttrs_)) {
				if(allTravElemsMap_ == null) {
					allTravElemsMap_ = new HashMap<String, Element>();
				}//end of if
				allTravElemsMap_.put(elemId, element);
			}//end of if
			// Top-class elements go into both maps: by label plus split_token for the split-token
			// swap, and by id so that a walk can reach them even when they lack the reference
			// attribute.
			if(allTopClasses_ != null && allTopClasses_.contains(element.getLocalName())) {
				Element gsid = GSIdentityUtil.getUnprefixedIdentityElement(element);
				if(gsid != null) {
					String topKey = gsid.getAttribute("label") + gsid.getAttribute("split_token");
					if(allTopElemsMap_ == null) {
						allTopElemsMap_ = new HashMap<String, Element>();
					}//end of if
					if(allTravElemsMap_ == null) {
						allTravElemsMap_ = new HashMap<String, Element>();
					}//end of if
					allTopElemsMap_.put(topKey, element);
					allTravElemsMap_.put(elemId, element);
				}//end of if
			}//end of if				
			// A pseudoRef match is also put into allElementsMap_ under its key, so a bucket whose
			// targetObject is that key finds it in processGMSMappingBuckets.
			if(allPRKeys_ != null) {				
				Element gs = GSIdentityUtil.getUnprefixedIdentityElement(element);
				if(gs == null) {
					continue;
				}//end of if
				String prKey = gs.getAttribute("label") + gs.getAttribute("split_token");
				if(allPRKeys_.contains(prKey)) {
					if(allPRElemsMap_ == null) {
						allPRElemsMap_ = new HashMap<String, Element>();
					}//end of if
					allPRElemsMap_.put(prKey, element);
					allElementsMap_.put(prKey, element);
				}//end of if
			}//end of if
		}//end of for
	}//end of findKeyElements
		
	/**
	 * Each topRef bucket sets attrNames on its targets from the top of a reference chain.
	 * Comma-separated attrNames pair up by position with the attrSeparator split tokens and the
	 * attrValues reference attributes.
	 */
	public void processTraverse() {
		if(allTraverseGMBs_ == null) {
			return;
		}//end of if
		if(debug_) {
			System.out.println(" allTopElemsMap_ = " + allTopElemsMap_);
			System.out.println(" allTravElemsMap_ = " + allTravElemsMap_);
		}//end of if
		for(Element gmbElem : allTraverseGMBs_) {
			String attrNames = gmbElem.getAttribute(GMB_ATTR_NAME);
			String traverseAttr = gmbElem.getAttribute(GMB_ATTR_VALUE);
			String targetObjId = gmbElem.getAttribute(GMB_ITEM_ID);
			String splitToken = gmbElem.getAttribute(GMB_ATTR_DELIMITER);
			if(attrNames == null|| attrNames.equals("") || traverseAttr == null || traverseAttr.equals("")
					|| targetObjId == null || targetObjId.equals("") || splitToken == null) {
				continue;
			}//end of if	
			// Example: attrNames 'a,b', attrSeparator 's1,s2' and attrValues 'p' give the calls
			// (a, p, s1) then (b, p, s2), because the third list falls back to the whole
			// attrValues once it runs out. Pairing stops when either of the first two lists ends.
			if(attrNames.contains(",")) {
				String nextAttr = "";
				String nextSplit = "";
				String nextTravAttr = "";
				StringTokenizer st1 = new StringTokenizer(attrNames,",");
				StringTokenizer st2 = new StringTokenizer(splitToken,",");
				StringTokenizer st3 = new StringTokenizer(traverseAttr,",");
				while(st1.hasMoreTokens() && st2.hasMoreTokens()) {
				   	nextAttr = st1.nextToken();
				   	nextSplit = st2.nextToken();
				   	if(st3.hasMoreTokens()) {
				   		nextTravAttr = st3.nextToken();
				   	}else {
				   		nextTravAttr = traverseAttr;
				   	}//end of if
				   	processTraverseObjects(targetObjId, nextAttr, nextTravAttr, nextSplit);	   		
				}//end of while
			}else {
				processTraverseObjects(targetObjId, attrNames, traverseAttr, splitToken);
			}//end of if
		}//end of for
	}//end of processTraverse
	
	/**
	 * With several ids, the first is the element whose chain is walked and every later one
	 * receives the result, so '#S #T1 #T2' walks from S and sets T1 and T2. A single id is both
	 * source and target, and a list that splits into one token sets nothing.
	 */
	private void processTraverseObjects(String targetObjId, String attrName, String traverseAttr, String splitToken) {
		String tObjId = targetObjId;
		String sObjId = "";
		if(tObjId.contains(ID_LIST_SEPARATOR)) {
			   StringTokenizer st = new StringTokenizer(tObjId, ID_LIST_SEPARATOR + "#");
			   if(st.hasMoreTokens()) {
				   sObjId = st.nextToken();
			   }//end of if
			   while(st.hasMoreTokens()) {
				   tObjId = st.nextToken();
				   if(debug_) {
					   System.out.println(" calling processSingleT w/ sObjId="+sObjId+"; tObjId="+tObjId);
				   }//end of if
				   processSingleTraverse(sObjId, tObjId, attrName, traverseAttr, splitToken);
			   }//end of while
		}else {
			if(debug_) { 
				   System.out.println(" calling processSingleT w/ tObjId="+tObjId);
			}//end of if
			processSingleTraverse(tObjId, tObjId, attrName, traverseAttr, splitToken);
	    }//end of if
	}//end of processTraverseObjects
	
	/**
	 * Follows traverseAttr from the source through allTravElemsMap_ until the value is empty or
	 * names an unindexed element. It then writes a '#' reference to the last element reached onto
	 * the target, provided that element belongs to a top class.
	 */
	private void processSingleTraverse(String sourceObjId, String targetObjId, String attrName, String traverseAttr, String splitToken) {
		   if (allTravElemsMap_==null || allTopClasses_==null){
			   return;
		   }//end of if
		   targetObjId = targetObjId.startsWith("#") ? targetObjId.substring(1) : targetObjId;
		   sourceObjId = sourceObjId.startsWith("#") ? sourceObjId.substring(1) : sourceObjId;
		   Element targetElem = allElementsMap_.get(targetObjId);
		   Element sourceElem = allElementsMap_.get(sourceObjId);
		   
		   if(targetElem == null || sourceElem == null) { 
			   return;
		   }//end of if
		   Element nextElem = sourceElem;
		   String nextId = nextElem.getAttribute(traverseAttr);
		   // A source without the reference attribute leaves the target unchanged.
		   if(nextId.equals("")) {
			   return;
		   }//end of if
		   if(debug_) {
			   System.out.println(" starting traversal at: "+targetObjId+"; traverseAttr="+traverseAttr);
		   }	   
		   Element runningElem = nextElem;
		   Set<String> passedIds = new HashSet<String>();
		   // Example: S.parent='#P1', P1.parent='#P2' and P2 has no parent. The loop visits P1,
		   // then P2, and stops on the empty value, leaving runningElem at P2.
		   while(!nextId.equals("")) {
			   nextId = nextId.startsWith("#") ? nextId.substring(1) : nextId;
			   // A pointer back to the target, to the source when it differs from the target, or
			   // to an element already passed abandons this target without setting anything.
			   if(nextId.equals(targetObjId) || (!sourceObjId.equals(targetObjId) && nextId.equals(sourceObjId))
					   || !passedIds.add(nextId)) {
				   if(debug_)
				    System.out.println(" skipping element: "+targetObjId+"; "+traverseAttr+" points to self");
				   return;
			   }//end of if
			   nextElem = allTravElemsMap_.get(nextId);
			   if(nextElem == null) {
				   // An id missing from the map ends the walk at the last element found, which may
				   // be the source itself.
				   break;
			   }//end of if
			   runningElem = nextElem;
			   nextId = runningElem.getAttribute(traverseAttr);
		   }//end of while
		   
		   nextElem = runningElem;
		   String  elemClass = nextElem.getLocalName();
		   // If the walk ends on an element outside the top classes, including the source when its
		   // first hop is unindexed, the target is left unchanged.
		   if(!allTopClasses_.contains(elemClass)) {
			   if(debug_)
			   System.out.println(" top of traversal is NOT listed in: "+allTopClasses_);
			   return;
		   }//end of if
		   Element gsid = GSIdentityUtil.getUnprefixedIdentityElement(nextElem);
		   String topElemId = "#" + gsid.getAttribute("elemId");
		   String topSplit = gsid.getAttribute("split_token");
		   // If the top's split token equals the bucket's, the target points at the top directly.
		   // Otherwise the top's counterpart with the same label and the bucket's split token is
		   // taken from allTopElemsMap_, so label L with token B is looked up as 'LB'.
		   if(topSplit.equals(splitToken)) {
			   if(debug_)
				   System.out.println(" 1Setting <"+attrName+"> to: ["+topElemId+"]");
			   targetElem.setAttribute(attrName,topElemId);
		   }else {
			   String topKey = gsid.getAttribute("label") + splitToken;
			   Element topElem = allTopElemsMap_.get(topKey);
			   if(topElem == null) {
				   if(debug_)
					   System.out.println(" top of traversal NOT found in allTopElemsMap_!");
				   return;
			   }//end of if
			   topElemId = "#" + GSIdentityUtil.getUnprefixedIdentity(topElem);
			   if(debug_)
				   System.out.println(" 2Setting <"+attrName+"> to: ["+topElemId+"]");
			   targetElem.setAttribute(attrName,topElemId);
		   }//end of if
	}//end of processSingleTraverse
	
	/**
	 * Applies every bucket except Remove, SubelementRemove and topRef. An absent or unrecognised
	 * usage falls back to Append. The defaults are a space for appendSeparator and '|' between
	 * names and values (',' for Subelement), and attributes can override both.
	 */
	private void processGMSMappingBuckets(Document resultDoc) {
		for(Element GMBElement:allGMBs_){
			String attrNames = GMBElement.getAttribute(GMB_ATTR_NAME);
			String attrValues = GMBElement.getAttribute(GMB_ATTR_VALUE);
			String targetObjectId = GMBElement.getAttribute(GMB_ITEM_ID);
			String appendDelimiter = " ";
			int gmbType = GMS_USAGE_APPEND_INT;

			if(GMBElement.hasAttribute(GMB_APPEND_DELIMITER)){
				appendDelimiter = GMBElement.getAttribute(GMB_APPEND_DELIMITER);
			}
			
			String gmbUsage = null;
			if(GMBElement.hasAttribute(GMB_USAGE)) {
				gmbUsage = GMBElement.getAttribute(GMB_USAGE);
			}else if(GMBElement.hasAttribute(GMB_USAGE_UC)) {
				gmbUsage = GMBElement.getAttribute(GMB_USAGE_UC);
			}
			
			String attrDelimiter = "|";
			if (gmbUsage!=null){
				if(gmbUsage.equalsIgnoreCase(GMB_USAGE_APPEND)){
					gmbType = GMS_USAGE_APPEND_INT;
				}else if(gmbUsage.equalsIgnoreCase(GMB_USAGE_OVERWRITE)){
					gmbType = GMS_USAGE_OVERWRITE_INT;
				} else if(gmbUsage.equalsIgnoreCase(GMB_USAGE_SUBELEMENT)) {
					gmbType = GMS_USAGE_SUBELEMENT_INT;
					attrDelimiter = ",";
				} else if(gmbUsage.equalsIgnoreCase(GMB_USAGE_SUBELEMENT_APPEND)) {
					gmbType = GMS_USAGE_SUBELEMENT_APPEND_INT;
				} else if(gmbUsage.equalsIgnoreCase(GMB_USAGE_SUBELEMENT_REMOVE) || gmbUsage.equalsIgnoreCase(GMB_USAGE_REMOVE)) {
					// Removals wait for processGMSMappingBucketsForRemove, and topRef buckets wait
					// for processTraverse.
					continue;
				}else if(gmbUsage.equalsIgnoreCase(GMB_USAGE_APPENDTOSET)) {
					gmbType = GMS_USAGE_APPENDTOSET_INT;
				}else if(gmbUsage.equalsIgnoreCase(GMB_USAGE_CONVERTTOGUID)){
					gmbType = GMS_USAGE_CONVERTTOGUID_INT;
				}else if(gmbUsage.equalsIgnoreCase(GMB_USAGE_PSEUDOREF)){
					gmbType = GMB_USAGE_PSEUDOREF_INT;
				}else if(gmbUsage.equalsIgnoreCase(GMB_USAGE_FNVHASH)){
					gmbType = GMB_USAGE_FNVHASH_INT;
				}else if(gmbUsage.equalsIgnoreCase(GMB_USAGE_TOPREF) ){
					continue;
				} 
			}//end of if

			// An explicit attrSeparator wins over the usage default, including for Subelement.
			if(GMBElement.hasAttribute(GMB_ATTR_DELIMITER)){
				attrDelimiter = GMBElement.getAttribute(GMB_ATTR_DELIMITER); 
			}
			
			if(attrNames == null || attrNames.equals("") || attrValues == null || attrValues.equals("") 
					|| targetObjectId == null || targetObjectId.equals("")){
				continue;
			}//end of if
			// Ids in a list that are not in allElementsMap_ are skipped without notice.
			if(targetObjectId.contains(ID_LIST_SEPARATOR)) {
				StringTokenizer objIds = 	new StringTokenizer(targetObjectId, ID_LIST_SEPARATOR+"#");
				while (objIds.hasMoreTokens()) {
					String objId = objIds.nextToken();
					if (allElementsMap_.containsKey(objId)) {
						Element myElem = allElementsMap_.get(objId);
						processAttrs(attrNames, attrValues, attrDelimiter, gmbType, myElem, appendDelimiter, resultDoc);
					}//endof if
				}//endof while
			} else {
				 if (targetObjectId.startsWith("#")) {
      					targetObjectId = targetObjectId.substring(1);
				}
				if (allElementsMap_.containsKey(targetObjectId)) {
					Element myElem = allElementsMap_.get(targetObjectId);
					processAttrs(attrNames, attrValues, attrDelimiter, gmbType, myElem, appendDelimiter, resultDoc);
				}//end of if
			}//end of if
		}//end of for
	}//end of processGMSMappingBuckets
	
	/**
	 * A second pass over the same buckets, for Remove and SubelementRemove only. Unlike the first
	 * pass it does not require attrValues to be non-empty, and it passes appendSeparator as empty
	 * because neither removal uses it.
	 */
	private void processGMSMappingBucketsForRemove(Document resultDoc) {
		for(Element GMBElement:allGMBs_){
			String attrNames = GMBElement.getAttribute(GMB_ATTR_NAME);
			String attrValues = GMBElement.getAttribute(GMB_ATTR_VALUE);
			String targetObjectId = GMBElement.getAttribute(GMB_ITEM_ID);
			String attrDelimiter = "|";
			int iUsage = 0;
			if (GMBElement.hasAttribute(GMB_ATTR_DELIMITER)){
				attrDelimiter = GMBElement.getAttribute(GMB_ATTR_DELIMITER); 
			}
			String gmbUsage = null;
			if(GMBElement.hasAttribute(GMB_USAGE)) {
				gmbUsage = GMBElement.getAttribute(GMB_USAGE);
			}else if(GMBElement.hasAttribute(GMB_USAGE_UC)) {
				gmbUsage = GMBElement.getAttribute(GMB_USAGE_UC);
			}

			if (gmbUsage != null){
				if(gmbUsage.equalsIgnoreCase(GMB_USAGE_SUBELEMENT_REMOVE)) {
					iUsage = GMS_USAGE_SUBELEMENT_REMOVE_INT;
				} else if(gmbUsage.equalsIgnoreCase(GMB_USAGE_REMOVE)) {
					iUsage = GMS_USAGE_REMOVE_INT;
				}else {
					continue;
				}
			} else {
				continue;
			}
			
			if(attrNames == null || targetObjectId == null){
				continue;
			}

			if(targetObjectId.contains(ID_LIST_SEPARATOR)) {
				StringTokenizer objIds = 	new StringTokenizer(targetObjectId, ID_LIST_SEPARATOR+"#");
				while (objIds.hasMoreTokens()) {
					String objId = objIds.nextToken();
					if (allElementsMap_.containsKey(objId)) {
						Element myElem = allElementsMap_.get(objId);
						processAttrs(attrNames, attrValues, attrDelimiter, iUsage, myElem, "", resultDoc);
					}//endof if
				}//endof while
			} else {
					 if (targetObjectId.startsWith("#")) {
	      					targetObjectId = targetObjectId.substring(1);
					}
					if (allElementsMap_.containsKey(targetObjectId)) {
						Element myElem = allElementsMap_.get(targetObjectId);
						processAttrs(attrNames, attrValues, attrDelimiter, iUsage, myElem, "", resultDoc);
					}//end of if
			}//end of if
		}//end of for
		
	}//end of processGMSMappingBucketsForRemove
	
	/**
	 * Joins with the delimiter only when a value already exists: ('a', 'b', ';') gives 'a;b' and
	 * ('', 'b') gives 'b'.
	 */
	private static String appendToString(String currentArrayValue, String newArrayElement, String arrayDelimiter) {
		String rvalue = currentArrayValue;
		if (currentArrayValue.length() > 0)
			rvalue = currentArrayValue + arrayDelimiter + newArrayElement;
		else
			rvalue = newArrayElement;
		return rvalue;
	}
	
	/**
	 * Splits attrNames and attrValues in step on attrDelimiter and hands each name-value pair to
	 * processSingleAttr. Splitting happens only when attrNames contains the delimiter; otherwise
	 * the whole value string goes to the single name.
	 */
	private void processAttrs(String attrNames, String attrValuesStr, String attrDelimiter, int iUsage, Element element, 
			String appendDelimiter, Document resultDoc) {
		
		String attrValues = attrValuesStr;
		if(attrDelimiter != null && !attrDelimiter.equals("") && attrNames.contains(attrDelimiter)) {
			// An empty slot between two delimiters is replaced by a marker so that the pairing
			// below still finds it, and the marker turns back into an empty value. Example: names
			// 'a|b|c' and values '1||3' give the pairs a=1, b='' and c=3.
			String emptyVal = attrDelimiter + attrDelimiter;
			if(attrValues.contains(emptyVal)) {
				attrValues = attrValues.replace(emptyVal, attrDelimiter+"GMS_EMPTY_STRING"+attrDelimiter);
			}

			int delimLen = attrDelimiter.length();
			int startIndex1 = 0;
			int startIndex2 = 0;
			
			// A leading delimiter is dropped from each list so that the first pair does not start
			// empty.
			if(attrNames.startsWith(attrDelimiter)) {
				attrNames = attrNames.substring(delimLen);
			}
			if(attrValues.startsWith(attrDelimiter)) {
				attrValues = attrValues.substring(delimLen);
			}
			
			String nextAttr, nextValue;
			int attrNamesLen = attrNames.length();
			int endIndex1 = attrNames.indexOf(attrDelimiter, startIndex1);
			int endIndex2 = attrValues.indexOf(attrDelimiter, startIndex2);
			// Pairing stops as soon as either list has no further delimiter, and the remaining
			// name then takes the whole rest of the values. Example: names 'a|b' and values
			// '1|2|3' give a=1 and b='2|3'.
			while(endIndex1 > 0 && endIndex2 > 0) {
				nextAttr = attrNames.substring(startIndex1, endIndex1);	
				nextValue = attrValues.substring(startIndex2, endIndex2);				
				if("GMS_EMPTY_STRING".equals(nextValue)) { 
					nextValue = "";
				}
				processSingleAttr(nextAttr, nextValue, iUsage, element, appendDelimiter, attrDelimiter, resultDoc);
				startIndex1 = endIndex1 + delimLen;
				startIndex2 = endIndex2 + delimLen;
				endIndex1 = attrNames.indexOf(attrDelimiter, startIndex1);
				endIndex2 = attrValues.indexOf(attrDelimiter, startIndex2);
			}//end of while
			// A names list that ends in the delimiter leaves nothing here, so no trailing pair is
			// processed.
			if(startIndex1 < attrNamesLen) {
				nextAttr = attrNames.substring(startIndex1);
				nextValue = attrValues.substring(startIndex2);
				if("GMS_EMPTY_STRING".equals(nextValue)) { 
					nextValue = "";
				}
				processSingleAttr(nextAttr, nextValue, iUsage, element, appendDelimiter, attrDelimiter, resultDoc);		
			}//end of if		
		}else {
			if("GMS_EMPTY_STRING".equals(attrValues)) { 
				attrValues = "";
			}
			processSingleAttr(attrNames, attrValues, iUsage, element, appendDelimiter, attrDelimiter, resultDoc);			
		}//end of if
	}//end of processAttrs

	/**
	 * Applies one name-value pair to the element according to the usage code; a code it does not
	 * recognise changes nothing.
	 */
	private void processSingleAttr(String attrName, String attrValue, int iUsage, Element element, 
			String appendDelimiter, String attrDelimiter, Document resultDoc) {
		if(attrName == null|| attrName.equals("")) {
			return;
		}//end of if
		try {
			if(iUsage == GMS_USAGE_APPEND_INT) {
				String currValue = "";
				if (element.hasAttribute(attrName)) {
				 	// The existing value is trimmed before appending, so ' x ' plus 'y' with a
				 	// space delimiter gives 'x y'.
				 	currValue = element.getAttribute(attrName).trim();
				}
				String newVal = appendToString(currValue, attrValue, appendDelimiter);
				element.setAttribute(attrName, newVal);
			}//endof if
			else if (iUsage == GMS_USAGE_OVERWRITE_INT) {
				// A name like 'GSI.label' addresses the identity element instead: the part after
				// the first dot is set there, and nothing happens if the element has no identity.
				if (attrName.contains(".") && attrName.startsWith("GSI")) {
					attrName = attrName.substring(attrName.indexOf(".")+1);
					Element gsIDelem = GSIdentityUtil.getUnprefixedIdentityElement(element);
					if (gsIDelem != null) {
						gsIDelem.setAttribute(attrName, attrValue);
					}
				} else {	
					element.setAttribute(attrName,attrValue);
				}
			}//endof if			
			else if(iUsage == GMS_USAGE_REMOVE_INT){
				// Remove ignores the value; only the attribute name matters.
				if(element.hasAttribute(attrName)){
					element.removeAttribute(attrName);
				}//end of if
			}//end of if			
			else if (iUsage == GMS_USAGE_APPENDTOSET_INT) {
				// A space-separated value is first reduced to distinct tokens, which come back in
				// HashSet order rather than input order, joined by single spaces.
				if (attrValue.contains(" ")) {
					Set<String> attrValueSet = new HashSet<String>();
					StringTokenizer st = new StringTokenizer(attrValue, " ");
					while (st.hasMoreTokens()) {
						attrValueSet.add(st.nextToken());
					}//end of while
					String tmp = attrValueSet.toString();
					if (tmp.contains(", ")) {
						tmp = tmp.replaceAll(", ", " ");
					}//end of if
					if (tmp.startsWith("[")) {
						tmp = tmp.substring(1);
					}//end of if
					if (tmp.endsWith("]")) {
						tmp = tmp.substring(0, tmp.length() - 1);
					}//end of if
					attrValue = tmp;
				}//end of if
				if (!element.hasAttribute(attrName)) {
					element.setAttribute(attrName, attrValue);
				} else {
					Set<String> currValSet = new HashSet<String>();
					String currValue = element.getAttribute(attrName).trim();
					// Existing tokens are split on every character of appendSeparator, and the
					// value is appended only if it does not already appear whole among them.
					// Current 'A B' with value 'B' is unchanged; with 'C' it becomes 'A B C'.
					if (currValue.contains(appendDelimiter)) {
						StringTokenizer values = new StringTokenizer(currValue,	appendDelimiter);
						while (values.hasMoreTokens()) {
							currValSet.add(values.nextToken());
						}//end of while
					} else {
						currValSet.add(currValue);
					}//end of if
					if (!currValSet.contains(attrValue)) {
						String newVal = appendToString(currValue, attrValue, appendDelimiter);
						element.setAttribute(attrName, newVal);
					}//end of if					
				}//end of if
			}//end of if
			else if(iUsage == GMS_USAGE_SUBELEMENT_INT) {
				// A new list element is appended on each call, even if one with the same name
				// already exists.
				Element newListElem  = resultDoc.createElementNS(TARGET_SCHEMA_URL, attrName);
				// With ',' the tokenizer also splits on spaces, so 'x, y' gives Value x and Value
				// y without a leading blank; a value that contains a space is split as well.
				String tokDelim = attrDelimiter.equals(",") ? ", " : attrDelimiter;
				if(attrValue.contains(attrDelimiter)) {
					Element newValueElem;
					StringTokenizer valueTokens = new StringTokenizer(attrValue, tokDelim);
					while (valueTokens.hasMoreTokens()) {
						String nextValue = valueTokens.nextToken();
						newValueElem = resultDoc.createElementNS(TARGET_SCHEMA_URL, TCE_VALUE_ELEM_NAME);
						newValueElem.setTextContent(nextValue);
						newListElem.appendChild(newValueElem);
					}//end of while
				}else {
					Element newValueElem = resultDoc.createElementNS(TARGET_SCHEMA_URL, TCE_VALUE_ELEM_NAME);
					newValueElem.setTextContent(attrValue);
					newListElem.appendChild(newValueElem);
				}//end of if
				element.appendChild(newListElem);
			}else 	if (iUsage == GMS_USAGE_SUBELEMENT_APPEND_INT) {
				// getElementsByTagName searches all descendants. One match is reused, no match
				// creates the list, and more than one match leaves the element unchanged.
				NodeList listNodes = element.getElementsByTagName(attrName);
				int nListNode = listNodes == null ? 0 : listNodes.getLength();
				Element listElem = null;
				if (nListNode == 0) {
					listElem = resultDoc.createElementNS(TARGET_SCHEMA_URL, attrName);
					element.appendChild(listElem);
				} else if (nListNode <= 1) {
					listElem = (Element) listNodes.item(0);
				}//end of if
				if (listElem != null) {
					Element newValueElem = resultDoc.createElementNS(TARGET_SCHEMA_URL, TCE_VALUE_ELEM_NAME);
					newValueElem.setTextContent(attrValue);
					listElem.appendChild(newValueElem);
				}//end of if

			}//end of if
			else if (iUsage == GMS_USAGE_SUBELEMENT_REMOVE_INT) {
				NodeList listNodes = element.getElementsByTagName(attrName);
				int nListNode = listNodes == null ? 0 : listNodes.getLength();
				Element listElem = null;
				// As with SubelementAppend, a missing list is created, here empty, so nothing is
				// removed from it.
				if (nListNode == 0) {
					listElem = resultDoc.createElementNS(TARGET_SCHEMA_URL, attrName);
					element.appendChild(listElem);
				} else if (nListNode <= 1) {
					listElem = (Element) listNodes.item(0);
				}//end of if
				if (listElem != null) {
					NodeList valueNodes = listElem.getElementsByTagName(TCE_VALUE_ELEM_NAME);
					int nValueNode = valueNodes == null ? 0	: valueNodes.getLength();
					Element valueElem = null;
					// Every Value whose text equals attrValue exactly is removed, not just the
					// first. The list is live, so it is walked from the end.
					if (nValueNode != 0 && nValueNode >= 1) {
						for (int nlx = nValueNode - 1; nlx >= 0; nlx--) {
							valueElem = (Element) valueNodes.item(nlx);
							if (valueElem != null) {
								String elemValue = valueElem.getTextContent();
								if(elemValue.equals(attrValue)) {
									valueElem.getParentNode().removeChild(valueElem);	
								}//end of if
							}//end of if
						}//end of for
					}//end of if
				}//end of if				
			}//end of if
			else if (iUsage == GMS_USAGE_CONVERTTOGUID_INT) {
				// Only values of 1 to 24 characters are converted: a 14-character value goes
				// through convertUidToGuid and any other length through convertObidToGuid. Empty
				// values and values of 25 or more characters leave the attribute untouched.
				if (attrValue.length() > 0 && attrValue.length() < 25) {
					element.setAttribute(attrName, attrValue.length() == 14 ? UIDUtil.convertUidToGuid(attrValue)
							: UIDUtil.convertObidToGuid(attrValue));
				}//end of if
			}else if (iUsage == GMB_USAGE_PSEUDOREF_INT) {
				// attrValue is the label plus split_token key collected in findKeyElements; a key
				// with no matching element sets nothing.
				Element prElem = allPRElemsMap_ == null ? null : allPRElemsMap_.get(attrValue);
				if(prElem != null) {
					Element gsidElem = GSIdentityUtil.getUnprefixedIdentityElement(prElem);
					if(gsidElem != null) {
						String elemIdPtr = "#" + gsidElem.getAttribute("elemId");
						if(debug_) {
							System.out.println(" pseudoRef: setting attrName="+attrName+"; elemIdPtr = "+elemIdPtr);	
						}//end of if
						element.setAttribute(attrName, elemIdPtr);
					}//end of if
				}//end of if			
			}else if (iUsage == GMB_USAGE_FNVHASH_INT) {
					// appendSeparator 'prefix=H' puts H before the hash. 'prefix=' yields no
					// prefix, because split drops trailing empty parts, and a value whose first
					// part is not 'prefix' yields none either.
					String pfx = "";
					if (appendDelimiter != null && appendDelimiter.contains("=")) {
						String[] ss = appendDelimiter.split("=");
						if ("prefix".equalsIgnoreCase(ss[0])) {
							if (ss.length > 1 && ss[1] != null) {
								pfx = ss[1];
							}
						}
					}					
					int hv = fnvHash(attrValue);
					element.setAttribute(attrName, pfx + Integer.toString(hv));					
			}
		}catch(DOMException ex) {			
		   if(ex.code == DOMException.INVALID_CHARACTER_ERR) {
			   MapperLog.getLogger().log(Level.SEVERE,"Invalid character specified in GMSCrossFactorSetAttrs.attrName: <"+attrName+">" + ex.getMessage(), ex);
		   }else {
			   MapperLog.getLogger().log(Level.SEVERE,"Post-processing of GMSCrossFactorSetAttrs element failed due to " + ex.getMessage(), ex);
		   }
		   throw ex;
		}//end of catch
	}//end of processSingleAttr
	
	/**
	 * Detaches every bucket collected in findKeyElements from its parent, so that none remain in
	 * the output document.
	 */
	public void cleanupGMSMappingBuckets() {
		for(Element GMBElement:allGMBs_){
			GMBElement.getParentNode().removeChild(GMBElement);			
		}//end of for

	}//end of cleanupGMSMappingBuckets

	/**
	 * Returns true as soon as the element has any one of the names; a null set, as when no topRef
	 * bucket exists, gives false.
	 */
	public boolean hasTraversalAttr(Element element, Set<String> travAttrs) {
		if(travAttrs == null) {
			return false;
		}//end of if
		Iterator<String> iter = travAttrs.iterator();
		while(iter.hasNext()) {
			if(element.hasAttribute(iter.next())) {
				return true;
			}//end of if
		}//end of while
		return false;
	}//end of hasTraversalAttr
	
	/**
	 * Standard 32-bit FNV offset basis and prime.
	 */
	private static final int kFNVOffset = 0x811C9DC5;
	private static final int kFNVPrime = 0x01000193;
	
	// 32-bit FNV-1a over the string's chars, returned as a non-negative value
	public int fnvHash(String k) {
		int rv = kFNVOffset;
		int len = k.length();
		for (int i = 0; i < len; ++i) {
			// Each char is XORed in before the multiply. The int multiplication wraps modulo 2^32,
			// which is the 32-bit arithmetic the hash relies on.
			rv ^= 0xffff & k.charAt(i);
			rv *= kFNVPrime;
		}
		return Math.abs(rv);
	}

}//end of class
