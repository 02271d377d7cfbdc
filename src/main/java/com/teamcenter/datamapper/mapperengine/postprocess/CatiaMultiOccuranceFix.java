package com.teamcenter.datamapper.mapperengine.postprocess;

import com.teamcenter.datamapper.config.SystemConfig;
import com.teamcenter.datamapper.mapperengine.IdentityManager;
import com.teamcenter.datamapper.mapperengine.MapperEngineManager;
import com.teamcenter.datamapper.mapperengine.extension.MapperEngineExtension;
import com.teamcenter.datamapper.utils.GSIdentityUtil;
import com.teamcenter.datamapper.utils.XMLUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This postprocessor is used for Catia export, to process Catia multi-occurance parts.
 *
 */
public class CatiaMultiOccuranceFix extends MapperEngineExtension
{
	static private final String TARGET_SCHEMA_URL = "http://www.plmxml.org/Schemas/TcEntSchema";
	
	/**
	 * Static; raised above the highest "id" + number elemId of each document, so new ids do not
	 * collide with ids already there.
	 */
	private static int maxId_ = 0;

	private static final String X2ASMPOQ_ELEMENT_NAME = "x2AsmPoQ";
	private static final String X0TRAFOLIST_ELEMENT_NAME = "x0TrafoList";
	private static final String X0TRAFOLISTROW_ELEMENT_NAME = "x0TrafoListRow";
	private static final String LEFT_ATTR_NAME = "Left";
	private static final String RIGHT_ATTR_NAME = "Right";
	private static final String CREATION_DATE_ATTR_NAME = "CreationDate";
	private static final String LAST_MOD_DATE_ATTR_NAME = "LastUpdate";
	private static final String G0INSTANCENAME = "g0InstanceName";
	private static final String QUANTITY_ATTR_NAME = "Quantity";
	private static final String DUMMY_X2ASMPOQ_TYPE = "Dummy_x2AsmPoQ";
	
	/**
	 * Identity label to x2AsmPoQ element, holding only elements whose instance name is
	 * Dummy_x2AsmPoQ. If two share a label, the later one replaces the earlier.
	 */
	private Map<String, Element> allX2AsmPoQMap_	=	new HashMap<String, Element>();
	/**
	 * Key "Left+Right" to the number of cached elements with that pair. For example, three
	 * elements with Left "A" and Right "B" give "A+B" to 3.
	 */
	private Map<String, Integer> allStrucRelMultiOccrMap_ = new HashMap<String, Integer>();
	/**
	 * Key to the label of the last element seen with that pair. HashMap order is unspecified, so
	 * which element that is can vary.
	 */
	private Map<String, String> allStrucRelKeyLabelMap_		=	new HashMap<String, String>();
	private SystemConfig targetConfig_;
	private Element x2AsmPoQElement_	=	null;
	/**
	 * Empty x0TrafoList template. It is only ever cloned shallowly, giving each merged group its
	 * own list.
	 */
	private Element x0TrafoElement_		=	null;
	
    @Override
    public void controlFileReader(Document controlFile, MapperEngineManager mapperEngineManager) {
		this.targetConfig_	=	mapperEngineManager.getTargetConfig();	
    }

	@Override
    public Document postProcessing(Document inputDoc, Document resultDoc) {

		if (resultDoc != null && resultDoc.getDocumentElement() != null)
		{
			// Off unless the target config sets catiaMultiOccrFixRequired.
			if (targetConfig_.getProperty("catiaMultiOccrFixRequired",false))
			{
				// Order matters. The cache and the template must exist before grouping and
				// merging. Removal must come last, because merging decides which dummies survive
				// by clearing their instance name.
				allX2AsmPoQMap_.clear();
				allStrucRelMultiOccrMap_.clear();
				allStrucRelKeyLabelMap_.clear();
				findKeyElements(resultDoc.getDocumentElement());
				
				createEmptyObjectsWithGSID(resultDoc);

				groupStrucRelations();
				
				processStrucRelations();
				
				removeCatiaNodesAsNecessary();
			}
		}

        return resultDoc;

    }
	
