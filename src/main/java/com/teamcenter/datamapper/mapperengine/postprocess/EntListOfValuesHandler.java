package com.teamcenter.datamapper.mapperengine.postprocess;

import com.teamcenter.datamapper.config.SystemConfig;
import com.teamcenter.datamapper.mapperengine.MapperEngineManager;
import com.teamcenter.datamapper.mapperengine.extension.MapperEngineExtension;
import com.teamcenter.datamapper.utils.GSIdentityUtil;
import com.teamcenter.datamapper.utils.StringUtil;
import com.teamcenter.datamapper.utils.XMLUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Post-Process handler to process  ListOfValues like multi-valued unit-effectivity data and multi-valued date-effectivities
 *  New objects to represent each individual effectivity entry are created.
 *  Enabled by setting the entListOfValuesHandler property to true in the System Configuration of the target.
 */
public class EntListOfValuesHandler extends MapperEngineExtension
{
    public static String  PARTDOC_ELEMENT_NAME     = "PartDoc";
    
    public static String  REVEFF_ELEMENT_NAME     = "RevEff";
    public static String  ASSMEFF_ELEMENT_NAME    = "AssmEff";
    
    public static String  ALTPART_ELEMENT_NAME    = "AltPart";
    public static String  SUBPART_ELEMENT_NAME    = "SubPart";
    
    public static String  CONFIGID_ATTR_NAME      = "CfgItemId";
    
    public static String  LEFT_ATTR_NAME     = "Left";
    public static String  RIGHT_ATTR_NAME    = "Right";
	public static String  NUMBER_EFF_FROM_ATTR_NAME    = "NumUnitEffFrom";
	public static String  NUMBER_EFF_TO_ATTR_NAME      = "NumUnitEffTo";
	public static String  DATE_EFF_FROM_ATTR_NAME = "DateEffectiveFrom";
	public static String  DATE_EFF_TO_ATTR_NAME   = "DateEffectiveTo";
	public static String  DBNAME1_ATTR_NAME       = "DbName1";
	public static String  DATEEFF_TYPE            = "DateEff";
	public static String  DATEEFF_ABBRV_TYPE      = "DE";
	public static String  UNITEFF_TYPE            = "UnitEff";
	public static String  UNITEFF_ABBRV_TYPE      = "UE";
	public static String  DEFAULT_DATE            = "1970-01-01";
	public static String  DEFAULT_CONFIGITEM      = "EMSDefaultConfigItem";

	private static int maxId_ = 0;

	private static final String CREATION_DATE_ATTR_NAME = "CreationDate";
	private static final String LAST_MOD_DATE_ATTR_NAME = "LastUpdate";

	
	private Map<String, Element> allElementsMap_ = new HashMap<String, Element>();
	private Map<String, Element> allGSIdElementsMap_ = new HashMap<String, Element>();
	private Map<String, Element> allPartDocsMap_ = new HashMap<String, Element>();
	private Map<String, Element> allEffsMap_ = new HashMap<String, Element>();
	private Map<String, Element> allRelationsMap_ = new HashMap<String, Element>();
	private Map<String, Element> allGMSHoldersMap_ = new HashMap<String, Element>();

	private SystemConfig targetConfig_;

	@Override
	public void controlFileReader(Document controlFile, MapperEngineManager mapperEngineManager)
	{
		// postProcessing reads targetConfig_, so this must be called first.
		targetConfig_ = mapperEngineManager.getTargetConfig();
	}

	@Override
	public Document postProcessing(Document inputDoc, Document resultDoc)
	{
		if ((resultDoc != null && resultDoc.getDocumentElement() != null) && targetConfig_.getProperty("entListOfValuesHandler", false))
		{
			// maxId_ is static, so it is reset on every run and then rebuilt from this document's
			// own ids in findKeyElements. The maps are emptied too, so an earlier document's
			// elements are not processed again.
			maxId_ = 0;
			allElementsMap_.clear();
			allGSIdElementsMap_.clear();
			allPartDocsMap_.clear();
			allEffsMap_.clear();
			allRelationsMap_.clear();
			allGMSHoldersMap_.clear();
			this.findKeyElements(resultDoc.getDocumentElement());

			this.processPartDocs();
			
			this.processGMSHolders();
			
			this.processEffectivities();

			// This must run last. dupExists in processGMSHolders strips DbName1 from matched
			// holders, so only unmatched holders are removed here. Originals are removed only
			// after processEffectivities has cloned them and marked them.
			this.removeNodesAsNecessary();

			
			return resultDoc;
		}
		else
		{
			return resultDoc;
		}
	}

