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
 * <p>ProeDtMdlStcFix.java</p>
 * 
 * This is a post processing extension class for the MapperEngine.
 * It re-attaches DtMdlStc relations from ProxyObj elements to their owners
 * and removes the ProxyObj elements.
 * This extension is invoked by the MapperEngine before output is generated
 */
public class ProeDtMdlStcFix extends MapperEngineExtension
{
    private static final String ID_ATTR_NAME = "elemId";
    private static final String PROXYOBJ_ELEMENT_NAME = "ProxyObj";
    private static final String DTMDLSTC_ELEMENT_NAME = "DtMdlStc";
    private static final String JT_ELEMENT_NAME = "JT";
    private static final String LEFT_ATTR_NAME = "Left";
    private static final String RIGHT_ATTR_NAME = "Right";
    
    // keys are the unprefixed identities of the ProxyObj elements
    private Map<String, Element> allProxyObjMap_ = new HashMap<String, Element>();
    // keys are the unprefixed identities of the DtMdlStc elements
    private Map<String, Element> allDtMdlStcMap_ = new HashMap<String, Element>();
    // keys are the unprefixed identities of the JT elements
    private Map<String, Element> allJTMap_ = new HashMap<String, Element>();
    
    private SystemConfig targetConfig_;
    
    public ProeDtMdlStcFix()
    {
    }
    
    /**
     * Reads the control file and initialize necessary objects
     * The invoking class passes itself - this gives the extension class access 
     * to the config files that the MapperEngineClass has access to
     * @param controlFile - the control file
     * @param mapperEngineManager - the invoking MapperEngine Manager
     */
    @Override
    public void controlFileReader(Document controlFile, MapperEngineManager mapperEngineManager)
    {
        targetConfig_ = mapperEngineManager.getTargetConfig();
    }
    
    /**
     * Does all the post processing work
     */
    @Override
    public Document postProcessing(Document inputDoc, Document resultDoc)
    {
        // Runs only when the target config sets proeDtMdlStcFixRequired. Otherwise the document is
        // returned unchanged.
        if  (resultDoc != null && resultDoc.getDocumentElement() != null)
        {
            if  (targetConfig_.getProperty("proeDtMdlStcFixRequired", false) == false)
            {
                return resultDoc;
            }
            
            // Relations must be rewired before the proxies are removed. Rewiring reads the Left of
            // the relation that points at each ProxyObj, and removeDummyObjects deletes that
            // relation. An earlier document's elements must not be processed again.
            allProxyObjMap_.clear();
            allDtMdlStcMap_.clear();
            allJTMap_.clear();
            findKeyElements(resultDoc.getDocumentElement());
            fixDtMdlStcRelations();
            removeDummyObjects();
            
            return resultDoc;
        }
        else // not supervised
        {
            return resultDoc;
        }
    }
    
    /**
     * Finds all the key elements in the result document
     * The maintained objects are ProxyObj, DtMdlStc and JT
     * @param resultDocrootElement
     */
    private void findKeyElements(Element resultDocrootElement)
    {
        List<Element> allElems = XMLUtil.getElementsByTagName(resultDocrootElement, null);
        
        for (Element element:allElems)
        {
            // Exact node-name match, so prefixed ProxyObj, DtMdlStc or JT elements are not
            // collected.
            if (PROXYOBJ_ELEMENT_NAME.equals(element.getNodeName()))
            {
                allProxyObjMap_.put(GSIdentityUtil.getUnprefixedIdentity(element), element);
            }
            else if(DTMDLSTC_ELEMENT_NAME.equals(element.getNodeName()))
            {
                allDtMdlStcMap_.put(GSIdentityUtil.getUnprefixedIdentity(element), element);
            }
            else if(JT_ELEMENT_NAME.equals(element.getNodeName()))
            {
                allJTMap_.put(GSIdentityUtil.getUnprefixedIdentity(element), element);
            }
        }
    }
    
