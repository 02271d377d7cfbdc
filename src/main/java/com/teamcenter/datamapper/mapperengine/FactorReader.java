/*
 * Turns a map controller document into Factor objects. parseMapControllerFile creates a Factor for
 * each matching child of the root, and each Factor constructor calls back into
 * populateFactorInstance. That method first registers the filtering-rules namespace declarations
 * and builds the filters, then copies each transform definition's stylesheet into its own
 * document. The declarations must be read before the identity namespace prefix is looked up, which
 * is why setFilters calls getNamespaceDeclarations first.
 */
package com.teamcenter.datamapper.mapperengine;

import com.teamcenter.datamapper.utils.MapperNamespaceContext;
import com.teamcenter.datamapper.utils.Registry;
import com.teamcenter.datamapper.utils.XMLUtil;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FactorReader implements MapControllerReader
{
	private static final Registry REGISTRY = Registry.getRegistry("com.teamcenter.datamapper.mapperengine.mapperengine");

	/** The FACTOR element. */
	private static final String FACTOR_ELEMENT = REGISTRY.getString("factorElemName");


	/** The FILTER elements. */
	private static final String FILTERING_RULES_ELEMENT = REGISTRY.getString("FilteringRulesElemName");

	/** The TRANSFORM element. */
	private static final String TRANSFORM_ELEMENT = REGISTRY.getString("transformDefinition");

	/** The copyUnMappedElem element. */
	private static final String COPY_UNMAPPED_ELEMENT = REGISTRY.getString("copyUnMappedElem");
	
    /**
     * Read once when the class loads and defaults to false. When true, every stylesheet copied by
     * setTransformations gets the Saxon built-in-types setting.
     */
    private static final boolean SHOULD_SAXON_ALLOW_ALL_BUILT_IN_TYPES = REGISTRY.getBoolean("ShouldSaxonAllowAllBuiltInTypes", false);

	public void populateFactorInstance(Factor factor, Element factorElement) throws ParserConfigurationException
	{
		setFilters(factor, factorElement);
		setTransformations(factor, factorElement);
	}
	/**
	 * getElementsByTagName searches all descendants of the factor element, not only direct
	 * children, so filters at any depth are collected in document order. All of them share the one
	 * identity prefix found here.
	 */
	private void setFilters(Factor factor, Element factorElement)
	{
		String gsIdNamespace = getNamespaceDeclarations(factor, factorElement);

		List<Filter> filterList = new ArrayList<Filter>();
		String gsNSPrefix = factor.getNamespaceContext().getPrefix(gsIdNamespace);
		NodeList filterElements = factorElement.getElementsByTagName(Filter.ELEMENT_NAME);
		int filterCount = filterElements == null ? 0 : filterElements.getLength();
		for (int j = 0; j < filterCount; j++) {
			filterList.add(createFilter((Element) filterElements.item(j),gsNSPrefix));
		}
		factor.setFilters(filterList);
	}


	/**
	 * Scans only the attributes of the filtering-rules child. Each xmlns:p="uri" declaration is
	 * recorded as p to uri, and an attribute with local name gsIdentityNamespace supplies the
	 * return value. Returns null when the child or that attribute is absent. Nodes from a parser
	 * that is not namespace-aware have no namespace URI, so no declarations would be recorded.
	 */
	private String getNamespaceDeclarations(Factor factor, Element factorElement)
	{
		MapperNamespaceContext namespaceContext = factor.getNamespaceContext();
		Element filteringRulesElem = XMLUtil.getNamedChildElement(FILTERING_RULES_ELEMENT, factorElement);
		String gsIdentityNamespace = null;
		if (filteringRulesElem != null) {
			NamedNodeMap attributes = filteringRulesElem.getAttributes();
			int length = attributes.getLength();
			for (int ndx = 0; ndx < length; ndx++) {
				Node attribute = attributes.item(ndx);
				if ("http://www.w3.org/2000/xmlns/".equals(attribute.getNamespaceURI())) {
					namespaceContext.setNamespace(attribute.getLocalName(),attribute.getNodeValue());
				}
				else if ("gsIdentityNamespace".equals(attribute.getLocalName()))
				{
					gsIdentityNamespace = attribute.getNodeValue();
				}
			}
		}
		return gsIdentityNamespace;
	}

	/**
	 * Only the id is required, and a non-numeric id throws NumberFormatException. The combined
	 * multiple attribute sets both flags, then the primary- and secondary-specific attributes
	 * override it. For example, combined "true" with secondary "false" leaves primary true and
	 * secondary false. Boolean.parseBoolean treats any value other than a case-insensitive "true"
	 * as false.
	 */
	public Filter createFilter(Element filterElement,String gsIdentityPrefix)
	{
		Filter filter = new Filter();
		filter.setFilterId(Integer.parseInt(filterElement
				.getAttribute(Filter.ID_ATTR)));
		filter.setGsIdentityNamespacePrefix(gsIdentityPrefix);

		String parentId = filterElement.getAttribute(Filter.PARENT_ATTR);
		if(!"".equals(parentId))
		{
			filter.setParentId(Integer.parseInt(parentId));
		}
		String multipleRefString = filterElement.getAttribute(Filter.MULTIPLE_ATTR);
		if(multipleRefString.length() != 0)
		{
			boolean multipleRefs = Boolean.parseBoolean(multipleRefString);
			filter.setPrimaryContainsMultipleReferences(multipleRefs);
			filter.setSecondaryContainsMultipleReferences(multipleRefs);
		}
		
		multipleRefString = filterElement.getAttribute(Filter.PRIMARY_IS_MULTIPLE_ATTR);
		if(multipleRefString.length() != 0)
		{
			filter.setPrimaryContainsMultipleReferences(Boolean.parseBoolean(multipleRefString));
		}
		multipleRefString = filterElement.getAttribute(Filter.SECONDARY_IS_MULTIPLE_ATTR);
		if(multipleRefString.length() != 0)
		{
			filter.setSecondaryContainsMultipleReferences(Boolean.parseBoolean(multipleRefString));
		}
		// Both are stored even when empty. The legacy block below tests for the empty string to
		// decide whether to fill them.
		filter.setPrimaryAttribute(filterElement.getAttribute(Filter.PRIMARY_ATTR));
		filter.setSecondaryXPath(filterElement.getAttribute(Filter.SECONDARY_XPATH_ATTR));
		// A legacy primary XPath is split at its last "/@": "a/b/@id" gives primary attribute
		// "id". It also gives secondary XPath "a/b", but only when no secondary XPath was set.
		// This overrides the primary attribute set just above, though an XPath without "/@" keeps one
		// that was set.
		if(filterElement.getAttribute(Filter.PRIMARY_XPATH_ATTR).length() > 0)
		{

			String obsoletePrimaryXPath = filterElement.getAttribute(Filter.PRIMARY_XPATH_ATTR);
			int fwdSlashAtPos = obsoletePrimaryXPath.lastIndexOf("/@");
			if (fwdSlashAtPos != -1 || filter.getPrimaryAttribute().length() == 0)
				filter.setPrimaryAttribute(obsoletePrimaryXPath.substring(fwdSlashAtPos + 2));
			if (filter.getSecondaryXPath().length() == 0) {
				filter.setSecondaryXPath(fwdSlashAtPos == -1 ?
									 obsoletePrimaryXPath :
									 obsoletePrimaryXPath.substring(0, fwdSlashAtPos));
			}


		}
		// Delimiters are set only when non-empty, so the Filter's own defaults stay otherwise. As
		// with the multiple flags, the combined attribute sets both and the specific ones override.
		String delimeter = filterElement.getAttribute(Filter.DELIM_ATTR);
		if (delimeter != null && delimeter.length()>0)
		{
			filter.setPrimaryDelimeter(delimeter);
			filter.setSecondaryDelimeter(delimeter);
		}
		delimeter = filterElement.getAttribute(Filter.PRIMARY_DELIM_ATTR);
		if (delimeter != null && delimeter.length()>0)
		{
			filter.setPrimaryDelimeter(delimeter);
		}
		delimeter = filterElement.getAttribute(Filter.SECONDARY_DELIM_ATTR);
		if (delimeter != null && delimeter.length()>0)
		{
			filter.setSecondaryDelimeter(delimeter);
		}
		// Unlike the multiple flags, required is true only for the exact, case-sensitive string
		// "true".
		filter.setRequired( "true".equals(filterElement
				.getAttribute(Filter.REQUIRED_ATTR)));
		return filter;
	}

	/**
	 * Produces one document per transform definition, in document order. A definition with no
	 * element named exactly "xsl:stylesheet" still adds an empty document, which is what
	 * Factor.transform would then compile. A DOM document holds only one root element, so a
	 * definition with a second stylesheet makes appendChild throw a DOMException.
	 */
	private void setTransformations(Factor factor, Element factorElement) throws ParserConfigurationException
	{
		List<Document> transformList = new ArrayList<Document>();
		NodeList transferDefNL = factorElement.getElementsByTagName(TRANSFORM_ELEMENT);
		int tdLength = transferDefNL == null ? 0 : transferDefNL.getLength();
		for (int j = 0; j < tdLength; j++)
        {
			Element transferElement = (Element)transferDefNL.item(j);
			Document transformDoc = XMLUtil.createDocument();
			NodeList xslTransformList = transferElement.getElementsByTagName("xsl:stylesheet");
			int xsltLength = xslTransformList.getLength();
			for(int i = 0; i < xsltLength; i++)
			{
				Element xsltElement = (Element)xslTransformList.item(i);
				if (SHOULD_SAXON_ALLOW_ALL_BUILT_IN_TYPES)
				{
					// These attributes are set on the controller's own element before it is
					// imported, so the parsed controller document is changed as well. The excluded
					// prefixes gain " saxon", e.g. "a" becomes "a saxon".
					xsltElement.setAttribute("saxon:allow-all-built-in-types", "yes");
					xsltElement.setAttribute("xmlns:saxon", "http://saxon.sf.net/");
					xsltElement.setAttribute("exclude-result-prefixes", xsltElement.getAttribute("exclude-result-prefixes") + " saxon");
				}
				Node importElement = transformDoc.importNode(xsltElement, true);
				transformDoc.appendChild(importElement);
			}

			transformList.add(transformDoc);
		}
		factor.setTransformations(transformList);
	}

	/**
	 * A root with no child nodes at all returns an empty list when the copy-unmapped attribute is
	 * "true" in any case, and otherwise throws FactorReaderException. A root that has only
	 * whitespace or non-factor children returns an empty list without throwing. Children are
	 * matched by qualified node name, so the prefix must match the configured factor name.
	 */
	@Override
	public List<Factor> parseMapControllerFile(Document doc, MapperEngineManager mapperEngineManager) throws FactorReaderException, ParserConfigurationException
	{
		List<Factor> factorList = new ArrayList<Factor>();

		Element elm = doc.getDocumentElement();
		NodeList children = elm.getChildNodes();
		int length = children == null ? 0 : children.getLength();

		if (length == 0 ) {
			if (Boolean.valueOf(elm.getAttribute(COPY_UNMAPPED_ELEMENT)) == true )
				return factorList;

			throw new FactorReaderException(doc.getDocumentElement());
		}

		for(int cdx = 0; cdx < length; cdx++)
		{
			Node factorNode = children.item(cdx);

			if (factorNode.getNodeName().equals(FACTOR_ELEMENT)) {
				factorList.add(new Factor((Element)factorNode,this, mapperEngineManager));
			}
		}
		return factorList;
	}
}