    /** Iterates through the entire tree of Elements and populates the maps of each type of
     * element for reference use and later processing 
     * @param resultDocrootElement - root element of result document 
     */
	private void findKeyElements(Element resultDocrootElement)
	{
		List<Element> allElems = XMLUtil.getElementsByTagName(resultDocrootElement, null);

		for (Element element : allElems)
		{
			String elemId = element.getAttribute("elemId");

			String dbName1 = "";
			if (element.hasAttribute(DBNAME1_ATTR_NAME))
			{
				dbName1 = element.getAttribute(DBNAME1_ATTR_NAME);
			}

			//keep track of the max Id in the document

			if (elemId != null && elemId.length() > 0)
			{
				int idNum = 0;
				// Both forms count: "id42" and "42" each give 42. Any other non-numeric elemId
				// makes Integer.parseInt throw NumberFormatException.
				if (elemId.startsWith("id"))
					idNum = Integer.parseInt(elemId.substring(2));
				else
					idNum = Integer.parseInt(elemId);
				maxId_ = Math.max(maxId_, idNum);
			}
			if (!dbName1.equals(""))
			{
				String className = element.getNodeName();
				// An element that carries DbName1 is held here. If it is also a RevEff, AssmEff or
				// PartDoc, it additionally lands in that type's map below.
				this.allGMSHoldersMap_.put(GSIdentityUtil.getUnprefixedIdentity(element), element);

				// Except for AltPart and SubPart, collect the elements of the same class
				// that are not GMS holders themselves as relations
				if(!(className.equals(ALTPART_ELEMENT_NAME)|| className.equals(SUBPART_ELEMENT_NAME))){

					// This scans the whole document for each holder, collecting same-named
					// elements without DbName1. AltPart and SubPart are excluded.
					NodeList allRelListElements = resultDocrootElement.getElementsByTagName(className);

					int tmpLength = allRelListElements.getLength();
					for (int idx=0; idx<tmpLength; idx++)
					{
						Element refElement = (Element)allRelListElements.item(idx);
						if(!refElement.hasAttribute(DBNAME1_ATTR_NAME))   // only add the elements without DbName1
						{
							this.allRelationsMap_.put(GSIdentityUtil.getUnprefixedIdentity(refElement), refElement);
						}
					}
				}
			}


			if ("GSIdentity".equals(element.getNodeName()))
			{
				// The map keys are identities or labels, so a later element with the same key
				// replaces an earlier one, and the earlier one is never processed.
				this.allGSIdElementsMap_.put(element.getAttribute("label"), element);
			}
			else if (REVEFF_ELEMENT_NAME.equals(element.getNodeName()))
			{
				this.allEffsMap_.put(GSIdentityUtil.getUnprefixedIdentity(element), element);
			}
			else if (ASSMEFF_ELEMENT_NAME.equals(element.getNodeName()))
			{
				this.allEffsMap_.put(GSIdentityUtil.getUnprefixedIdentity(element), element);
			}
			else if (PARTDOC_ELEMENT_NAME.equals(element.getNodeName()))
			{
				this.allPartDocsMap_.put(GSIdentityUtil.getUnprefixedIdentity(element), element);
			}
			else if(!element.hasAttribute(LEFT_ATTR_NAME) && !element.hasAttribute(RIGHT_ATTR_NAME))
			{
				this.allElementsMap_.put(GSIdentityUtil.getUnprefixedIdentity(element), element);
			}
			else if(!element.hasAttribute(DBNAME1_ATTR_NAME))   // only add the non child relation holders
			{
				this.allRelationsMap_.put(GSIdentityUtil.getUnprefixedIdentity(element), element);
			}
		}

		// New ids start 10 above the highest existing one. For example, if the highest is "id57",
		// the first generated id is "id67".
		maxId_ += 10;
	}
	
	/**  
     * Remove PartDoc elements that have no Right attribute
     */
    private void processPartDocs()
    {
        for (Element partDocElem : this.allPartDocsMap_.values())
        {
            if (!partDocElem.hasAttribute(RIGHT_ATTR_NAME))
            {
                // The element leaves the DOM but stays in allPartDocsMap_. It leaves the holder map,
                // whose elements are removed again later.
                partDocElem.getParentNode().removeChild(partDocElem);
                this.allGMSHoldersMap_.values().remove(partDocElem);
            }
        }
    }
	
