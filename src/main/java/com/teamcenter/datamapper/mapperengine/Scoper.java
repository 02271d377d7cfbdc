package com.teamcenter.datamapper.mapperengine;

import com.saxonica.SchemaAwareXPathFactory;
import com.saxonica.validate.SchemaAwareConfiguration;
import com.teamcenter.datamapper.config.SystemConfig;
import com.teamcenter.datamapper.utils.GSIdentityUtil;
import com.teamcenter.datamapper.utils.MapperLog;
import com.teamcenter.datamapper.utils.MapperNamespaceContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import net.sf.saxon.dom.DOMNodeList;
import net.sf.saxon.dom.NodeOverNodeInfo;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.NodeInfo;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>
 * The Scoper class contains functionality to scope source document to data
 * required to build a single MBOM object.
 * 
 */
public class Scoper
{

    private List<Filter> filters_;
    private SystemConfig sourceConfig_;
    private MapperNamespaceContext namespaceContext_;
    private XPath xpath_;
    private DocCache docCache_;

    /**
     * Holds one Saxon tree per DOM Document, keyed by the Document object. Only the first retrieve
     * for a document builds the tree; later calls return the same DocumentInfo. Entries are never
     * removed, so the map grows with each distinct document.
     */
    class DocCache {
        private SchemaAwareConfiguration cfg;
        private Map<Document,DocumentInfo> cache = new HashMap<Document,DocumentInfo>();

        DocCache(SchemaAwareConfiguration cfg) {
            this.cfg = cfg;
        }

        DocumentInfo retrieve(Document d) throws TransformerException {
            DocumentInfo di = cache.get(d);
            if(di==null)
            {
                di = cfg.buildDocument(new DOMSource(d));
                cache.put(d,di);
            }
            return di;
        }
    }

    /**
     * <p>
     * Initializes the Scoper with all necessary parameters for search in the
     * source document (namespaces, filters for scoping and configuration).
     * 
     * @param filters
	 *            List of filters to scope source to
     * @param sourceConfig
     *            The map of control file configuration options
     * @param namespaceContext
     *            The map of all namespaces in the source document
     * @param cfg
     *            Saxon configuration used for XPath evaluation and document building
     */
    public Scoper (List<Filter> filters, SystemConfig sourceConfig, MapperNamespaceContext namespaceContext, SchemaAwareConfiguration cfg)
    {

        filters_ = filters;
        sourceConfig_ = sourceConfig;
        namespaceContext_ = namespaceContext;

        // create Schema-Aware XPath (required for handling of
        // expressions dependent on schema kind)
        
        xpath_ = new SchemaAwareXPathFactory (cfg).newXPath();
        docCache_ = new DocCache(cfg);
    }

    /**
     * The first Scoper built for a manager stores its cache there. Later Scopers drop their own
     * cache and share the stored one, so each document is built once for all of them.
     */
    public Scoper (List<Filter> filters, MapperNamespaceContext namespaceContext, MapperEngineManager mem)
    {
        this(filters, mem.getSourceConfig(), namespaceContext, mem.getSchemaAwareConfiguration());

        if(mem.getScopeCache()==null ) 
        {
            mem.setScopeCache(docCache_);
        }
        else
        {
            // The stored cache must be a DocCache, or this cast throws ClassCastException.
            docCache_ = (DocCache) mem.getScopeCache(); //reuse cache
        }
    }

    /**
     * <p>
     * getFiltersWithParentID returns the list of child filters for the
     * specified parent filter id.
     * 
     * @param parentID
     *            filter ID of parent filter
     */
    private List<Filter> getFiltersWithParentID (int parentID)
    {

        // Filters keep their order in filters_, which sets the order in which scoped nodes are
        // collected.
        List<Filter> childList = new ArrayList<Filter> ();
        for (Filter filter : filters_) {
            if (filter.getParentId () == parentID) {
                childList.add (filter);
            }
        }
        return childList;
    }

    /**
     * <p>
     * getChildren returns the list of child filters of the given filter.
     */

    private List<Filter> getChildren (Filter filter)
    {
        return getFiltersWithParentID (filter.getFilterId ());
    }

    /**
     * <p>
     * getMasterFilters returns the list of master filters for this Scoper.
     */
    private List<Filter> getMasterFilters ()
    {
        // A parent id of 0 marks a master filter.
        return getFiltersWithParentID (0);
    }

