package com.teamcenter.datamapper.mapperengine.postprocess;

import com.teamcenter.datamapper.config.SystemConfig;
import com.teamcenter.datamapper.mapperengine.MapperEngineManager;
import com.teamcenter.datamapper.mapperengine.extension.MapperEngineExtension;
import com.teamcenter.datamapper.utils.GSIdentityUtil;
import com.teamcenter.datamapper.utils.XMLUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Post-processing step that moves relations off each ProxyObj onto the object that owns the proxy,
 * then deletes the proxies and their owning relations. It runs only when the target config sets
 * proeDtMdlStcFixRequired.
 */
public class ProxyObjHandler extends MapperEngineExtension {

	private static final String ID_ATTR_NAME = "elemId";
	private static final String PROXYOBJ_ELEMENT_NAME = "ProxyObj";
	private static final String LEFT_ATTR_NAME = "Left";
	private static final String RIGHT_ATTR_NAME = "Right";
	/**
	 * All three maps are keyed by the GSIdentity elemId, so elements sharing an id overwrite each
	 * other and only the last one is kept.
	 */
	private Map<String, Element> allProxyObjMap = new HashMap<String, Element>();
	private Map<String, Element> allRelationsMap = new HashMap<String, Element>();
	private Map<String, Element> allOthersMap = new HashMap<String, Element>();
	private SystemConfig targetConfig_;


	@Override
	public void controlFileReader(Document controlFile, MapperEngineManager mapperEngineManager) {
		targetConfig_ = mapperEngineManager.getTargetConfig();
	}
	
	
	@Override
	public Document postProcessing(Document inputDoc, Document resultDoc) {
		
		if ( resultDoc == null || resultDoc.getDocumentElement() == null )
			return resultDoc;
		
		//Continue with the program only when the targetConfig specifies it
		if ( !targetConfig_.getProperty("proeDtMdlStcFixRequired", false) )
			return resultDoc;

		// Traverse all ProxyObj's. For each ProxyObj find the corresponding
		// relations object, then get the other object from the relations object.
		// Now find all relations objects where this id is Left operand.
		// For each of such relations replace the Left operand with the
		// parent id.
		// Remove the relations associated with the ProxyObj
		// Remove the ProxyObjs

		Element resultDocrootElement = resultDoc.getDocumentElement();
		// An earlier document's elements must not be processed again.
		allProxyObjMap.clear();
		allRelationsMap.clear();
		allOthersMap.clear();
		// The order matters. fixRelations needs each proxy's owning relation still in place to
		// find the parent, and only removeDummyObjects deletes it.
		findKeyElements(resultDocrootElement);
		fixRelations();
		removeDummyObjects();

		return resultDoc;
	}
	
	
	private void findKeyElements(Element resultDocrootElement) {
		List<Element> allElems = XMLUtil.getElementsByTagName(resultDocrootElement, null);
		for (Element element : allElems) {
			if( PROXYOBJ_ELEMENT_NAME.equals(element.getNodeName()) ){
				allProxyObjMap.put(GSIdentityUtil.getUnprefixedIdentity(element), element);
			} else if ( element.hasAttribute(LEFT_ATTR_NAME) && element.hasAttribute(RIGHT_ATTR_NAME) ) {
				allRelationsMap.put(GSIdentityUtil.getUnprefixedIdentity(element), element);
			} else {
				allOthersMap.put(GSIdentityUtil.getUnprefixedIdentity(element), element);
			}
		}
	}
	
	
	private void fixRelations() {
		String parentId = null;
		for (Element proxyObj : allProxyObjMap.values()){
			// Reset for every proxy, so a proxy with no owner never inherits the previous proxy's
			// parent.
			parentId = null;
			String proxyId = getIdentityAttr(proxyObj, ID_ATTR_NAME);

			// Now find the parent for this proxyObject
			Element parentRel = findOwningObj(proxyId);
			if ( parentRel != null )
				parentId = parentRel.getAttribute(LEFT_ATTR_NAME);
			
			// Now find that relation where proxy object is a left operator
			for (Element relObj : allRelationsMap.values()){
				String leftID = relObj.getAttribute(LEFT_ATTR_NAME);
				// Relations point at objects as "#" + elemId, so proxy "p1" matches Left="#p1".
				if ( leftID.equals("#" + proxyId) ) {
					// Replace the replicate relation with the left attribute set to parentId
					if ( parentId != null ){
						// When the proxy has no owner, the relation is dropped with no
						// replacement. The deep copy goes last among its siblings and takes the
						// original's place in allRelationsMap, so a later proxy it owns or starts
						// from finds the copy.
						Element newRelObj = (Element)relObj.cloneNode(true);
						newRelObj.setAttribute(LEFT_ATTR_NAME, parentId);
						relObj.getParentNode().appendChild(newRelObj);
						allRelationsMap.put(GSIdentityUtil.getUnprefixedIdentity(newRelObj), newRelObj);
					}
					// now remove the original relation
					relObj.getParentNode().removeChild(relObj); 
				}
			}
		}
	}
	
	
	private void removeDummyObjects() {
		for (Element proxyObj : allProxyObjMap.values()){
			String proxyId = getIdentityAttr(proxyObj, ID_ATTR_NAME);
			// Now find the parent for this proxyObject
			Element parentRel = findOwningObj(proxyId);
			if ( parentRel != null ){
				parentRel.getParentNode().removeChild(parentRel);
			}
			// The proxy is removed even when no owning relation was found.
			proxyObj.getParentNode().removeChild(proxyObj);
		}
	}
	
	
	// Find the relation, still in the document, for which the elementID is the right op. 
	// If not found return null.
	private Element findOwningObj(String elementID) {
		for (Element relObj : allRelationsMap.values()){
			String rightID = relObj.getAttribute(RIGHT_ATTR_NAME);
			if ( rightID.equals("#" + elementID) && relObj.getParentNode() != null ){
				return relObj;
			}
		}
		return null;
	}
	
	
	/**
	 * Returns null when the element has no GSIdentity descendant.
	 */
	private static String getIdentityAttr(Element element, String attrName){
		Element  identity = GSIdentityUtil.getUnprefixedIdentityElement(element);
		return identity == null ? null : identity.getAttribute(attrName);
	}

}
