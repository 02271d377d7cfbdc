package com.teamcenter.datamapper.mapperengine.postprocess;

import com.teamcenter.datamapper.config.SystemConfig;
import com.teamcenter.datamapper.mapperengine.MapperEngineManager;
import com.teamcenter.datamapper.mapperengine.extension.MapperEngineExtension;
import com.teamcenter.datamapper.utils.GSIdentityUtil;
import com.teamcenter.datamapper.utils.MapperLog;
import com.teamcenter.datamapper.utils.XMLUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Post-processor that fixes two issues affecting AssmStrc elements:<br>
 * 1. A PSOccurrence is copied so that the number of occurrences matches the
 * Quantity of the corresponding AssmStrc. <br>
 * 2. Effectivities of AssmEff elements shared by multiple AssmStrc occurrences
 * get an effectivity_id. <br>
 * <ul>
 * <li> controlFileReader - initialize the plug in using your XML file.</li>
 * <li> postProcessing - specify the XML files to process.</li>
 * </ul>
 * 
 */

public class AssmStrcQtyFix extends MapperEngineExtension {

    private static final String EFFECTIVITY_ELEMENT_NAME = "Effectivity";

    private static final String PSOCCURRENCE_ELEMENT_NAME = "PSOccurrence";
    private static final String ASSMSTRC_ELEMENT_NAME = "tce:AssmStrc";
    private static final String ASSMEFF_ELEMENT_NAME = "tce:AssmEff";
    private static final String GSIDENTITY_ELEMENT_NAME = "GSIdentity";
    private static final String ID_ATTR_NAME = "elemId";
    private static final String OWNING_SITE_ATTR_NAME = "owning_site";
    private static final String QUANTITY_ATTR_NAME = "Quantity";
    private static final String CREATION_DATE_ATTR_NAME = "creation_date";
    private static final String LAST_MOD_DATE_ATTR_NAME = "last_mod_date";
    private static final String OWNING_USER_ATTR_NAME = "owning_user";
    private static final String QTY_VALUE_ATTR_NAME = "qty_value";
    // for structure-effectivity lookup, begin
    private static final String LEFT = "Left";
    private static final String RIGHT = "Right";
    private static final String FINDNUMBER = "FindNumber";
    // for structure-effectivity lookup, end
    private static final String EFFECTIVITY_ID = "effectivity_id";
    private static int maxId_ = 0;

    // for map key to AssmStrc elem id
    private Map<String, Element> allPSOccurrenceMap_ = new HashMap<String, Element>();

    // These 3 for key to effectivity id correlation
    private Map<String, Element> allEffectivityMap_ = new HashMap<String, Element>();
    private Map<String, Element> allAssmStrcMap_ = new HashMap<String, Element>();
    private Map<String, Element> allAssmEffMap_ = new HashMap<String, Element>();

    // list for to distinguish one AssmStrc against another in two nested occurrences
    private List<String> allAssmStrcList = new ArrayList<String>();

    // Variables from configuration.
    private SystemConfig targetConfig_;

    public AssmStrcQtyFix() {
        super();
    }

    public void controlFileReader(Document controlFile, MapperEngineManager mapperEngineManager) {
        targetConfig_ = mapperEngineManager.getTargetConfig();
    }

    /**
     * This method is called after the processing of XML file.
     * 
     * @param inputDoc
     *            input file.
     * @param resultDoc
     *            result file.
     * @return Document The XML file.
     * 
     */
    public Document postProcessing(Document inputDoc, Document resultDoc) {
        boolean doAssmStrcQtyFix = false;
        boolean doMultiOccurrenceFix = false;

        if (resultDoc == null || resultDoc.getDocumentElement() == null) {
            return resultDoc;
        }
        if (targetConfig_.getProperty("assmStrcQtyFixRequired", false)) {
            doAssmStrcQtyFix = true;
        }
        if (targetConfig_.getProperty("sharedMultiOccurrenceHandler", false)) {
            doMultiOccurrenceFix = true;
        }
        if (!doAssmStrcQtyFix && !doMultiOccurrenceFix) {
            return resultDoc;
        }

        // Initialize the next available ID, and forget the elements of an earlier document
        maxId_ = 0;
        allPSOccurrenceMap_.clear();
        allEffectivityMap_.clear();
        allAssmStrcMap_.clear();
        allAssmEffMap_.clear();
        allAssmStrcList.clear();

        findKeyElements(resultDoc.getDocumentElement(), doMultiOccurrenceFix);

        findKeyElementsFromSource(inputDoc.getDocumentElement(), doMultiOccurrenceFix);

        if (doAssmStrcQtyFix) {
            addPSOccItems();
        }

        if (doMultiOccurrenceFix) {
            setEffectivityId();
        }
        return resultDoc;
    }