    /**
     * Efficient appending of NodeList into same list during iteration.
     * Rather than create temp list, and addAll followed by complete 
     * iteration, nodes can be added directly to same list.
     * 
     * @param accumulates
     * @param nodesToAdd
     * 
     * @return list of elements with new nodes appeneded. NodeList format
     *         is more convenient for XPath api, Java List simpler and
     *         makes printing more convenient.  
     */
    private List<Element> appendNodesToList (List<Element> accumulates, NodeList nodesToAdd) {
        // If either argument is null, accumulates is returned unchanged, even if it is null.
        if (accumulates == null || nodesToAdd == null)
            return accumulates;
        int length = nodesToAdd.getLength ();
        for (int ii = 0; ii < length; ++ii) {
            // Every node in the list must be an Element, or the cast throws ClassCastException.
            accumulates.add ((Element) nodesToAdd.item (ii));
        }
        return accumulates;
    }
    /**
     * <p>
     * applyFilterToElement applies the filter (provided) on the xml Element
     * (provided) and retrieves the resulting
     * nodes (they themselves serve as primary nodes to seek subsequent
     * filters)
     * 
     * @param document
     *            source document object
     * @param filter
     *            ScoperFilter for current level
     * @param primaryElement
     *            parent to which this filter is to be applied
     * @return nodes matching the filter for this primary element. These nodes
     *         in turn will be reference points for processing subsequent
     *         filters.
     * @throws ScopedDataException
     *             Throws if filter operation can not be completed successfully.
     */
    private List<Element> applyFilterToElement (Document document,
            Filter filter,
            Element primaryElement)
        throws ScopedDataException
    {

        String xpathString = null;
        List<Element> matchedElements = null;
        try {

            String primaryAttributeName = filter.getPrimaryAttribute ();
            String mapAttr = getAttributeValue (primaryElement, primaryAttributeName);

            // a master filter is always processed. For any other filter an empty
            // primary attribute value means there can be no match and hence
            // no scoped nodes for this filter.
            if((filter.getParentId () != 0) && (mapAttr==null || (mapAttr.length()==0)) ) return new ArrayList<Element> ();
       
            // determine if attribute might contain a multiple value. If it does it is a 
            // delimited list of values that each need to be individually matched on
            if (filter.primaryAttributeIsMultipleReference()) { 
                // The delimiter is a regular expression, e.g. "a b c" split on " " gives three
                // values. Regex metacharacters match as patterns, not literally.
                String[] refValues = mapAttr.split(filter.getPrimaryDelimeter());
                List<Element> combinedSet = new ArrayList<Element>();
                
                // apply current filter rule to each referenced value - matching node
                // retrieved for each.
                for (String refValue : refValues) {
                    xpathString = filter.getXPath (refValue, sourceConfig_);
                    // Duplicates across values stay in this list; callers put the result in a
                    // LinkedHashSet, which removes them.
                    appendNodesToList(combinedSet, getNodes(document, xpathString, namespaceContext_, primaryElement));
                }
                matchedElements = combinedSet;
            } else { // attribute is a single reference
                xpathString = filter.getXPath (mapAttr, sourceConfig_);
                matchedElements = appendNodesToList(new ArrayList<Element>(), getNodes(document, xpathString, namespaceContext_, primaryElement));
            }

            return matchedElements;
        }
        catch (XPathExpressionException e) {
            // xpathString holds the last expression tried, so for a multiple reference the
            // exception names the expression of the value that failed.
            throw new ScopedDataException (xpathString, filter, e);
        }
    }

    /**
     * Gets the value of the given attribute name for the element passed, with some special exceptions.
     * The special 'elemId' exception implements the gsIdentityIndirectionInSource option.
     * @param element
     * @param attributeName
     * @return the attribute value
     */
    private String getAttributeValue(Element element, String attributeName) {
        /* When the gsIdentityIndirectionInSource option is set, the elemId
         * is taken as the element's unprefixed GS identity
         */
        if (sourceConfig_.getProperty("gsIdentityIndirectionInSource", false)
                && attributeName.equalsIgnoreCase("elemId")) {
            // This applies only when the option is on and the attribute name equals "elemId",
            // ignoring case.
            return GSIdentityUtil.getUnprefixedIdentity(element);
        } else {
            /*
             * When attributeName is a full xpath rather than simply the attribute name, pull just the attribute name to 
             * use it in getting the Element's value of the attribute.
             */
            int i = attributeName.lastIndexOf("@");
            // A full path such as "/a/b/@ref" is reduced to "ref"; a plain name is used unchanged.
            // DOM getAttribute returns an empty string for a missing attribute, so a non-master
            // filter then matches nothing.
            if(i != -1) attributeName = attributeName.substring(i+1);
            return element.getAttribute(attributeName);
        }
    }

