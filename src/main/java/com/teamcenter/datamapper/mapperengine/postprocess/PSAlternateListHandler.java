package com.teamcenter.datamapper.mapperengine.postprocess;

import com.teamcenter.datamapper.config.SystemConfig;
import com.teamcenter.datamapper.mapperengine.MapperEngineManager;
import com.teamcenter.datamapper.mapperengine.extension.MapperEngineExtension;
import com.teamcenter.datamapper.utils.GSIdentityUtil;
import com.teamcenter.datamapper.utils.XMLUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <p>PSAlternateListHandler.java</p>
 *
 * This class is a post processing extension class for the MapperEngine
 * It handles a special post processing requirement for alternate List in result doc
 * This extension is invoked by the MapperEngine before output is generated
 */
public class PSAlternateListHandler extends MapperEngineExtension
{
    private static final String ALT_ITEMS_ATTR_NAME = "alt_items";
    private static final String ALT_VIEWS_ATTR_NAME = "alt_views";
    private static final String PARENT_ITEM_ATTR_NAME = "parent_item";
    private static final String PSALTERNATELIST_NAME = "PSAlternateList";
    /**
     * Matched against the local name, so prefixed GSIdentity and TcFactor elements are skipped as
     * well. An element with no local name gives null, which is not in the set, so it is not
     * skipped.
     */
    public static final Set<String> NODES_TO_SKIP =
    new HashSet<String>(Arrays.asList("GSIdentity", "TcFactor"));
    // keys are the unprefixed identities of the PSAlternateList elements
    
    private Map<String, Element> allPSAMap = new HashMap<String, Element>();
    
    
    // keys are the parent_item values without the leading '#'
    private Map<String, String> allParentItemsMap = new HashMap<String, String>();
    
    private SystemConfig targetConfig_;

    public PSAlternateListHandler()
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
        // reads flag from the targetConfig
        targetConfig_ = mapperEngineManager.getTargetConfig();
    }

    /**
     * Runs only when the target config sets PSAlternateListHandler. Both maps are cleared after
     * every document that has a root, so no entries carry over to the next call.
     */
    @Override
    public Document postProcessing(Document inputDoc, Document resultDoc)
    {
        // check supervisory flag here (does target require this processing?) from config
        if  (resultDoc != null && resultDoc.getDocumentElement() != null)
        {
            boolean doPSAListAttrs = false;
            // if this flag is set in the targetConfig file -
            // then we will do the post processing here
            if (targetConfig_.getProperty("PSAlternateListHandler", false))
            {
               doPSAListAttrs = true;
            }
            if (doPSAListAttrs) /** checks target flag */
            {
                // Both maps are built over the whole document before any alt_views is written.
                // This lets a PSAlternateList refer to items that appear after it.
                findKeyElementsFromResult(resultDoc.getDocumentElement());

                processPSAListAttributes();
            }
            allPSAMap.clear();
            allParentItemsMap.clear();
            return resultDoc;
        }
        else // not supervised
        {
            return resultDoc;
        }
    }

    private void findKeyElementsFromResult(Element resultDocrootElement)
    {
        List<Element> allElems = XMLUtil.getElementsByTagName(resultDocrootElement, null);

        // build up the object maps
        for (Element element : allElems)
        {
            String elemClass = element.getLocalName();

            if (NODES_TO_SKIP.contains(elemClass))
            {
                continue;
            }
            // getNodeName includes any prefix, so only an unprefixed PSAlternateList is collected.
            if (PSALTERNATELIST_NAME.equals(element.getNodeName()))
            {
                allPSAMap.put(GSIdentityUtil.getUnprefixedIdentity(element), element);
            }
            else
            {
                if (element.hasAttribute(PARENT_ITEM_ATTR_NAME))
                {  // any element with a parent_item attribute is taken, it need not be a BVR
                    // Drops the first character, for example "#id12" becomes "id12". A later
                    // element with the same parent_item overwrites the earlier entry. A missing
                    // GSIdentity stores a null value, which later reads as "not found".
                    String parentItem = element.getAttribute(PARENT_ITEM_ATTR_NAME).substring(1);
                    String BVElemId = getIdentityAttr(element, "elemId");
                    allParentItemsMap.put(parentItem, BVElemId);
                }
            }
        }
    }

    /**
     * Builds alt_views for each PSAlternateList that has alt_items. Each alt item is replaced by
     * the GSIdentity elemId of the element whose parent_item names it. Lists with no alt_items are
     * left as they are.
     */
    private void processPSAListAttributes()
    {
        for (Element psa : allPSAMap.values())
        {
            String altItemList = psa.getAttribute(ALT_ITEMS_ATTR_NAME);
            // Set empty alt_views attribute
            // and add BVid to it if alt_items attr set...
            if (altItemList == null || altItemList.equals(""))
                continue;
            
            String altViewList = "";
            StringBuffer sb = new StringBuffer();
            boolean atLeastOneBV = false;
            boolean IdEncounteredPrev = false;
            // Both '#' and space are delimiters, so "#a #b" yields the tokens "a" and "b".
            StringTokenizer stAlt = new StringTokenizer(altItemList, "# ");
            while (stAlt.hasMoreTokens())
            {
                String nextAlt = stAlt.nextToken();
                String BVid = allParentItemsMap.get(nextAlt);
                if (BVid == null)
                {
                   sb.append(" ");   // an unavailable BV leaves a space in its place
                   continue;
                }

                // Every found id after the first is preceded by a space separator. For "#a #b #c"
                // with b not found, the buffer becomes "#X" + " " + " #Y", which reads "#X  #Y".
                if (!IdEncounteredPrev)
                   sb.append("#"+BVid);
                else
                   sb.append(" #"+BVid); // separator, then add child view

                IdEncounteredPrev = true;
                atLeastOneBV = true;
            } // loop back for the next one
            if (atLeastOneBV == true)
            {
                // If the first item is missing, the result starts with a space, as in " #X".
                altViewList = sb.toString();

            } else {
                // When no alt item resolves, alt_views is still written, as an empty value.
                altViewList = "";  // set to empty
            }

            psa.setAttribute(ALT_VIEWS_ATTR_NAME, altViewList);

        } // end of 'for loop'
    }

    private static String getIdentityAttr(Element element, String attrName)
    {
        Element identity = GSIdentityUtil.getUnprefixedIdentityElement(element);
        return identity == null ? null : identity.getAttribute(attrName);
    }
}