	/**
	 * Find all related Catia element nodes, and cache them for later processing.
	 *
	 * @param resultDocrootElement the root element of the result document.
	 **/
	private void findKeyElements(Element resultDocrootElement)
	{
		List<Element> allElems = XMLUtil.getElementsByTagName(resultDocrootElement, null);
		maxId_ = Math.max(maxId_, new IdentityManager(resultDocrootElement.getOwnerDocument(), "elemId", "id([0-9]+)").getNextId());

		for (Element element : allElems)
		{
			if (X2ASMPOQ_ELEMENT_NAME.equals(element.getNodeName()))
			{
				Element identityElement = GSIdentityUtil.getUnprefixedIdentityElement(element);
				String instName = element.getAttribute(G0INSTANCENAME);
				
				if (instName.equals(DUMMY_X2ASMPOQ_TYPE))
				{
					// Only elements named Dummy_x2AsmPoQ are cached. Every other x2AsmPoQ is left
					// alone by all later steps.
					allX2AsmPoQMap_.put(identityElement.getAttribute("label"), element);
				}
			}
		}
	}
	
	/**
	 * Find all the StructureRevisionRelations of the multi-occurance component.
	 **/
	private void groupStrucRelations()
	{
		int	occrCount	=	0;
		
		for (Element strucRelElement : allX2AsmPoQMap_.values())
		{
			String rightAttr = strucRelElement.getAttribute(RIGHT_ATTR_NAME);
			String leftAttr = strucRelElement.getAttribute(LEFT_ATTR_NAME);
			
			String strucRelKey	=	leftAttr + "+" + rightAttr; 
			
			if (allStrucRelMultiOccrMap_.containsKey(strucRelKey))//similar relations have been found previously
			{
				occrCount	=	allStrucRelMultiOccrMap_.get(strucRelKey);
				allStrucRelMultiOccrMap_.put(strucRelKey, ++occrCount);
			}
			else
			{
				allStrucRelMultiOccrMap_.put(strucRelKey, 1);
			}
			
			String strucRelLabel = getIdentityAttr(strucRelElement,"label");
			
			allStrucRelKeyLabelMap_.put(strucRelKey, strucRelLabel);
			
		}
	}
	