	/** Removes relation elements that duplicate a GMS holder element
	 */
	private void processGMSHolders()
	{
		for (Element relElement : this.allRelationsMap_.values())
		{
				boolean duplicate = this.dupExists(relElement,null);
				if (duplicate)
				{
					relElement.getParentNode().removeChild(relElement);
				}
		}
	}
	
    
	/** Checks if a GMS holder element with the same Left and Right attributes and element name exists.
	 * Each matching holder loses its DbName1 attribute and gets an empty split_token; if a non null attrName is passed,
	 * that attribute of the original element is copied to the holder 
     * @param origElem - target element to check for duplicate
     * @param attrName
     * @return duplicate - true if duplicate element is found 
     */
	private boolean dupExists(Element origElem, String attrName)
	{
		boolean duplicate = false;
		String  origElemClass     = origElem.getNodeName();
		String  origElemLeft      = origElem.getAttribute(LEFT_ATTR_NAME);
		String  origElemRight     = origElem.getAttribute(RIGHT_ATTR_NAME);
		// getAttribute returns "" when an attribute is absent. Two elements of the same name with
		// neither Left nor Right therefore match.
		String relationKey = origElemClass+'+'+origElemLeft+'+'+origElemRight;

		// Every matching holder is updated, not only the first one.
		for (Element gmsHolderElem : this.allGMSHoldersMap_.values())
		{
			String  elemLeft      = gmsHolderElem.getAttribute(LEFT_ATTR_NAME);
			String  elemRight     = gmsHolderElem.getAttribute(RIGHT_ATTR_NAME);
			String   elemClass    = gmsHolderElem.getNodeName();
			String gmsRelationKey = elemClass+'+'+elemLeft+'+'+elemRight;
			if (gmsRelationKey.equals(relationKey))
			{
				duplicate = true;
				// A holder that lost DbName1 survives removeNodesAsNecessary.
				gmsHolderElem.removeAttribute(DBNAME1_ATTR_NAME);
				if (attrName!=null)
				{
					String attrValue = origElem.getAttribute(attrName); // copy the attribute value to the holder
					gmsHolderElem.setAttribute(attrName, attrValue);
				}
				setIdentityAttr(gmsHolderElem, "split_token", "");
			}
		}
		return duplicate;
	}

	/** Processes AssmEff and RevEff elements with multi value ListOfValues
	 *  which contain Unit Effectivities or Date Effectivities.
	 *  Each value range is divided into a separate element with a new split_token
	 */
	private void processEffectivities()
	{
		for(Element effElement : this.allEffsMap_.values())
		{
			if(effElement.hasAttribute(NUMBER_EFF_FROM_ATTR_NAME))
			{
				this.processUnitEff(effElement);
			}
			else if(effElement.hasAttribute(DATE_EFF_FROM_ATTR_NAME))
			{
				this.processDateEff(effElement);
			}
		}
	}

	/** Processes the space separated unit effectivity list of an effectivity element.
	 *  Each pair of values becomes a from/to range on a new cloned element with a new split_token.
	 *  The original element is marked with DbName1="true" for later removal.
	 * @param effElement
	 */
	private void processUnitEff(Element effElement)
	{
		if(effElement.hasAttribute(NUMBER_EFF_FROM_ATTR_NAME))
		{
			String effStr = effElement.getAttribute(NUMBER_EFF_FROM_ATTR_NAME);
			List<String> unitEffs = StringUtil.tokenize(effStr, " ");

			int size = unitEffs.size();
			Node effElemParent = effElement.getParentNode();
			for (int jdx=0; jdx < size; jdx++ )
			{
				String UnitEffFrom = unitEffs.get(jdx);
				if (UnitEffFrom != null)
				{
					UnitEffFrom = UnitEffFrom.trim();
				}
				String UnitEffTo = "" ;
				
				// Values are paired in order. For example, "1 5 10" gives the range 1 to 5, then
				// 10 with an empty To for an open range.
				if (jdx+1 < size)   // deal with Unit Open ranges that have no UnitEffTo unit in a list
				{
				   UnitEffTo = unitEffs.get(jdx+1);
				   if (UnitEffTo!=null)
				   {
					 UnitEffTo = UnitEffTo.trim();
				   }
				   // The pair consumes two tokens, so the loop advances past the To value.
				   jdx++;
				}
				else
				{
					UnitEffTo = "";
				}

				String split_token = getIdentityAttr(effElement, "split_token");
				// For example, token "abc" and From "1" give "UE_abc_1". Each range gets a
				// distinct token per start value.
				split_token = UNITEFF_ABBRV_TYPE + '_' + split_token + '_' + UnitEffFrom;

				if(UnitEffFrom != null && UnitEffFrom.length() > 0 && UnitEffTo != null)
				{
					Element newElem = this.addEff(effElement, UNITEFF_TYPE, UnitEffFrom, UnitEffTo, split_token);
					effElemParent.appendChild(newElem);
					// The original is marked only when at least one clone was added. Otherwise it
					// is kept as is.
					effElement.setAttribute(DBNAME1_ATTR_NAME, "true");
				}
			}
		}
	}

