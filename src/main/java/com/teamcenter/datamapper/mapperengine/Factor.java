/*
 * Holds one factor read from a map controller element: its id, name, depth, version, import key
 * and optional parent name, plus the filters and stylesheet documents that a FactorReader fills in
 * during construction. For an input document, getScopedData maps each master element to its set of
 * scoped elements. getOneScopedFactor copies one master and its set into a fresh document wrapped
 * in a ScopedFactor. transform then runs the first stylesheet over that document. The Scoper and
 * the Transformer are each built on first use and reused by every later call on the same Factor.
 */
package com.teamcenter.datamapper.mapperengine;

import com.saxonica.SchemaAwareTransformerFactory;
import com.teamcenter.datamapper.utils.GSIdentityUtil;
import com.teamcenter.datamapper.utils.MapperLog;
import com.teamcenter.datamapper.utils.MapperNamespaceContext;
import com.teamcenter.datamapper.utils.MapperTransformerErrorHandler;
import com.teamcenter.datamapper.utils.Registry;
import com.teamcenter.datamapper.utils.XMLUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Factor
{
	private int id_;
	private int depth_;
	private String name_;
	private String parentName_;
	private String version_;
	private List<Filter> filters_;
	private List<Document> transformationList_;
	private String importKey_;
	private Element element_;
	/**
	 * Receives prefix-to-URI pairs from FactorReader while the constructor runs, and is later
	 * handed to the Scoper so filter XPaths can resolve their prefixes.
	 */
	private MapperNamespaceContext namespaceContext_ = new MapperNamespaceContext();
	/**
	 * Compiled from the first transformation document on the first transform call and reused
	 * afterwards, so stylesheets set later are not picked up.
	 */
	private Transformer transformer_;
    private static final Registry REGISTRY = DataMapper.REGISTRY;

	private static final String FACTOR_ELEMENT_NAME = REGISTRY.getString("factorElemName");

	/** The ID attribute. */
	private static final String FACTOR_ID_ATTR = REGISTRY.getString("factorId");

	/** The NAME attribute. */
	private static final String FACTOR_NAME_ATTR = REGISTRY.getString("factorName");

	/** The depth attribute. */
	private static final String FACTOR_DEPTH_ATTR = REGISTRY.getString("factorDepth");

	/** The importKey attribute. */
	private static final String FACTOR_IMPORT_KEY_ATTR = REGISTRY.getString("factorImportKey");

	/** The version attribute. */
	private static final String FACTOR_VERSION_ATTR = REGISTRY.getString("factorVersion");
	
	/** The label attribute. */
	private static final String LABEL_ATTR = "label";

	/** The split_token attribute. */
	private static final String SPLIT_TOKEN = "split_token";

	private Scoper scoper_ = null;

	private MapperEngineManager mapperEngineManager_;
	
	public String getImportKey() {
		return importKey_;
	}
	public void setImportKey(String importKey) {
		this.importKey_ = importKey;
	}
	/**
	 * Id and depth go through Integer.parseInt, so a missing or non-numeric attribute throws
	 * NumberFormatException before any filters are read. The parent name stays null unless
	 * parentFactor is non-empty. The reader runs last and fills the filters, transformations and
	 * namespace context through this object's setters and getters.
	 */
	public Factor(Element factorElement, FactorReader reader, MapperEngineManager mapperEngineManager)
			throws ParserConfigurationException {
        mapperEngineManager_ = mapperEngineManager;
		id_ = Integer.parseInt(factorElement.getAttribute(FACTOR_ID_ATTR));
		this.element_ = factorElement;
		this.setName(factorElement.getAttribute(FACTOR_NAME_ATTR));
		this.setDepth(Integer.parseInt(factorElement
				.getAttribute(FACTOR_DEPTH_ATTR)));
		this.setImportKey(factorElement
				.getAttribute(FACTOR_IMPORT_KEY_ATTR));
		this.setVersion(factorElement
				.getAttribute(FACTOR_VERSION_ATTR));
		if(factorElement.getAttribute("parentFactor").length() > 0)
		{
			this.setParentName(factorElement.getAttribute("parentFactor"));
		}

		reader.populateFactorInstance(this, factorElement);
	}

	public List<Filter> getFilters() {
		return filters_;
	}

	public void setFilters(List<Filter> filters) {
		this.filters_ = filters;
	}
	public int getDepth() {
		return depth_;
	}

	public void setDepth(int depth) {
		this.depth_ = depth;
	}
	public int getId() {
		return id_;
	}

	public Element getElement() {
		return element_;
	}

	public String getName() {
		return name_;
	}

	public void setName(String name) {
		this.name_ = name;
	}

	public String getVersion() {
		return version_;
	}

	public void setVersion(String version) {
		this.version_ = version;
	}

	public List<Document> getTransformation() {
		return transformationList_;
	}

	public void setTransformations(List<Document> transformations) {
		this.transformationList_ = transformations;
	}

	/**
	 * Builds a new document whose root is a shallow import of the input root, so it keeps its name
	 * and attributes but not its children. Under it sits a factor element in the same namespace,
	 * holding a deep copy of the master followed by deep copies of each scoped element in set
	 * iteration order. If document creation fails, the error is logged and null is returned.
	 */
	public ScopedFactor getOneScopedFactor(Document inputDoc,Element masterElement, Set<Element> scopedNodeSet)
	{
		Document outputDocXML;
		Node tempNode;
		ScopedFactor subFactor = null;
		try {
			outputDocXML = XMLUtil.createDocument();
			Node docRootElement = inputDoc.getDocumentElement();
			Node root = outputDocXML.importNode(docRootElement,false);
			outputDocXML.appendChild(root);
		    Element factorElement = outputDocXML.createElementNS(inputDoc.getDocumentElement().getNamespaceURI(),
					FACTOR_ELEMENT_NAME);
			tempNode = outputDocXML.importNode(masterElement, true);
			factorElement.appendChild(tempNode);

			// The sub factor id defaults to the master's import-key attribute. When an identity
			// element exists, it becomes label plus "_" plus split token instead, e.g. label "P1"
			// with token "2" gives "P1_2".
			String factorId = masterElement.getAttribute(importKey_);
			Element gsIdElem = GSIdentityUtil.getUnprefixedIdentityElement(masterElement);
			if(gsIdElem != null) {
				factorId = gsIdElem.getAttribute(LABEL_ATTR);
				String splitToken = gsIdElem.getAttribute(SPLIT_TOKEN);
				factorId = factorId + "_" + splitToken;
			}
			subFactor = new ScopedFactor(this.id_,factorId,name_,depth_, version_);

			// Copies the ScopedFactor's values onto the factor element so the stylesheet can read
			// them as ordinary attributes.
			factorElement.setAttribute(FACTOR_ID_ATTR,subFactor.getSubFactorId());
			factorElement.setAttribute(FACTOR_NAME_ATTR, subFactor.getName());
			factorElement.setAttribute(FACTOR_DEPTH_ATTR, subFactor.getDepth());
			factorElement.setAttribute(FACTOR_VERSION_ATTR, subFactor.getVersion());
			factorElement.setAttribute("elemId","DummyId");

			Iterator<Element> it = scopedNodeSet.iterator();
			while(it.hasNext()){
				Element subScopedElement = it.next();
				tempNode = outputDocXML.importNode(subScopedElement, true);
				factorElement.appendChild(tempNode);
			}

			subFactor.setScopedDoc(outputDocXML);
			root.appendChild(factorElement);

		} catch (ParserConfigurationException pce) {
			MapperLog.getLogger().log(Level.SEVERE, "Error while trying to instantiate DocumentBuilder ", pce);
		}
		return subFactor;
	}

	/**
	 * The Scoper captures filters_ and the namespace context when it is first created, so a later
	 * setFilters call does not change what this returns.
	 */
	public Map<Element, Set<Element>> getScopedData(Document inputDoc) throws ScopedDataException
	{
		if(scoper_ == null)
		{
			scoper_ = new Scoper(filters_, getNamespaceContext(),mapperEngineManager_);
		}
		return scoper_.getScopedData(inputDoc);
	}

	/**
	 * Serializes the scoped document to a stream and transforms it into a new DOM document. Only
	 * the first stylesheet in the list is used, and an empty list fails with
	 * IndexOutOfBoundsException on the first call. Any exception is logged with the sub factor id
	 * and rethrown unchanged.
	 */
	public Document transform(ScopedFactor sf) throws Exception
	{
		Document scopedDoc = sf.getScopedDoc();
		try
		{
			if (transformer_ == null) {
				DOMSource styleSource = new DOMSource(transformationList_.get(0));
				SchemaAwareTransformerFactory tFactory = new SchemaAwareTransformerFactory();
				tFactory.setConfiguration(mapperEngineManager_.getSchemaAwareConfiguration());
				transformer_ = tFactory.newTransformer(styleSource);
				transformer_.setErrorListener(new MapperTransformerErrorHandler(MapperLog
						.getLogger()));
			}

			StreamSource source = new StreamSource( XMLUtil.getInputStreamFromDocument(scopedDoc) );
			Document resultDoc = XMLUtil.createDocument();
			DOMResult result = new DOMResult(resultDoc);
			transformer_.transform(source, result);

			return resultDoc;
		}
		catch (Exception ex)
		{
			MapperLog.getLogger().log(Level.SEVERE,
					"Transformation Failed for Sub Factor id: " + sf.getSubFactorId(), ex);
			throw ex;
		}
	}

	@Override
	public String toString()
	{
		// For name "Part" and id 3, this gives <factor name='Part' id='3'>.
		return "<factor name='" + this.getName() + "' id='" + this.getId() + "'>";
	}

	public MapperNamespaceContext getNamespaceContext() {
		return namespaceContext_;
	}
	
	public String getParentName() {
		return parentName_;
	}
	
	public void setParentName(String parentName) {
		this.parentName_ = parentName;
	}

}
