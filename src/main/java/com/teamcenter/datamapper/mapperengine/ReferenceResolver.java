package com.teamcenter.datamapper.mapperengine;

import com.teamcenter.datamapper.config.SystemConfig;
import com.teamcenter.datamapper.utils.GSIdentityUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;

// Cross reference resolver class which resolve all the reference node in the parameter document
//
public class ReferenceResolver
{
	/**
	 * Attribute names read from each Reference element.
	 */
	public static final String REF_ELEMENT        = "Reference";
	public static final String REF_ATTR_NAME      = "attrName";
	public static final String REF_ATTR_REFELEM   = "refElement";
	public static final String REF_ATTR_REFELEMKEY = "refElementKey";
	public static final String SPLIT_TOKEN_ATTR    = "split_token";
	private static final String ID_ATTR           = "elemId";



	public static final String TC_TO_ENT = "Tc to TcEnt";
	public static final String ENT_TO_TC = "TcEnt to Tc";

	//document information
	private Document document_ = null;   // This is the document we will resolve cross references in.

	private Map<String, Map<String, List<Element>>> labelToGsIdentityMap_ = null;

	private Map<String, List<Attr>> idRefMap_ = new HashMap<String, List<Attr>>();

	private IdentityManager idManager_ = null;

	/**
	 * The document is modified in place and is also the return value of resolveDepthZeroReference.
	 */
	public ReferenceResolver(final Document contextDoc, final IdentityManager idManager)
	{
		document_ = contextDoc;
		idManager_ = idManager;
	}

	/**
	 * Find the Reference elements in the document and replace them with the appropriate
	 * cross reference attributes on their parent elements.
	 *
	 * @param targetConfig the target system configuration used to choose the id attribute.
	 * @return The resolved output.
	 */
	public Document resolveDepthZeroReference(final SystemConfig targetConfig)
	{
		// The order matters. Ids must exist before getID reads elemId, and the label map must be
		// built before any reference is looked up.
		generateIdForNodes(); // assign gs ids if they are missing
		labelToGsIdentityMap_ = buildLabelToGsIdentityMap();
		resolveZeroCrossReferences(getReferenceNodeParentSet(),  targetConfig);
		return document_;
	}

	public Map<String, List<Attr>> getIdRefMap() { return idRefMap_; }

	private void generateIdForNodes()
	{
		NodeIterator iterator = ((DocumentTraversal)document_).createNodeIterator(document_, NodeFilter.SHOW_ELEMENT, null, true);
		// The iterator's root is the Document node, which an element filter skips. The first
		// nextNode is therefore the document element, which never gets an id.
		Node node = iterator.nextNode(); // skip root of the document

		while ( (node = iterator.nextNode()) != null )
		{
			Element idElement = (Element)node;
			String idAttrVal = idElement.getAttribute( ID_ATTR );

			// Reference elements get no id because they are removed once resolved.
			if ( !node.getNodeName().equals(REF_ELEMENT) )
				{
				// When not schema aware, every element gets a fresh id. When schema aware, only an
				// empty value or exactly "DummyId" is replaced, since matches tests the whole
				// string.
				if ( !m_isSchemaAware || idAttrVal.matches("()|(DummyId)") )
					{
					idElement.setAttribute(ID_ATTR, "id"+idManager_.getNextId());
					}
				}
		}
	}


	// When schema aware, existing ids are kept unless empty or a dummy id
	boolean m_isSchemaAware = false;

	/**
	 * Returns this for chaining. The Boolean is unboxed, so passing null throws.
	 */
	ReferenceResolver setIsSchemaAware(Boolean isSchemaAware)
		{
		m_isSchemaAware = isSchemaAware;
		return this;
		}

	/**
	 * The set gives each parent only once, however many References it holds. HashSet order means
	 * parents are not processed in document order.
	 */
	private Set<Element> getReferenceNodeParentSet()
	{
		Set<Element> elementSet = new HashSet<Element>();

		NodeList refNodeList = document_.getElementsByTagName(REF_ELEMENT);
		if( refNodeList != null )
		{
			int length = refNodeList.getLength();
			for( int j = 0; j < length; j++ )
			{
				Node selectedNode =	refNodeList.item(j);
				// Needs to use immediate parent of Reference element.
				elementSet.add((Element)selectedNode.getParentNode());
			}
		}

		return elementSet;
	}