    private void findKeyElementsFromSource(Element inputDocrootElement, boolean doMultiOccurrenceFix) {

        List<Element> allElems = XMLUtil.getElementsByTagName(inputDocrootElement, null); // Gather all
                                                                                          // element types
        // One pass through all elements for efficiency
        for (Element element : allElems) {
            Element identityElement = GSIdentityUtil.getTceIdentityElement(element);
            if (identityElement == null)
                continue;

            if (ASSMSTRC_ELEMENT_NAME.equals(element.getNodeName())) {
                allAssmStrcMap_.put(identityElement.getAttribute("label"), element);
                if (doMultiOccurrenceFix && isValidStrucEff(element)) {
                    allAssmStrcList.add(buildStrucEffKey(element));
                }
            }

            if (doMultiOccurrenceFix && ASSMEFF_ELEMENT_NAME.equals(element.getNodeName()) && isValidStrucEff(element)) {
                allAssmEffMap_.put(identityElement.getAttribute("label"), element);
            }
        }
        // Bias next GSID by 10 to account for anticipated changes
        maxId_ += 10;
    }

    private void findKeyElements(Element resultDocrootElement, boolean doMultiOccurrenceFix) {

        List<Element> allElems = XMLUtil.getElementsByTagName(resultDocrootElement, null); // Gather all
                                                                                          // element types
        // One pass through all elements for efficiency
        for (Element element : allElems) {

            String elemId = element.getAttribute(ID_ATTR_NAME);

            // Attempt to get the max element id currently in the document.
            if (elemId != null && elemId.startsWith("id")) {
                int idNum = 0;
                try {
                    idNum = Integer.parseInt(elemId.substring(2));
                } catch (NumberFormatException e) {
                    String errorString = "ERROR - bad elemId: <" + elemId + ">";
                    MapperLog.getLogger().log(Level.SEVERE, errorString);
                }
                maxId_ = Math.max(maxId_, idNum);
            }

            Element identityElement = GSIdentityUtil.getUnprefixedIdentityElement(element);
            if (identityElement == null)
                continue;
            if (PSOCCURRENCE_ELEMENT_NAME.equals(element.getNodeName())) {
                allPSOccurrenceMap_.put(identityElement.getAttribute("label"), element);
            }

            if (doMultiOccurrenceFix && EFFECTIVITY_ELEMENT_NAME.equals(element.getNodeName())) {
                allEffectivityMap_.put(identityElement.getAttribute("label"), element);
            }
        }
        // Bias next GSID by 10 to account for anticipated changes
        maxId_ += 10;
    }

    private void addPSOccItems() {
        if (allPSOccurrenceMap_.size() > 0) {
            for (Element AssmStrcElement : allAssmStrcMap_.values()) {
                String AssmStrcObid;
                Element identityElement = GSIdentityUtil.getTceIdentityElement(AssmStrcElement);
                if (identityElement == null)
                    continue;

                AssmStrcObid = identityElement.getAttribute("label");

                // Find the corresponding PSOcc element, according to the key.
                Element psOccElement = allPSOccurrenceMap_.get(AssmStrcObid);
                if (psOccElement != null) {
                    Node psOccParent = psOccElement.getParentNode();
                    // The quantity should be '1' for normal entries.
                    psOccElement.setAttribute(QTY_VALUE_ATTR_NAME, "1");
                    String qtyStr = AssmStrcElement.getAttribute(QUANTITY_ATTR_NAME);
                    int quantity = 1;
                    try {
                        quantity = Integer.parseInt(qtyStr);
                    } catch (NumberFormatException e) {
                        String errorString = "Warning - Quantity attr value not an integer: <" + qtyStr + ">; setting to "
                                + "'1'";
                        MapperLog.getLogger().log(Level.SEVERE, errorString);
                    }
                    for (int idx = 0; idx < quantity - 1; idx++) {
                        Element newPSOcc = (Element) psOccElement.cloneNode(true);
                        String split_token = AssmStrcObid + "-" + Integer.toString(idx);
                        setIdentity(newPSOcc, split_token, "", false, psOccElement, "", "suggestedSeedOffset");
                        psOccParent.appendChild(newPSOcc);
                    }
                }
            }
        }
    }

    private void setEffectivityId() {
        if (allAssmEffMap_ != null && allAssmEffMap_.size() > 0) {
            for (Map.Entry<String, Element> assmEffElems : allAssmEffMap_.entrySet()) {
                String assmEffId = assmEffElems.getKey();
                Element assmEffElem = assmEffElems.getValue();
                String assmEffKey = buildStrucEffKey(assmEffElem);
                int numOfMatches = 0;
                Iterator<String> iter = allAssmStrcList.iterator();
                while (iter.hasNext()) {
                    String nextAssmStrcKey = iter.next();
                    if (assmEffKey.equals(nextAssmStrcKey)) {
                        ++numOfMatches;
                    }
                }
                if (numOfMatches > 1) {
                    Element effElem = allEffectivityMap_.get(assmEffId);
                    if (effElem != null) {
                        effElem.setAttribute(EFFECTIVITY_ID, assmEffId); // assign assmEffId as effectivity_id
                    }
                }
            }
        }
    }