	/** Processes the comma separated date effectivity list of an effectivity element.
	 * Each pair of dates becomes a from/to range on a new cloned element with a new split_token.
	 * The original element is marked with DbName1="true" for later removal.
	 * @param effElement
	 */
	private void processDateEff(Element effElement)
	{
		if(effElement.hasAttribute(DATE_EFF_FROM_ATTR_NAME))
		{
			String effStr = effElement.getAttribute(DATE_EFF_FROM_ATTR_NAME);
			// Dates are comma separated and paired the same way as unit values. A trailing single
			// date gives an open range.
			List<String> dateEffs = StringUtil.tokenize(effStr, ",");

			int size = dateEffs.size();
			Node effElemParent = effElement.getParentNode();
			String dateEffFrom = "";
			String dateEffTo = "";
			for (int jdx=0; jdx < size; jdx++ )
			{
				dateEffFrom = dateEffs.get(jdx).trim();
				if (jdx+1 < size)   // deal with Date Open ranges that have no Eff To date in a list
				{
					dateEffTo = dateEffs.get(jdx+1).trim();
					jdx++;
				}
				else
				{
					dateEffTo = "";
				}

				if(dateEffFrom!=null && dateEffFrom.length() > 0 && dateEffTo != null)
				{

					// Only the part before 'T' is kept, which drops the time portion; a plain date
					// stays as it is.
					dateEffFrom = dateEffFrom.replaceFirst("T.*", "");
					// A From equal to DEFAULT_DATE is written as an empty From.
					if (dateEffFrom.equals(DEFAULT_DATE))  // condition if 1970 rev eff is met  default to blank
					{
					  dateEffFrom = "";
					}
					if (dateEffTo.length() > 0)
					{
						dateEffTo = dateEffTo.replaceFirst("T.*", "");
					}
					String split_token = getIdentityAttr(effElement, "split_token");
					// The token is built after the From value is cut and blanked, so a cleared
					// default date gives "DE_<token>_".
					split_token = DATEEFF_ABBRV_TYPE + '_' + split_token + '_' + dateEffFrom;

					Element newElem = this.addEff(effElement, DATEEFF_TYPE, dateEffFrom, dateEffTo, split_token);

					effElemParent.appendChild(newElem);
					effElement.setAttribute(DBNAME1_ATTR_NAME, "true");
				}
			}
		}
	}

	/** Removes effectivity elements marked with DbName1="true" and GMS holder elements
	 *  that still carry a DbName1 attribute
	 */
	private void removeNodesAsNecessary()
	{
		if( this.allEffsMap_.size() > 0)
		{
			// Only originals marked "true" are removed. Clones are not in this map, and addEff
			// strips their DbName1.
			for (Element effElement : this.allEffsMap_.values())
			{
				String dbName1 = effElement.getAttribute(DBNAME1_ATTR_NAME);
				if(dbName1.equals("true"))
				{
					Node effParent = effElement.getParentNode();
					effParent.removeChild(effElement);
					// A holder too: the holder loop below must not remove it again.
					this.allGMSHoldersMap_.values().remove(effElement);
				}
			}
		}
		if (this.allGMSHoldersMap_.size() > 0)
		{
			for (Element gmsHolderElement : this.allGMSHoldersMap_.values())
			{
				if (gmsHolderElement.hasAttribute(DBNAME1_ATTR_NAME))
				{
					Node gmsHolderParent = gmsHolderElement.getParentNode();
					gmsHolderParent.removeChild(gmsHolderElement);
				}
			}
		}
	}