	private void resolveZeroCrossReferences(final Set<Element> refNodeParentSet, final SystemConfig targetConfig)
	{
		Iterator<Element> iterator = refNodeParentSet.iterator();
		while( iterator.hasNext() )
		{
			Element refNodeParent = iterator.next();
			resolveCrossReference(refNodeParent, targetConfig);
		}
	}


	private void resolveCrossReference(final Element refNodeParent, final SystemConfig targetConfig)
	{
		// The list is live and holds descendants too, so the parent's own Reference elements are
		// collected first and removed only after the loop.
		NodeList contextRefNodeList = refNodeParent.getElementsByTagName(REF_ELEMENT);

		// The parent of refNodeParent bounds the search when no refElementKey is given.
		Element contextElementFactor = (Element)refNodeParent.getParentNode();
		List<Element> referenceElementList = new ArrayList<Element>();
		int contextRefNodeSize = contextRefNodeList.getLength();

		for (int i = 0; i < contextRefNodeSize; i++)
		{
			Element refElem = (Element)contextRefNodeList.item(i);
			if (refElem.getParentNode() != refNodeParent)
				continue;
			String attrName = refElem.getAttribute(REF_ATTR_NAME);
			String elemName = refElem.getAttribute(REF_ATTR_REFELEM);

			// The reference needs Import Key Setting
			boolean hasImportKey = refElem.hasAttribute(REF_ATTR_REFELEMKEY);

			// With a refElementKey, at most one target is found by label. Without one, every
			// refElement-named element in the enclosing element is referenced.
			if( hasImportKey )
			{
				setIdOnRefNodeParent(refNodeParent, targetConfig, refElem, attrName, elemName);
			}
			else
			{
				// used all element of class in the factor
				setIdForAllElementsInFactor(targetConfig, refNodeParent, contextElementFactor, attrName, elemName);
			}

			referenceElementList.add(refElem);
		}

		// Remove the reference nodes from the refNodeParent.
		for (int i = 0; i < referenceElementList.size(); i++)
			refNodeParent.removeChild((referenceElementList.get(i)));
	}

	/**
	 * Looks up identities by the refElementKey label. With a class name, it takes the first
	 * identity whose parent has that tag, searching all split tokens when split_token is empty and
	 * only that token otherwise. Without a class name, it takes the first identity for the split
	 * token, or the one whose system attribute matches. If nothing matches, the parent attribute
	 * is left unchanged. The loop only serves as a break target.
	 */
	private void setIdOnRefNodeParent( final Element refNodeParent, final SystemConfig targetConfig,
										final Element referenceElement, final String attributeName, final String referencedClassName)
	{
		Element parentElement = null;
		String refElemSplitToken = referenceElement.getAttribute(SPLIT_TOKEN_ATTR);
		while (true)
		{
			Map<String, List<Element>> splitTokenToGsIDMap = labelToGsIdentityMap_.get(referenceElement.getAttribute(REF_ATTR_REFELEMKEY));
			if (splitTokenToGsIDMap != null) //there are gs identities with that label
			{
				if (referencedClassName != null && referencedClassName.length() != 0)
				{
					if (refElemSplitToken.length() == 0)
					{

						search:
						for (List<Element> elementList : splitTokenToGsIDMap.values())
						{
							for (Element gsIdentity : elementList)
							{
								Element parent = (Element)gsIdentity.getParentNode();
								if (parent.getTagName().equals(referencedClassName))
								{
									parentElement = parent;
									break search;
								}
							}
						}
					}
					else
					{
						List<Element> elementList = splitTokenToGsIDMap.get(refElemSplitToken);
						if (elementList != null)
						{
							for (Element gsIdentity : elementList)
							{
								Element parent = (Element)gsIdentity.getParentNode();
								if (parent.getTagName().equals(referencedClassName))
								{
									parentElement = parent;
									break;
								}
							}
						}
					}
					break;
				}

				List<Element> elementList = splitTokenToGsIDMap.get(refElemSplitToken);
				if (elementList != null)
				{
					// getAttribute returns an empty string for a missing attribute, so the length
					// test decides.
					String systemAttributeValue = referenceElement.getAttribute("system");
					if (systemAttributeValue != null && systemAttributeValue.length() != 0) //there is a system attribute
					{
						for (Element gsIdentity : elementList)
						{
							if (systemAttributeValue.equals(gsIdentity.getAttribute("system")))
							{
								parentElement = (Element)gsIdentity.getParentNode();
								break;
							}
						}
					}
					else
					{
						parentElement = (Element)elementList.get(0).getParentNode();
					}
				}
				break;
			}
			break;
		}

		// A match without an unprefixed identity element adds no reference.
		if (parentElement != null) {
  		Element gsIdentityElement = GSIdentityUtil.getUnprefixedIdentityElement(parentElement);
			if (gsIdentityElement != null)
			{
				String id = getID(parentElement, gsIdentityElement, targetConfig);
				setRefID( refNodeParent, refNodeParent.getAttribute( attributeName ), attributeName, id );
			}
		}
	}