	/**
	 * Process the StructureRevisionRelations for the multi-occurance component.
	 *
	 */
	private void processStrucRelations()
	{
		if (allStrucRelMultiOccrMap_.size()>0)
		{
			Iterator<Map.Entry<String, Integer>> iter1 = allStrucRelMultiOccrMap_.entrySet().iterator();
			
			while (iter1.hasNext())
			{
				Map.Entry<String, Integer> entry = iter1.next();
				
				String strucRelKey	=	entry.getKey();
				
				// Split at the first '+', so "A+B" gives parent "A" and child "B".
				String parentLabel	=	strucRelKey.substring(0,strucRelKey.indexOf('+'));
				String childLabel	=	strucRelKey.substring(strucRelKey.indexOf('+')+1);
				
				int occrCount = entry.getValue().intValue();
							
				// Several dummies share one Left/Right pair. The first one met (in map order) is
				// kept, and each one's first x0TrafoListRow is moved into a single new x0TrafoList
				// on it.
				if (occrCount>1)//Found a Catia multi-occurance component here
				{
					Element x2AsmPoQElement	=	null;
					Element x0TrafoNew		=	null;
					Node strucRelParent	=	null;
					int	trafoIndex		=	0;
					
					for (Element strucRelElement : allX2AsmPoQMap_.values())//Now dealing with the StructureRevisionRelations with multi-occurances
					{
						strucRelParent	=	strucRelElement.getParentNode();
						
						String left		=	strucRelElement.getAttribute(LEFT_ATTR_NAME);
						String right	=	strucRelElement.getAttribute(RIGHT_ATTR_NAME);
						
						if (parentLabel.equals(left) && childLabel.equals(right))
						{
							if (x2AsmPoQElement	==	null)
							{
								x2AsmPoQElement	=	addCatiaX2AsmPoQ(strucRelElement);
								
								// The template was created in resultDoc, so the clone can be
								// appended there without a wrong-document error.
								x0TrafoNew	=	(Element) x0TrafoElement_.cloneNode(false);

								x2AsmPoQElement.appendChild(x0TrafoNew);
							}
							
							trafoIndex++;

							NodeList	x0TrafoRowList	=	strucRelElement.getElementsByTagName(X0TRAFOLISTROW_ELEMENT_NAME);
							
							Element x0TrafoRow	=	(Element) x0TrafoRowList.item(0);

							// appendChild moves the row out of its source element, including the
							// row of the kept element itself.
							x0TrafoNew.appendChild(x0TrafoRow);

						}
					}
										
					if (strucRelParent != null)
					{
						// Clearing the dummy name is what keeps this element from being removed
						// later. The other dummies in the group keep the name and are dropped.
						x2AsmPoQElement.setAttribute(G0INSTANCENAME,"");	//clear the Instance name in Catia
						x2AsmPoQElement.setAttribute(QUANTITY_ATTR_NAME, String.valueOf(occrCount));

						// The element is already in the tree, so appending moves it to the end of
						// that parent.
						x2AsmPoQElement.getParentNode().appendChild(x2AsmPoQElement);
					}
				}
				else //normal occurance
				{
					// Count is 1 here, so Quantity becomes "1" and the element is kept via the
					// same name clearing.
					String strucRelLabel	=	allStrucRelKeyLabelMap_.get(strucRelKey);
					
					Element x2AsmPoQElement	=	allX2AsmPoQMap_.get(strucRelLabel);
					
					Node strucRelParent	=	x2AsmPoQElement.getParentNode();

					x2AsmPoQElement.setAttribute(G0INSTANCENAME,"");	//clear the Instance name in Catia
					x2AsmPoQElement.setAttribute(QUANTITY_ATTR_NAME, String.valueOf(occrCount));

					strucRelParent.appendChild(x2AsmPoQElement);
				}
			}
		}
	}
	
	/**
	 * Remove unwanted nodes.
	 *
	 */
	private void removeCatiaNodesAsNecessary()
	{		
		if (allX2AsmPoQMap_.size()>0)
		{
			// Only dummies whose rows were merged into another element still carry the dummy name
			// at this point.
			for (Element x2AsmPoQElement : allX2AsmPoQMap_.values())
			{
				String	instName	=	x2AsmPoQElement.getAttribute(G0INSTANCENAME);
				
				if (instName.equals(DUMMY_X2ASMPOQ_TYPE))
				{
					Node strucRelParent	=	x2AsmPoQElement.getParentNode();
					
					strucRelParent.removeChild(x2AsmPoQElement);	//drop the remaining dummy element
				}
			}
		}
	}
	
	/**
	 * Create the new Elements required.
	 *
	 * @param resultDoc The result document.
	 */
	private void createEmptyObjectsWithGSID(Document resultDoc)
	{
		Element gsidElem		=	resultDoc.createElementNS(TARGET_SCHEMA_URL, "GSIdentity");
		
		// Recreated on every call so the template always belongs to the document being processed.
		x0TrafoElement_			=	resultDoc.createElementNS(TARGET_SCHEMA_URL, X0TRAFOLIST_ELEMENT_NAME);

		if (x2AsmPoQElement_ == null)
		{
			x2AsmPoQElement_			=	resultDoc.createElementNS(TARGET_SCHEMA_URL, X2ASMPOQ_ELEMENT_NAME);
			x2AsmPoQElement_.appendChild(gsidElem);
		}
	}