	/** Creates a clone of an effectivity element with the given range and a new identity.
	 * @param inElement   ( effectivity element that needs to be cloned.)
	 * @param effType   ( DateEff or UnitEff )
	 * @param effFrom
     * @param effTo
     * @param splitToken  split token for the new identity, cleared if the identity has a system
	 * @return the new element
	 */
	private Element addEff(Element inElement, String effType, String effFrom, String effTo, String splitToken)
	{
		// This is a deep clone, so the copy carries its own GSIdentity child, which setIdentity
		// then rewrites.
		Element newEff = (Element)inElement.cloneNode(true);
		if(effType.equals(DATEEFF_TYPE))
		{
			newEff.setAttribute(DATE_EFF_FROM_ATTR_NAME, effFrom);
			newEff.setAttribute(DATE_EFF_TO_ATTR_NAME, effTo);
		}
		else
		{
			newEff.setAttribute(NUMBER_EFF_FROM_ATTR_NAME, effFrom);
			newEff.setAttribute(NUMBER_EFF_TO_ATTR_NAME, effTo);
		}

		String effSystem = getIdentityAttr(newEff, "system");
		// When the identity names a system, the split token is replaced by an empty one.
		if(effSystem != null && effSystem.length() > 0)
		{
			splitToken = "";
		}
		
		setIdentity(newEff, splitToken, "", true, inElement, "");

		String  configId      = newEff.getAttribute(CONFIGID_ATTR_NAME);

		if (configId == null || configId.length() == 0)
		{
			newEff.setAttribute(CONFIGID_ATTR_NAME, DEFAULT_CONFIGITEM); // set default config item
		}
		else
		{
			// Only the first space-separated config item is kept. For example, "A B" becomes "A".
			List<String> cfgItems = StringUtil.tokenize(configId, " ");
			int size = cfgItems.size();
			if (size > 1)
			{
				configId = cfgItems.get(0);
				newEff.setAttribute(CONFIGID_ATTR_NAME, configId);
			}
		}

		// The clone inherits DbName1="true" once an earlier range has marked the original. It is
		// stripped here so removeNodesAsNecessary does not delete the clone.
		if(newEff.hasAttribute(DBNAME1_ATTR_NAME))
		{
			newEff.removeAttribute(DBNAME1_ATTR_NAME);
		}

		return newEff;
	}

	/** Wrapper for unprefixed class GSIdentityUtil method
	 * @param element(element to locate Identity Element as child )
	 * @param attrName
	 * @return the attribute value, or null if there is no identity element
	 */
	private static String getIdentityAttr(Element element, String attrName)
	{
		Element identity = GSIdentityUtil.getUnprefixedIdentityElement(element);
		return identity == null ? null : identity.getAttribute(attrName);
	}

	/** Wrapper for unprefixed class GSIdentityUtil method
	 * @param element(to apply)
	 * @param attrName
	 * @param attrValue
	 */
	private static void setIdentityAttr(Element element, String attrName, String attrValue)
	{
		Element identity = GSIdentityUtil.getUnprefixedIdentityElement(element);
		if (identity != null)
		{
			identity.setAttribute(attrName, attrValue);
		}
	}

	
	/** Sets new ids and the identity attributes of the GSIdentity element on the target element
	 * @param element - new element to put the GSIdentity element on
	 * @param idSplitToken
	 * @param idClass - class to set if the identity has no class yet
	 * @param dateNeeded - set it to true to copy the creation and modification dates of the parent element
	 * @param parentElem (element to use for generating names and dates)
	 * @param seriesLabel (label to use instead of the label of the parent identity)
	 */
	private static void setIdentity(Element element, String idSplitToken, String idClass, Boolean dateNeeded, Element parentElem, String seriesLabel)
	{
		// The element and its identity each take an id, so one call consumes two consecutive ids.
		element.setAttribute("elemId", getNextAvailableId());
        
		if(dateNeeded)
		{
			element.setAttribute(CREATION_DATE_ATTR_NAME, parentElem.getAttribute(CREATION_DATE_ATTR_NAME));
			element.setAttribute(LAST_MOD_DATE_ATTR_NAME, parentElem.getAttribute(LAST_MOD_DATE_ATTR_NAME));
		}

        // This searches all descendants and uses only the first GSIdentity found.
        NodeList nodeList = element.getElementsByTagName("GSIdentity");
        
        if(nodeList != null && nodeList.getLength() >= 1)
        {
			Element identityElem = (Element) nodeList.item(0);
			String idLabel = "";
			// With an empty seriesLabel, the label is copied from the parent element's identity.
			if(seriesLabel != null && !seriesLabel.equals(""))
			{
				idLabel = seriesLabel;
			}
			else
			{
				idLabel = getIdentityAttr(parentElem, "label");
			}
			identityElem.setAttribute("elemId", getNextAvailableId());
			identityElem.setAttribute("label", idLabel);
			

			//Only set the class if the identity has none and a class is given
			String className =  getIdentityAttr(element, "class");
			if(className.length() == 0 && idClass != null && idClass.length() > 0)
			{
				identityElem.setAttribute("class", idClass);
			}
			identityElem.setAttribute("split_token", idSplitToken);
        }
				
	}

	/** Returns the next free element id and increments the counter 
	 * @return the id prefixed with "id"
	 */
	private static String getNextAvailableId()
	{
		// This uses a post-increment, so it returns the current value and the next call gets one
		// more.
		return "id" + maxId_++;
	}
}
