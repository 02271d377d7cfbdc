/*
 * Merges repeated AssmStrc relations in a mapped result document into one relation that carries a
 * quantity, when the target configuration sets multiOccrFixRequired. postProcessing clears the
 * per-run maps, indexes every AssmStrc by its GSIdentity label, and counts the relations by Left,
 * Right and FindNumber. For each group of more than one, it removes the copies that have a
 * split_token and sets Quantity on the copy that has none. setIdentity and getNextAvailableId
 * stamp new elemId values from a counter shared by all instances.
 */
package com.teamcenter.datamapper.mapperengine.postprocess;

import com.teamcenter.datamapper.config.SystemConfig;
import com.teamcenter.datamapper.mapperengine.MapperEngineManager;
import com.teamcenter.datamapper.mapperengine.extension.MapperEngineExtension;
import com.teamcenter.datamapper.utils.GSIdentityUtil;
import com.teamcenter.datamapper.utils.StringUtil;
import com.teamcenter.datamapper.utils.XMLUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MultiOccurrenceFix extends MapperEngineExtension
{
    private static final String TARGET_SCHEMA_URL = "http://www.plmxml.org/Schemas/TcEntSchema";

    /**
     * Static, so ids continue across documents and instances; this class does not reset it, and
     * getNextAvailableId post-increments it, giving id0, id1 and so on.
     */
    private static int maxId_ = 0;

    private static final String ASSMSTRC_ELEMENT_NAME = "AssmStrc";
    private static final String LEFT_ATTR_NAME = "Left";
    private static final String RIGHT_ATTR_NAME = "Right";
    private static final String CREATION_DATE_ATTR_NAME = "CreationDate";
    private static final String LAST_MOD_DATE_ATTR_NAME = "LastUpdate";
    private static final String QUANTITY_ATTR_NAME = "Quantity";
    private static final String FINDNUMBER_ATTR_NAME = "FindNumber";
    
    // keys are the label attribute values of the GSIdentity element
    private Map<String, Element> allAssmStrcMap_ = new HashMap<String, Element>();
    
    // keys are "Left+Right+FindNumber", values are the number of occurrences
    private Map<String, Integer> allStrucRelMultiOccrMap_ = new HashMap<String, Integer>();

    private SystemConfig targetConfig_;
    /**
     * Template AssmStrc holding one empty GSIdentity, built by createEmptyObjectsWithGSID from the
     * first document processed and kept outside that document's tree.
     */
    private Element AssmStrcElement_ =null;
    public MultiOccurrenceFix()
    {
    }

    @Override
    public void controlFileReader(Document controlFile, MapperEngineManager mapperEngineManager)
    {
        // only need targetConfig to determine if this processing is required.
        targetConfig_ = mapperEngineManager.getTargetConfig();
    }

    /**
     * Returns resultDoc itself in every case, changed in place only when it has a root element and
     * the flag is true; inputDoc is not read.
     */
    @Override
    public Document postProcessing(Document inputDoc, Document resultDoc)
    {
        // check supervisory flag here (does target require this processing?) from config
        if  (resultDoc != null && resultDoc.getDocumentElement() != null &&
             targetConfig_.getProperty("multiOccrFixRequired", false))
        {
            // The maps are instance fields, so elements from an earlier document must be dropped
            // before this one is indexed.
            allAssmStrcMap_.clear();
            allStrucRelMultiOccrMap_.clear();
            // Indexing must come before grouping, and grouping before processing, because each
            // step reads the map that the previous one filled.
            findKeyElements(resultDoc.getDocumentElement());
            
            createEmptyObjectsWithGSID(resultDoc);
            groupStrucRelations();
            processStrucRelations();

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
            // Compares the qualified node name exactly, so a prefixed name such as x:AssmStrc is
            // not collected.
            if (ASSMSTRC_ELEMENT_NAME.equals(element.getNodeName()))
            {
                Element identityElement = GSIdentityUtil.getUnprefixedIdentityElement(element);
                if (identityElement != null)
                {
                    // Elements with no unprefixed GSIdentity are skipped; when two elements share
                    // a label, only the later one stays in the map.
                    allAssmStrcMap_.put(identityElement.getAttribute("label"), element);
                }
            }
            
        }
    }
    private void groupStrucRelations() {
        
        int occrCount = 0;
        for (Element strucRelElement : allAssmStrcMap_.values())
        {
            String rightAttr = strucRelElement.getAttribute(RIGHT_ATTR_NAME);
            String leftAttr = strucRelElement.getAttribute(LEFT_ATTR_NAME);
            String findNumber = strucRelElement.getAttribute(FINDNUMBER_ATTR_NAME);
            // For Left="#p", Right="#c" and FindNumber="10" the key is "#p+#c+10"; a missing
            // attribute reads as an empty string, giving for example "#p+#c+".
            String strucRelKey = leftAttr + "+" + rightAttr + "+" + findNumber;
            if (allStrucRelMultiOccrMap_.containsKey(strucRelKey))
            {

                occrCount = allStrucRelMultiOccrMap_.get(strucRelKey).intValue();
                allStrucRelMultiOccrMap_.put(strucRelKey, occrCount + 1);
            }
            else
            {
                allStrucRelMultiOccrMap_.put(strucRelKey, 1);
            } 
        }
    }
    private void processStrucRelations() 
    {
        if (allStrucRelMultiOccrMap_.size() > 0)
        {
            Iterator<Map.Entry<String, Integer>> iter = allStrucRelMultiOccrMap_.entrySet().iterator();
            while (iter.hasNext())
            {
                Map.Entry<String, Integer> entry = iter.next();
                String strucRelKey = entry.getKey();
                
                // Recovers Left and Right from the key; element 2 is the FindNumber that is
                // compared as it stands below.
                List<String> strucRelList = StringUtil.tokenize(strucRelKey, "+");
                String parentLabel = strucRelList.get(0).trim();
                String childLabel = strucRelList.get(1).trim();
                int occrCount = entry.getValue().intValue();
                // Groups of one are left untouched.
                if (occrCount > 1)
                {
                    
                    Element AssmStrcElement = null;
                    // Delete the split AssmStrc copies, keep the original one
                    Node strucRelParent = null;
                    boolean qtyFixStrcRel = false;
                    // Rescans every indexed element, because the map is keyed by label and not by
                    // the group key.
                    for (Element strucRelElement : allAssmStrcMap_.values())
                    {
                        strucRelParent = strucRelElement.getParentNode();
                        String left = strucRelElement.getAttribute(LEFT_ATTR_NAME);
                        String right = strucRelElement.getAttribute(RIGHT_ATTR_NAME);

                        if (parentLabel.equals(left) && childLabel.equals(right)
                            && strucRelList.get(2).equals(strucRelElement.getAttribute(FINDNUMBER_ATTR_NAME)))
                        {
                            // Every element in the map was indexed through its unprefixed
                            // GSIdentity, so this is not null here; an absent split_token reads as
                            // "".
                            String split_token = getIdentityAttr(strucRelElement, "split_token");
                            if (split_token.equals(""))
                            {
                                // let the original struct relation be first occr.
                                AssmStrcElement = strucRelElement;
                            }
                            else
                            {
                                qtyFixStrcRel = true;
                                // A removed copy matches only its own group, so a later group
                                // never meets it again.
                                strucRelParent.removeChild(strucRelElement);
                            }
                        }
                    }
                    // Quantity is written only when an element without split_token and at least
                    // one removed copy were both found. Example: three matches, one of them
                    // without split_token, give Quantity="3", because the count includes the kept
                    // element.
                    if (AssmStrcElement != null && qtyFixStrcRel )
                    {
                        AssmStrcElement.setAttribute(QUANTITY_ATTR_NAME, String.valueOf(occrCount));
                        // appendChild on the node's own parent moves it to the end of that
                        // parent's children; it does not duplicate it.
                        AssmStrcElement.getParentNode().appendChild(AssmStrcElement);
                    }
                }
                
            }
        }
    }
    // create an empty AssmStrc holding only a GSIdentity
    private void createEmptyObjectsWithGSID(Document resultDoc) {
        Element gsidElem = resultDoc.createElementNS(TARGET_SCHEMA_URL, "GSIdentity");
        // Only the first call on an instance builds the template; on later calls the new
        // GSIdentity is left unattached.
        if (AssmStrcElement_ == null)
        {
            AssmStrcElement_ = resultDoc.createElementNS(TARGET_SCHEMA_URL, ASSMSTRC_ELEMENT_NAME);
            AssmStrcElement_.appendChild(gsidElem);
        }
        
    }
    /**
     * Looks up the indexed AssmStrc by the label of strucRelElement's identity. It then restamps
     * that element through setIdentity, with split_token and class "AssmStrc" and the label as the
     * seed offset.
     */
    private Element addAssmStrc(Element strucRelElement) {
        // first get the label of the strucRelElement to search the map
        // map key is the label of the strucRelElement
        String strucRelLabel = getIdentityAttr(strucRelElement, "label");
        
        Element newAssmStrc = allAssmStrcMap_.get(strucRelLabel);
        setIdentity(newAssmStrc, "AssmStrc", "AssmStrc", false, strucRelElement, "", "suggestedSeedOffset");

        return newAssmStrc;
    }

    /**
     * Returns null when there is no unprefixed GSIdentity, and "" when the attribute is absent.
     */
    private static String getIdentityAttr(Element element, String attrName)
    {
        Element identity = GSIdentityUtil.getUnprefixedIdentityElement(element);
        return identity == null ? null : identity.getAttribute(attrName);
    }
    // seriesLabel, when given, replaces the label taken from parentElem
    private static void setIdentity(Element element, String idSplitToken, String idClass,
                                    Boolean dateNeeded, Element parentElem, String seriesLabel, String seedAttrName)
    {
        // The element and its GSIdentity each take a fresh counter value, so one call uses two
        // ids, for example id4 and id5.
        element.setAttribute("elemId", getNextAvailableId());
        if (dateNeeded)
        {
            element.setAttribute(CREATION_DATE_ATTR_NAME, parentElem.getAttribute(CREATION_DATE_ATTR_NAME));
            element.setAttribute(LAST_MOD_DATE_ATTR_NAME, parentElem.getAttribute(LAST_MOD_DATE_ATTR_NAME));
        }

        NodeList nodeList = element.getElementsByTagName("GSIdentity");

        // Only the first GSIdentity descendant in document order is updated.
        if (nodeList != null && nodeList.getLength() >= 1)
        {
            Element myElem = (Element) nodeList.item(0);
            String idLabel = "";

            if (seriesLabel != null && !seriesLabel.equals("")) {
                // new label based on old label with new seed
                idLabel = seriesLabel;
            }
            else  // use old label (default functionality)
            {
                idLabel   = getIdentityAttr(parentElem, "label");
            }

            myElem.setAttribute("elemId",       getNextAvailableId());   //  new elemID for each GSIdentity
            myElem.setAttribute("label",        idLabel);

            // Only set the class when the element has none yet, avoiding class=""
            String className = getIdentityAttr(element, "class");
            // className is read from the element's unprefixed identity, which need not be myElem,
            // the first GSIdentity found by tag name.
            if((className == null || className.length() == 0) &&
               (idClass != null && idClass.length() > 0)    )
                    myElem.setAttribute("class", idClass);

            myElem.setAttribute("split_token",  idSplitToken);

            // Exactly one of suggestedIdSeed and suggestedSeedOffset receives the label; the other
            // is set empty.
            if (seedAttrName.equals("suggestedIdSeed"))
            {
                myElem.setAttribute("suggestedIdSeed",   idLabel);
                myElem.setAttribute("suggestedSeedOffset", "");
            }
            else
            {
                myElem.setAttribute("suggestedIdSeed",   "");
                myElem.setAttribute("suggestedSeedOffset", idLabel);
            }
            myElem.setAttribute("split_token",  idSplitToken);

        }
    }
    private static String getNextAvailableId()
    {
        return "id" + maxId_++;
    }
}