    private String getStringFor(Element element) {
        return "<" + element.getNodeName() + " elemId='" + element.getAttribute("elemId") + "'>";
    }
    /**
     * <p>
     * getScopedData retrieves data from the source document for this MBOM
     * factor by looking for elements that match the master filter of the
     * <Scoper> object.
     * 
     * @param document
     *            source document object
     * @return map of each matched master element to the set of elements scoped for it
     * @throws ScopedDataException
     *             Throws if unable to retrieve data from the source document
     *             (i.e. unknown source document property)
     */
    public Map<Element, Set<Element>> getScopedData (Document document)
            throws ScopedDataException
    {
        //print debugging information for seed filter rules showing structures matched.
        //controlled through setting of "showFiltering" processing option = true
        boolean showFiltering = sourceConfig_.getProperty ("showFiltering", false);
        
        // Insertion order is kept, so master elements come out in the order they were first
        // matched.
        Map<Element, Set<Element>> scopedNodeMap = new LinkedHashMap<Element, Set<Element>> ();

        NodeList nl;

        // apply all filters at the master level
        for (Filter filter : getMasterFilters ()) {

            // use master XPath to retrieve corresponding nodes from the
            // document
            // using XPath expression.
            try {
                // A null primary element means getNodes keeps every node returned, with no
                // predicate check against a parent.
                nl = getNodes (document, filter.getMasterXPath (sourceConfig_), namespaceContext_, null);
                int length = nl.getLength ();
                if (showFiltering && length == 0) {
                    System.out.println("master filter rule " + filter.toString() + "\nmatched no nodes");
                }
                
                // apply filters for all of the scoped data
                for (int ndx = 0; ndx < length; ndx++) {

                    // obtain the next master node
                    Element rootElement = (Element) nl.item (ndx);

                    if (showFiltering) {
                        System.out.println("master filter rule " + filter.toString() );
                    }

                    // apply all child filters to each master element retrieved.
                    // 
                    Set<Element> scopedNodes = applyChildFilters (document, 
                                                                  getChildren (filter), 
                                                                  rootElement, 
                                                                  showFiltering);

                    // keep the scoped nodes unless a required child filter rejected the master element
                    if (scopedNodes != null) {
                        // An element matched by several master filters gets one merged set. An
                        // element rejected under one master filter is still kept if another
                        // accepts it.
                        if (!scopedNodeMap.containsKey (rootElement)) {
                            scopedNodeMap.put (rootElement, scopedNodes);
                        }
                        else {
                            scopedNodeMap.get (rootElement).addAll (scopedNodes);
                        }
                  }
                }
            }
            catch (XPathExpressionException e) {
                throw new ScopedDataException (filter.getMasterXPath (sourceConfig_), filter, e);
            }
        }

        return scopedNodeMap;
    }

    /**
     * Returns null as soon as a required child filter matches nothing, and later filters are not
     * evaluated. With no child filters it returns an empty set, so the element is still accepted.
     */
    private Set<Element> applyChildFilters(Document document,
                                                         List<Filter> childFilters,
                                                         Element primaryElement,
                                                         boolean showFiltering)
        throws ScopedDataException 
    {
        Set<Element> matchedSecondaryNodes = new LinkedHashSet<Element> ();
        
        // apply child filters for this root structure to build scoped data
        if (showFiltering && childFilters.size() > 0) {
            System.out.println(" matched:");
            System.out.println (getStringFor (primaryElement) + "\n");
        }

        for (Filter childFilter : childFilters) {

            // recursion to determine if lower levels exist.
            Set<Element> singleSecNodes =
                    getScopedBasedOnFilter (document, childFilter, primaryElement, showFiltering);

            // a required filter must return a non-empty set of nodes, otherwise
            // the primary element is rejected. Nodes from this filter are added
            // to the set of accumulated nodes returned by this function.
            if (childFilter.isRequired () && singleSecNodes.isEmpty ()) {
                if (showFiltering) {
	                    System.out
	                            .println ("... so parent element is thrown out: " + getStringFor (primaryElement) + "\n");
                }

                return null;
            }

            // An optional filter with no matches adds nothing but does not reject the primary
            // element.
            matchedSecondaryNodes.addAll (singleSecNodes);
        
        }
        if (showFiltering && childFilters.size() == 0)
            System.out.println (" matched:\n" + getStringFor (primaryElement) + "\n");

        return matchedSecondaryNodes;
    }

