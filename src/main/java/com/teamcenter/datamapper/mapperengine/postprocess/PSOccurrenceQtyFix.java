package com.teamcenter.datamapper.mapperengine.postprocess;

import com.teamcenter.datamapper.config.SystemConfig;
import com.teamcenter.datamapper.mapperengine.MapperEngineManager;
import com.teamcenter.datamapper.mapperengine.extension.MapperEngineExtension;
import com.teamcenter.datamapper.utils.GSIdentityUtil;
import com.teamcenter.datamapper.utils.MapperLog;
import com.teamcenter.datamapper.utils.XMLUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * <p>PSOccurrenceQtyFix.java</p>
 * 
 * This class is a post processing extension class for the MapperEngine
 * It clones PSOccurrence elements according to their 'qty_value' values
 * This extension is invoked by the MapperEngine before output is generated
 */
public class PSOccurrenceQtyFix extends MapperEngineExtension
{
    private static final String PSOCCURRENCE_ELEMENT_NAME = "PSOccurrence";
    private static final String ID_ATTR_NAME = "elemId";
    private static final String QTY_VALUE_ATTR_NAME = "qty_value";
    private static final String OWNING_SITE_ATTR_NAME = "owning_site";

    /**
     * Shared static counter. It is reset and raised above the highest existing elemId on each
     * enabled run, so new ids do not collide with ids already in the document.
     */
    private static int maxId_ = 0;
    // keys are the unprefixed identities of the PSOccurrence elements
    private Map<String, Element> allPSOccurrenceMap_ = new HashMap<String, Element>();

    private SystemConfig targetConfig_;
    