	/**
	 * Set up the StructureRevisionRelations element for Catia multi-occurance component.
	 *
	 * @param strucRelElement the structureRevisionRelations element whose label selects the cached element to reuse.
	 * @return the x2AsmPoQElement with its identity set.
	 */
	private Element addCatiaX2AsmPoQ(Element strucRelElement)
	{
		String strucRelLabel = getIdentityAttr(strucRelElement,"label");

		// The label comes from strucRelElement itself, so this normally returns that same element,
		// now given a fresh identity.
		Element	newX2AsmPoQ	=	allX2AsmPoQMap_.get(strucRelLabel);
		
		// An empty series label makes setIdentity take the label from strucRelElement. No dates
		// are copied, and the label goes into suggestedSeedOffset.
		setIdentity(newX2AsmPoQ, "x2AsmPoQ", "x2AsmPoQ", false, strucRelElement, "", "suggestedSeedOffset");
				
		return newX2AsmPoQ;
	}

	/**
	 * Read identity attribute from element.
	 * @param element the element to read from.
	 * @param attrName the attribute name to be read.
	 * @return the value to be read, or null if GSIdentity node does not exist,
	 *               or attribute value does not exist.
	 */
	private static String getIdentityAttr(Element element, String attrName)
	{
		Element identity = GSIdentityUtil.getUnprefixedIdentityElement(element);
		return identity == null ? null : identity.getAttribute(attrName);
	}

	/**
	 * @param element the element to set identity on.
	 * @param idSplitToken idSplitToken attribute value to set.
	 * @param idClass class attribute value to set.
	 * @param dateNeeded whether creation date and modify date attributes will be set.
	 * @param parentElem the parent element. Its label, creation date and modify date attributes will be read.
	 * @param seriesLabel label to use; if null or empty, the label of parentElem is used.
	 * @param seedAttrName name of the id attribute to be set. Valid values are 'suggestedSeedOffset', 'suggestedIdSeed'.
	 */
	private static void setIdentity(Element element, String idSplitToken, String idClass, Boolean dateNeeded,
			Element parentElem, String seriesLabel, String seedAttrName)
	{
		// Each call uses two ids, one for the element and one for its GSIdentity. If the counter
		// is at 5, they get "id5" and "id6".
		element.setAttribute("elemId", getNextAvailableId());
		if (dateNeeded)
		{
			element.setAttribute(CREATION_DATE_ATTR_NAME, parentElem.getAttribute(CREATION_DATE_ATTR_NAME));
			element.setAttribute(LAST_MOD_DATE_ATTR_NAME, parentElem.getAttribute(LAST_MOD_DATE_ATTR_NAME));
		}
		
		NodeList nodeList = element.getElementsByTagName("GSIdentity");
		if (nodeList != null && nodeList.getLength() >= 1)
		{
			Element myElem = (Element)nodeList.item(0);
			
			String idLabel = "";	//Use a default label.
			
			if (seriesLabel != null && !seriesLabel.equals(""))
			{
				idLabel = seriesLabel;
			}
			else
			{
				idLabel = getIdentityAttr(parentElem, "label");
			}
			
			myElem.setAttribute("elemId", getNextAvailableId());
			myElem.setAttribute("label", idLabel);
			
			String className = getIdentityAttr(element, "class");
			// An existing class is kept. idClass only fills in an empty one.
			if (className.length() == 0 && idClass != null && idClass.length() > 0)
			{
				myElem.setAttribute("class", idClass);
			}
			myElem.setAttribute("split_token", idSplitToken);
			
			// The label goes into exactly one of the two seed attributes, and the other is set to
			// empty.
			if (seedAttrName.equals("suggestedIdSeed"))
			{
				myElem.setAttribute("suggestedIdSeed", idLabel);
				myElem.setAttribute("suggestedSeedOffset", "");
			}
			else
			{
				myElem.setAttribute("suggestedIdSeed", "");
				myElem.setAttribute("suggestedSeedOffset", idLabel);
			}
			
			myElem.setAttribute("split_token", idSplitToken);
		}
	}
	
	/**
	 * @return the next available element id.
	 */
	private static String getNextAvailableId()
	{
		return "id" + maxId_++;
	}
}