    /**
     * <p>
     * Private recursive method that gets the set of elements that fit the
     * given filter and all of its child filters, starting from the primary element.
     * 
     * @param document
     *            source document object
     * @param filter
     *            Current level child node.
     * @param primaryElement
     *            "Root element" from which scoping is derived using filter.
     * @param showFiltering
     *            whether to print filtering debug output
     * @return Elements that were determined to be within the scope of primary.
     * @throws ScopedDataException
     *             Throws if unable to retrieve data from the source document
     *             (i.e. unknown source document property)
     */
    private Set<Element> getScopedBasedOnFilter (Document document,
            Filter filter,
            Element primaryElement, 
            boolean showFiltering)
        throws ScopedDataException
    {

        // Building a set removes duplicate matches and keeps the order of first appearance.
        Set<Element> elementSet = new LinkedHashSet<Element> ();
        
        try {
            // apply filter associated with current level to the primary
            // structure nodes passed.
            elementSet.addAll(applyFilterToElement (document, filter, primaryElement));
            if (showFiltering && elementSet.isEmpty() ) {
                System.out.println(filter);
                System.out.println(" did not match any nodes.\n");
            }
            
            List<Filter> childList = getChildren (filter);
            Set<Element> allSecNodes = new LinkedHashSet<Element>();

            // determine if child nodes match required child filters ...
            for (Element matchedElement : elementSet) {
                if (showFiltering)
                    System.out.println (filter);
                Set<Element> matchedElementSecNodes = applyChildFilters (document, 
                                                                         childList, 
                                                                         matchedElement, 
                                                                         showFiltering);
                if (matchedElementSecNodes != null) {
                    // Each matched element comes before its own scoped nodes. Elements rejected by
                    // a required child filter are left out entirely. The primary element itself is
                    // never added here.
                    allSecNodes.add (matchedElement);
                    allSecNodes.addAll(matchedElementSecNodes);
                }
            }
            
            return allSecNodes;
        }
        catch (ScopedDataException exScp) {
            // The exception is logged again at each recursion level it passes through, so one
            // nested failure can appear several times in the log.
            MapperLog.getLogger().log(Level.SEVERE, exScp.getMessage(), exScp);
            throw exScp;
        }
        


    }
    
    NodeList getNodes (Document document, String expression, MapperNamespaceContext namespaceContext, Element primaryElement)
        throws XPathExpressionException 
    {
        // The single XPath object is reconfigured on every call, so its namespace context is
        // always the one last passed in.
        xpath_.setNamespaceContext (namespaceContext);

        // SaxonBugHack ----------------------------------------------
        // Predicates of the form [string(@x)=string(/path/@y)] (or !=) are
        // rewritten without the string() call on the right side. When the
        // result is a node list that needs checking, each such predicate is
        // re-checked here against the matching attribute of the primary element.
        Matcher m = Pattern.compile ("\\[string\\(@([^\\)]*)\\)(!?=)string\\(/([^\\]]*)\\)\\]").matcher (expression);
        expression = m.replaceAll ("[string(@$1)$2/$3]");
        // regardless, a nodelist has to be returned.
        try {
            // The result is either a NodeList, returned as is, or a list of NodeInfo, which is
            // filtered below.
            Object res = xpath_.evaluate (expression, docCache_.retrieve (document), XPathConstants.NODESET);
            if (res instanceof NodeList)
                return (NodeList) res;
            else {
                List<Node> nodeList = new ArrayList<Node>();
                for (NodeInfo ni : (List<NodeInfo>) res) {
                    NodeOverNodeInfo info = NodeOverNodeInfo.wrap (ni);
                    // Resetting lets each node be checked against every rewritten predicate from
                    // the start of the expression.
                    m.reset ();
                    boolean isValid = true;
                    while (primaryElement != null && m.find () && isValid) {
                        // Every returned node is treated as an Element; any other node type fails
                        // this cast.
                        String childPropVal = ((Element) info).getAttribute (m.group (1));
                        String parentPropVal =
                                primaryElement.getAttribute (m.group (3).substring (m.group (3).indexOf ('@') + 1));
                        // The node is kept when the values are equal under "=", or when they
                        // differ under "!=". For example, "5" and "5" under "=" give false XOR
                        // true, which is true. The loop stops at the first predicate that fails.
                        isValid = !childPropVal.equals (parentPropVal) ^ "=".equals (m.group (2));
                    }
                    if (isValid)
                        nodeList.add (info);
                }
                return new DOMNodeList (nodeList);
            }
            // END SaxonBugHack ------------------------------------------------------------
        } catch (TransformerException e) {
            // A failure to build the document tree escapes as an unchecked exception, not as
            // ScopedDataException, so the callers' catch blocks do not handle it.
            throw new RuntimeException (e);
        }
    }
}