    public PSOccurrenceQtyFix()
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
        // only need targetConfig to determine if this processing is required.
        targetConfig_ = mapperEngineManager.getTargetConfig();
    }

    @Override
    public Document postProcessing(Document inputDoc, Document resultDoc)
    {
        if  (resultDoc != null && resultDoc.getDocumentElement() != null &&
             targetConfig_.getProperty("PSOccurrenceQtyFixRequired", false))
        {
            // The reset must come before findKeyElements, which recomputes the maximum starting
            // from this value.
            maxId_ = 0;
            allPSOccurrenceMap_.clear();
            
            findKeyElements(resultDoc.getDocumentElement());
            
            clonePSOccurrencesIfNecessary();
            
            return resultDoc;
        }
        else // not supervised
        {
            return resultDoc;
        }
    }
    
    private void findKeyElements(Element resultDocrootElement)
    {
        List<Element> allElems = XMLUtil.getElementsByTagName(resultDocrootElement, null);
        
        for (Element element:allElems)
        {
            String elemId = element.getAttribute(ID_ATTR_NAME);
            if (elemId != null && elemId.length() > 0)
            {
                try
                {
                    int idNum = 0;
                    // Accepts "id42" (read as 42) and plain "10" (read as 10). Any other form is
                    // logged and does not affect the maximum.
                    if(elemId.startsWith("id"))
                        idNum = Integer.parseInt(elemId.substring(2));
                    else // such as "10"
                        idNum = Integer.parseInt(elemId);
                    maxId_ = Math.max(maxId_, idNum);
                }
                catch(NumberFormatException nfe)
                {
                    MapperLog.getLogger().log(Level.WARNING, "WARNING - bad elemId: <" + elemId + ">");
                }
            }

            if (PSOCCURRENCE_ELEMENT_NAME.equals(element.getNodeName()))
            {
                // Keyed by unprefixed identity. A later PSOccurrence with the same identity
                // replaces the earlier one, so only one of them is cloned.
                allPSOccurrenceMap_.put(GSIdentityUtil.getUnprefixedIdentity(element), element);
            }
        }

        // For example, a highest id of "id57" makes the first new id "id67".
        maxId_ += 10; // leave a few spare ids above the highest one found

    } // end findKeyElements()
    

    private void clonePSOccurrencesIfNecessary()
    {
        // Clones are appended to the DOM but not added to the map, so they are never cloned again
        // during this loop.
        for (Element pso : allPSOccurrenceMap_.values())
        {   
        	// The default of 1 applies when qty_value is missing, empty or not an integer. With 1,
        	// zero or a negative value, the loop below makes no clones.
        	int iqty=1;
            String qtyStr = pso.getAttribute(QTY_VALUE_ATTR_NAME);
        	try{
        		iqty = Integer.parseInt(qtyStr);
        	}catch (NumberFormatException e) {
        		String errorString = "Warning - Quantity attr value not an integer: <" + qtyStr +
        		">; setting to '1'";
        		MapperLog.getLogger().log(Level.SEVERE, errorString);
        	}

            // each clone gets the old split token with an additional string appended,
            // '1' for the first, '2' for the second, etc. to know which is which.

            String oldSplitToken = getIdentityAttr(pso, "split_token");
            String oldClass = getIdentityAttr(pso, "class");
            // A qty_value of 3 makes two clones, with split tokens old+"1" and old+"2". The
            // original counts as the third occurrence.
            for(int ii=1; ii<iqty; ++ii)
            {
            	Element newPSO = (Element) pso.cloneNode(true);
            	newPSO.setAttribute("qty_value", "");
            	
            	String uniqueIdTag = String.valueOf(ii);
            	String newSplitToken = oldSplitToken + uniqueIdTag;
            	setIdentity(newPSO, newSplitToken, oldClass, pso,
                    "suggestedSeedOffset");

            	pso.getParentNode().appendChild(newPSO);
            }
            // The original is replaced by a copy with an empty qty_value, placed at the end of the
            // same parent. It therefore follows its clones and keeps its own elemId and identity.
            // This happens for any non-empty qty_value, including "1".
            if(!"".equals(pso.getAttribute(QTY_VALUE_ATTR_NAME)))
            {
                Element newPSO = (Element) pso.cloneNode(true);
                newPSO.setAttribute("qty_value", "");
                pso.getParentNode().appendChild(newPSO);
                pso.getParentNode().removeChild(pso);
            }

        }
    }


    // needed 'setIdentity()' to calculate next available elemId value
    private static String getNextAvailableId()
    {
        return "id" + maxId_++;
    }


    private static String getIdentityAttr(Element element, String attrName)
    {
        Element identity = GSIdentityUtil.getUnprefixedIdentityElement(element);
        return identity == null ? null : identity.getAttribute(attrName);
    }

    /**
     * Uses two new ids per call, one for the element and one for its first GSIdentity. For
     * example, a counter at 67 gives "id67" and "id68". Clones keep the parent's label and system
     * and differ only by split_token.
     */
    private static void setIdentity(Element element, String idSplitToken, String idClass, 
                                    Element parentElem, String seedAttrName) 
    {
        element.setAttribute("elemId", getNextAvailableId());
        element.setAttribute(OWNING_SITE_ATTR_NAME, parentElem.getAttribute(OWNING_SITE_ATTR_NAME));

        NodeList nodeList = element.getElementsByTagName("GSIdentity");

        if (nodeList != null && nodeList.getLength() >= 1) 
        {
            Element myElem = (Element) nodeList.item(0);
            String idLabel     = getIdentityAttr(parentElem, "label"); // use old label (default functionality)
            myElem.setAttribute("elemId",       getNextAvailableId());    //  new elemID for each GSIdentity
            myElem.setAttribute("label",        idLabel);
            myElem.setAttribute("class",        idClass);
            myElem.setAttribute("split_token",  idSplitToken);
            myElem.setAttribute("system",       getIdentityAttr(parentElem, "system"));

            // Exactly one of the two seed attributes receives the label, and the other is set to
            // "".
            if (seedAttrName.equals("suggestedIdSeed")) 
            {
                myElem.setAttribute("suggestedIdSeed",     idLabel);
                myElem.setAttribute("suggestedSeedOffset", "");  // Do not set seed offset when seed is set
            }
            else
            {
                myElem.setAttribute("suggestedIdSeed",     "");  // Do not set seed when seed offset is set.
                myElem.setAttribute("suggestedSeedOffset", idLabel);
            }

        }
    }
}