    /**
     * For every ProxyObj, each DtMdlStc whose Left is the ProxyObj is replaced
     * by a copy whose Left is the Left of the DtMdlStc owning the ProxyObj.
     * Without such an owner the DtMdlStc is just removed.
     */
    private void fixDtMdlStcRelations()
    {
        String parentId = null;
        
        for (Element proxyObj:allProxyObjMap_.values())
        {
            // Reset for each proxy, so the owner of one proxy is never applied to the relations of
            // another.
            parentId = null;
            // Relations refer to the proxy as "#" plus the elemId of its GSIdentity, not of the
            // ProxyObj element.
            String proxyId = getIdentityAttr(proxyObj, ID_ATTR_NAME);
            // the relation whose Right is the ProxyObj
            Element parentRel = findOwningRelation(proxyId);
            // Example: a relation with Left "#id2" and Right "#id5" owns proxy "id5". A DtMdlStc
            // with Left "#id5" and Right "#id9" is then replaced by a copy with Left "#id2" and
            // Right "#id9".
            if(parentRel != null)
                parentId = parentRel.getAttribute(LEFT_ATTR_NAME); 
            
            for (Element dtMdlStc:allDtMdlStcMap_.values())
            {
                String leftID = dtMdlStc.getAttribute(LEFT_ATTR_NAME);
                
                if (leftID.equals("#"+proxyId))
                {
                    // With no owning relation, parentId stays null and the matching relations are
                    // removed without any replacement.
                    if(parentId != null)
                    {
                        // The copy is appended to the same parent and takes the original's place
                        // in the map, so a later proxy it owns or starts from finds the copy.
                        Element newDtMdlStc = (Element)dtMdlStc.cloneNode(true);
                        newDtMdlStc.setAttribute(LEFT_ATTR_NAME, parentId);
                        dtMdlStc.getParentNode().appendChild(newDtMdlStc);
                        allDtMdlStcMap_.put(GSIdentityUtil.getUnprefixedIdentity(newDtMdlStc), newDtMdlStc);
                    }
                    dtMdlStc.getParentNode().removeChild(dtMdlStc);
                }
            }
        }
    }
    
    /**
     * Removes the ProxyObj elements and the relations pointing to them
     */
    private  void removeDummyObjects()
    {
        for (Element proxyObj:allProxyObjMap_.values())
        {
            // The owner's Left has already been copied into the rewired relations, so removing the
            // owning relation drops only the link to the proxy.
            String proxyId = getIdentityAttr(proxyObj, "elemId");
            // the relation whose Right is the ProxyObj
            Element parentRel = findOwningRelation(proxyId);
            if(parentRel != null)
                parentRel.getParentNode().removeChild(parentRel);
            
            proxyObj.getParentNode().removeChild(proxyObj);
        }
    }
    
    /**
     * Finds the DtMdlStc relation, still in the document, whose Right attribute points to 'elementID'
     * @param elementID
     * @return the relation, or null if none is found
     */
    private Element findOwningRelation(String elementID)
    {
        // Returns the first match in HashMap iteration order. If several relations point at the
        // same id, which one is returned is not fixed.
        for (Element dtMdlStc:allDtMdlStcMap_.values())
        {
            String rightID = dtMdlStc.getAttribute(RIGHT_ATTR_NAME);
            if (rightID.equals("#" +elementID) && dtMdlStc.getParentNode() != null)
            {
                return dtMdlStc;
            }
        }
        return null;
    }

    /**
     * Reads an attribute of the element's unprefixed GSIdentity
     * @param element
     * @param attrName
     * @return the attribute value, or null if there is no GSIdentity
     */
    private static String getIdentityAttr(Element element, String attrName)
    {
        Element identity = GSIdentityUtil.getUnprefixedIdentityElement(element);
        return identity == null ? null : identity.getAttribute(attrName);
    }    
}