	/**
	 * Appends one reference per matching element and keeps any value the attribute already had.
	 */
	private void setIdForAllElementsInFactor(final SystemConfig targetConfig, final Element contextElement,
														  final Element contextElementFactor, final String attributeName, final String referencedClassName)
	{
		//iterate over all elements within the factor of type referencedClassName;
		//grab the identity element for each one;
		//grab the gs id from each identity element and add a reference to the context element;
		String refId = contextElement.getAttribute(attributeName);
		NodeList nl = contextElementFactor.getElementsByTagName(referencedClassName);
		for ( int ii = 0; ii < nl.getLength(); ii++ )
		{
			Element targetElem = (Element)nl.item(ii);
			Element gsIdentityElement = GSIdentityUtil.getUnprefixedIdentityElement(targetElem);
			if (gsIdentityElement != null)
			{
				Element parentElement = (Element)gsIdentityElement.getParentNode();
				String id = getID(parentElement, gsIdentityElement, targetConfig);
				refId = setRefID( contextElement, refId, attributeName, id );
			}
		}
	}

	private String setRefID( final Element contextElement, String refId, final String attr, final String id )
	{
		// Example: with refId "" and id "id5" the value becomes "#id5"; a later "id7" makes it
		// "#id5 #id7". The new value is returned so callers can thread it through.
		refId = refId.equals( "" ) ? "#" + id : refId + " #" + id;
		contextElement.setAttribute( attr, refId );
		addIdRefToMap( id, contextElement.getAttributeNode(attr) );
		return refId;
	}

	private void addIdRefToMap( final String id, final Attr attribute )
	{
		// Maps each id to every attribute that references it. The same attribute can be listed
		// under many ids.
		List<Attr> refList = idRefMap_.get( id );
		if ( refList == null )
		{
			refList = new ArrayList<Attr>();
			idRefMap_.put( id, refList );
		}
		refList.add( attribute );
	}

	private String getID( final Element element, final Element gsIdentity, final SystemConfig targetConfig)
	{
		// With gsIdentityIndirectionInTarget, the GSIdentity element's own id is used; otherwise
		// the owning element's id is used.
		if (targetConfig.getProperty("gsIdentityIndirectionInTarget", false))
		{
			return gsIdentity.getAttribute(ID_ATTR);
 		}
		return element.getAttribute( ID_ATTR );
	}


	private Map<String, Map<String, List<Element>>> buildLabelToGsIdentityMap()
	{
		// Structure is label, then split_token, then identities in document order. A missing
		// attribute groups under the empty string.
		Map<String, Map<String, List<Element>>> labelToGsIdentityMap = new HashMap<String, Map<String, List<Element>>>();
		NodeList gsNodeList = document_.getElementsByTagName("GSIdentity");
		int length = gsNodeList.getLength();
		for (int jj = 0; jj < length; jj++)
		{
			Element gsIdentityElement = (Element)gsNodeList.item(jj);
			String label = gsIdentityElement.getAttribute("label");
			String splitToken = gsIdentityElement.getAttribute("split_token");
			Map<String, List<Element>> splitTokenToGsIDMap = labelToGsIdentityMap.get(label);
			if (splitTokenToGsIDMap == null)
			{
				splitTokenToGsIDMap = new HashMap<String, List<Element>>();
				labelToGsIdentityMap.put(label, splitTokenToGsIDMap);
			}
			List<Element> elementList = splitTokenToGsIDMap.get(splitToken);
			if (elementList == null)
			{
				elementList = new ArrayList<Element>();
				splitTokenToGsIDMap.put(splitToken, elementList);
			}
			//keep every GSIdentity with this label and split token, not just the last one
			elementList.add(gsIdentityElement);
		}
		return labelToGsIdentityMap;
	}
}