    private static boolean isValidStrucEff(Element element) {
        return (element.hasAttribute(LEFT) && element.hasAttribute(RIGHT) && element.hasAttribute(FINDNUMBER));
    }

    private static String buildStrucEffKey(Element element) {
        return (element.getAttribute(LEFT) + ":" + element.getAttribute(RIGHT) + ":"
                + element.getAttribute(FINDNUMBER));
    }

    /**
     * Generated the next available ID
     * 
     * @return String The ID
     */
    private static String getNextAvailableId() {
        return "id" + maxId_++;
    }

    /**
     * Gets the specified attribute value of the GSIdentity sub-element for the specified element.
     * 
     * @param element
     *            The element whose GSIdentity child is to have its attribute queried.
     * @param attrName
     *            The name of the attribute to query.
     * @return The attribute value or null if the GSIdentity element does not exist.
     */

    private static String getIdentityAttr(Element element, String attrName) {
        Element identity = GSIdentityUtil.getUnprefixedIdentityElement(element);
        return identity == null ? null : identity.getAttribute(attrName);
    }

    /**
     * Sets a new identity on an element. The first GSIdentity child of the element gets a new id and
     * the label and system of the parent element's identity.
     * 
     * @param element
     *            The element whose identity is to be reset
     * @param idSplitToken
     *            The value of the split_token attribute in the identity.
     * @param idClass
     *            The class of the identity if none exists. Can be null if the identity already has a class.
     * @param dateNeeded
     *            Indicates whether the creation_date, last_mod_date, and owning_user attributes are needed
     * @param parentElem
     *            The containing or parent element whose owning_site and data attribs are inherited
     * @param seriesLabel
     *            In case this object is part of a split series, this is the GSIdentity label of the object
     *            replaced in the series. The new label will be built off of this. For a non-series, seriesLabel
     *            is null or empty, and the parent's label will be used for the new label.
     * @param seedAttrName
     *            - values "suggestedIdSeed" or "suggestedSeedOffset"
     */
    private static void setIdentity(Element element, String idSplitToken, String idClass, Boolean dateNeeded,
            Element parentElem, String seriesLabel, String seedAttrName) {

        // The element takes an unused Id (i.e., primary near the end)
        element.setAttribute(ID_ATTR_NAME, getNextAvailableId());
        element.setAttribute(OWNING_SITE_ATTR_NAME, parentElem.getAttribute(OWNING_SITE_ATTR_NAME));

        if (dateNeeded) {
            element.setAttribute(CREATION_DATE_ATTR_NAME, parentElem.getAttribute(CREATION_DATE_ATTR_NAME));
            element.setAttribute(LAST_MOD_DATE_ATTR_NAME, parentElem.getAttribute(LAST_MOD_DATE_ATTR_NAME));
            element.setAttribute(OWNING_USER_ATTR_NAME, parentElem.getAttribute(OWNING_USER_ATTR_NAME));
        }

        NodeList nodeList = element.getElementsByTagName(GSIDENTITY_ELEMENT_NAME);

        if (nodeList != null && nodeList.getLength() >= 1) {
            Element myElem = (Element) nodeList.item(0);
            String idLabel = "";
            // if this is a series, seriesLabel is the GSIdentity label of the object replaced in the series;
            // we'll build the new label from it.
            if (seriesLabel != null && !seriesLabel.equals("")) {
                idLabel = seriesLabel;
            } else {
                idLabel = getIdentityAttr(parentElem, "label");
            }

            myElem.setAttribute(ID_ATTR_NAME, getNextAvailableId());
            myElem.setAttribute("label", idLabel);

            // Set the class attribute if the identity does not already have one.
            String className = getIdentityAttr(element, "class");
            if ((className == null || className.length() == 0) && idClass != null && idClass.length() > 0) {
                myElem.setAttribute("class", idClass);
            }

            if (idSplitToken != null) {
                myElem.setAttribute("split_token", idSplitToken);
            } else {
                myElem.setAttribute("split_token", "");
            }
            myElem.setAttribute("system", getIdentityAttr(parentElem, "system"));
            if (seedAttrName.equals("suggestedIdSeed")) {
                myElem.setAttribute("suggestedIdSeed", idLabel);
                myElem.setAttribute("suggestedSeedOffset", "");
            } else {
                myElem.setAttribute("suggestedIdSeed", "");
                myElem.setAttribute("suggestedSeedOffset", idLabel);
            }
            myElem.setAttribute("split_token", idSplitToken);
        }
    }

}
