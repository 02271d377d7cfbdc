/*
 * Translates a source XML document into a target XML document as directed by a control file.
 * prepareControlFile parses the control file and builds a Saxon schema-aware configuration, adding
 * an embedded source schema with strict validation when the root names one. translate then loads
 * source and target settings from the control file and runs each factor through a
 * FactorTranslator. It merges the results into one document, turns Reference elements into id
 * attributes and hands the result to extension-point post-processing. The configuration, scope
 * cache, identity manager and id reference map are instance state that each translate call
 * overwrites, so the getters reflect the most recent translation.
 */
package com.teamcenter.datamapper.mapperengine;

import com.saxonica.SchemaAwareTransformerFactory;
import com.saxonica.validate.SchemaAwareConfiguration;
import com.teamcenter.datamapper.config.ConfigFileResolver;
import com.teamcenter.datamapper.config.SystemConfig;
import com.teamcenter.datamapper.utils.InvalidElseFixingInputStream;
import com.teamcenter.datamapper.utils.MapperLog;
import com.teamcenter.datamapper.utils.MapperTransformerErrorHandler;
import com.teamcenter.datamapper.utils.Registry;
import com.teamcenter.datamapper.utils.XMLUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;

import net.sf.saxon.lib.Validation;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MapperEngineManager
{
	/**
	 * Supplies the log message texts looked up by key, such as lineStr, noFactorStr and
	 * resolveReferences.
	 */
	public static final Registry REGISTRY =
		Registry.getRegistry("com.teamcenter.datamapper.mapperengine.mapperengine");

	/**
	 * Default resolver: the name is used directly as a file system path.
	 */
	public static final ConfigFileResolver FILE_SYSTEM_RESOLVER = new ConfigFileResolver()
	{
		@Override
		public InputStream resolve(final String fileName) throws IOException
		{
			return new FileInputStream(fileName);
		}
	};

	/**
	 * Null means debug output is off; isDebugEnabled tests only this field.
	 */
	private String debugDir_ = null;
	private String importKey_ = "";

	/**
	 * The resolver and both configs are kept in step by setResolver.
	 */
	private ConfigFileResolver resolver_ = FILE_SYSTEM_RESOLVER;
	private SystemConfig sourceConfig_ = new SystemConfig(FILE_SYSTEM_RESOLVER);
	private SystemConfig targetConfig_ = new SystemConfig(FILE_SYSTEM_RESOLVER);
	/**
	 * Configuration of the control file currently being translated; null until translate first
	 * runs.
	 */
	private SchemaAwareConfiguration cfg;
	/**
	 * Maps each referenced id to the attribute nodes pointing at it, as built by
	 * ReferenceResolver; null until a translation reaches reference resolution.
	 */
	private Map<String, List<Attr>> idRefMap_ = null;

	private IdentityManager idManager_ = null;
	private ExtensionPointClassLoader extensionPointClassLoader_ = new ExtensionPointClassLoader();

	/**
	 * Opaque cache that collaborators fill through setScopeCache; translate clears it at the start
	 * of each run.
	 */
	private Object scopeCache_;

	public MapperEngineManager()
	{
		// Extension classes are loaded once per manager, so controlFileReader and postProcessing
		// hooks are available to every later translate call.
		extensionPointClassLoader_.load();
	}

	/**
	 * Both configs are replaced with fresh, empty ones, so settings loaded earlier are dropped
	 * until the next translate reloads them from a control file.
	 */
	public void setResolver(final ConfigFileResolver resolver)
	{
		resolver_ = resolver;
		sourceConfig_ = new SystemConfig(resolver);
		targetConfig_ = new SystemConfig(resolver);
	}

	public ConfigFileResolver getResolver()
	{
		return resolver_;
	}



	/**
	 * Pairs a parsed control document with its Saxon configuration; the constructor and accessors
	 * are private, so only the enclosing manager can create or read one.
	 */
	public class PreparedControlFile
	{
		private Document document;
		private SchemaAwareConfiguration configuration;

		private PreparedControlFile(final Document document, final SchemaAwareConfiguration configuration)
		{
			this.document = document;
			this.configuration = configuration;
		}

		private Document getDocument()
		{
			return document;
		}

		private SchemaAwareConfiguration getConfiguration()
		{
			return configuration;
		}
	}



	/**
	 * Parses the control stream through InvalidElseFixingInputStream and always builds a new
	 * configuration. When the root's sourceSchemaLoc names a File element, that element's first
	 * element child is used as the source schema. Only the first matching File is used, and with
	 * no match the validation mode stays at the configuration's default. Any failure is rethrown
	 * as a MapperException with the original as cause.
	 */
	PreparedControlFile prepareControlFile(final InputStream controlFileInputStream) throws MapperException
	{
		try
		{
			Document mapControlDoc = XMLUtil.createDocument(new InvalidElseFixingInputStream(controlFileInputStream));

			SchemaAwareConfiguration saConfig = new SAConfigFactory().createConfig();

			String srcSchemaFileName = mapControlDoc.getDocumentElement().getAttribute("sourceSchemaLoc");
			// An absent attribute reads as an empty string, which means no source schema is
			// registered.
			if( srcSchemaFileName.length() > 0 )
			{
				/****
				 *
				 * get element for looking up source schema element
				 * get string for source schema
				 */
				NodeList fileElems = mapControlDoc.getDocumentElement().getElementsByTagName("File");
				for(int i = 0; i < fileElems.getLength(); i++)
				{
					Element fileElem = (Element)fileElems.item(i);
					if( srcSchemaFileName.equals(fileElem.getAttribute("name")))
					{
						// Skips leading whitespace text or comment nodes to reach the schema's
						// root element.
						Node xsdElem = getFirstSiblingElement(fileElem.getFirstChild());

						Document sourceSchemaDoc = XMLUtil.createDocument();
						// importNode makes a deep copy owned by the new document; the schema node
						// cannot be appended there while it belongs to the control document.
						sourceSchemaDoc.appendChild( sourceSchemaDoc.importNode(xsdElem, true) );
						saConfig.setSchemaValidationMode( Validation.STRICT ); // strict validation
						saConfig.addSchemaSource( new DOMSource( sourceSchemaDoc ) );
						break;
					}
				}
			}

			return new PreparedControlFile(mapControlDoc, saConfig);
		}
		catch( Exception e )
		{
			throw new MapperException("There was a problem parsing the control file stream").initCause(e);
		}

	}



	/**
	 * Execute an xml document to xml document translation as defined by the prepared control file and input xml document
	 * stream and return an xml document.
	 *
	 * @param ctrlFileObj The prepared control file that defines the translation to be done.
	 * @param sourceFile The xml document to be translated
	 * @return The translated output.
	 * @throws MapperException
	 */
	public Document translate(final PreparedControlFile ctrlFileObj, final InputStream sourceFile)
		throws MapperException
	{
		try
		{
			// The source is parsed before anything else, so a malformed input fails before any
			// factor runs.
			Document inputDoc = XMLUtil.createDocument(sourceFile);

			// Settings are loaded first, because later steps read getTargetConfig for the
			// comparator class and getSourceConfig for the identity attribute name.
			getConfigFromControlFile(ctrlFileObj.getDocument());
			List<Factor> factorList = createFactors(ctrlFileObj.getDocument());

			// Switched before the factors run, so getSchemaAwareConfiguration returns this control
			// file's configuration during the translation and the fallback transform.
			cfg = ctrlFileObj.getConfiguration();
			// Trees cached by an earlier translation belong to its configuration, which this
			// one's XPath cannot search.
			scopeCache_ = null;


			// give classes for extension points chance to hook-in
			extensionPointClassLoader_.controlFileReader( (Document)ctrlFileObj.getDocument().cloneNode(true),
				this);


			long tStart, tEnd;
			// With no factors only a notice is logged; translation continues and produces a
			// document from an empty result.
			if (factorList.size() == 0)
			{
				MapperLog.getLogger().log(Level.INFO, REGISTRY.getString( "lineStr" ) );
				MapperLog.getLogger().log(Level.INFO,
					"    " + REGISTRY.getString("noFactorStr"));
				MapperLog.getLogger().log(Level.INFO,
					"    " + REGISTRY.getString("checkFile" ));
				MapperLog.getLogger().log(Level.INFO, REGISTRY.getString( "lineStr" ) );
			}
			List<FactorTranslator> translators = new ArrayList<FactorTranslator>();
			// Factors run one after another in list order, each timed separately; the translators
			// are kept so that their results can be merged afterwards.
			for (Factor factor : factorList)
			{
				FactorTranslator translator = new FactorTranslator(factor, inputDoc, this);
				translators.add(translator);
				tStart = System.currentTimeMillis();
				translator.run();
				tEnd = System.currentTimeMillis();
				MapperLog.getLogger().log(Level.INFO, "Timed factor: " + factor.getName() +
					" took " + (tEnd - tStart) + " milli-seconds.");
			}

			// The comparator class comes from the target property elemComparator, defaulting to
			// GSIdentityComparator. It is loaded with this class's loader and created through its
			// no-argument constructor, then used to fold parent results into child results.
			String comparatorClassName = getTargetConfig().getProperty("elemComparator", "com.teamcenter.datamapper.mapperengine.GSIdentityComparator");
			new InheritanceMerger((Comparator) this.getClass().getClassLoader().loadClass(comparatorClassName).newInstance()).collapseParentsIntoChildren(translators);

			Document emptyDoc = XMLUtil.createDocument();
			Document rootDomRes = emptyDoc;
			// The first result document is deep-cloned to become the root, and every later one is
			// merged into it. For example, translators yielding [A] and [B, C] give clone(A), then
			// merge B, then merge C.
			while (translators.size() > 0)
			{
				FactorTranslator translator = translators.remove(0);
				List<Document> resultDocs = translator.getResultDocs();
				for (Document d : resultDocs)
				{
					rootDomRes = rootDomRes == emptyDoc ? (Document)d.cloneNode(true) : XMLUtil.mergeDocuments(rootDomRes, d);
				}
			}

			// Fallback when factors exist but none produced a document.
			if (rootDomRes == emptyDoc && factorList.size() > 0)
			{
				// The translation produced nothing: clear the input document and
				// apply the first factor's transformation to it directly.
				NodeList nl = inputDoc.getDocumentElement().getChildNodes();
      				// Children are removed from last to first because the NodeList is live, and
      				// removing from the front would shift the remaining indexes.
      				for(int i = nl.getLength()-1;i >= 0; inputDoc.getDocumentElement().removeChild(nl.item(i--)));

			      	DOMSource styleSource = new DOMSource(inputDoc);
				SchemaAwareTransformerFactory tFactory = new SchemaAwareTransformerFactory();
				tFactory.setConfiguration( getSchemaAwareConfiguration() );

				// The stylesheet is the first transformation of the first factor; the output is
				// written into emptyDoc itself, which rootDomRes still references.
				Transformer t = tFactory.newTransformer(new DOMSource(factorList.get(0).getTransformation().get(0)));
				t.setErrorListener(new MapperTransformerErrorHandler(MapperLog.getLogger()));
				t.transform(styleSource, new DOMResult(rootDomRes));

				if( rootDomRes.getDocumentElement() != null )
				{
					// The xsi:schemaLocation attribute is dropped from the produced root.
					rootDomRes.getDocumentElement().removeAttribute("xsi:schemaLocation");
				}
			}


			// Use no prefixes on any element of the output document.
			XMLUtil.setPrefixOnAllElements(rootDomRes, "");


			if (isDebugEnabled())
			{
				// Print the preprocessed output document
				XMLUtil.writeXmlFile(rootDomRes, new StringBuilder().append(debugDir_).append("/preprocessedtransformed").append(".xml").toString());
			}

			// The id manager is built from the input document before resolution, so
			// ReferenceResolver can draw new ids from it. The identity attribute name comes from
			// the source config, with elemId as the default.
			idManager_ = new IdentityManager(inputDoc, sourceConfig_.getProperty("identityAttributeName", "elemId"), "id([0-9]+)");
			MapperLog.getLogger().log( Level.INFO, REGISTRY.getString("resolveReferences") );
			// Existing ids are kept only when validation is strict, which prepareControlFile sets
			// when it finds a source schema.
			ReferenceResolver refres = new ReferenceResolver(rootDomRes, idManager_).setIsSchemaAware(getSchemaAwareConfiguration().getSchemaValidationMode()==Validation.STRICT);
			// The returned document has its Reference elements replaced, and the id reference map
			// is kept for getIdRefMap.
			rootDomRes = refres.resolveDepthZeroReference(getTargetConfig());
			idRefMap_ = refres.getIdRefMap();

			MapperLog.getLogger().log(Level.INFO, REGISTRY.getString("removeDuplicates"));
			// Extension hooks may return a different document, and their result is what translate
			// returns.
			rootDomRes = extensionPointClassLoader_.postProcessing(inputDoc, rootDomRes);

			return rootDomRes;
		}
		catch (Exception e)
		{
			// Every failure is wrapped here, including parse, reflection and transform errors.
			throw new MapperException("There was a problem performing the mapping").initCause(e);
		}

	} // end translate()





	/**
	 * The control stream is parsed and prepared anew on each call before the source stream is
	 * read; note that the source stream is the first argument.
	 */
	public Document doTranslation(
		final InputStream sourceStream, final InputStream mapControlStream )
	throws MapperException
	{
		return translate( prepareControlFile( mapControlStream ), sourceStream );
	}





	/**
	 * Uses the first configuration element anywhere under the root, and the first source and
	 * target inside it. A missing section or a load failure is only logged, so translation goes on
	 * with whatever settings the configs already hold.
	 */
	private void getConfigFromControlFile(final Document controlDoc)
	{
		Element configElement =
			(Element)(controlDoc.getDocumentElement().getElementsByTagName("configuration").item(0));

		if (configElement == null)
		{
			// The control file doesn't have a configuration section to set-up source and target.
			// This is a serious problem for the translator, so we log and error.
			MapperLog.getLogger().log(Level.SEVERE, REGISTRY.getString( "missingConfigElement" ) );
		}
		else
		{
			Element sourceElement = (Element)(configElement.getElementsByTagName("source").item(0));
			Element targetElement = (Element)(configElement.getElementsByTagName("target").item(0));

			try
			{
				getSourceConfig().load(sourceElement);
				getTargetConfig().load(targetElement);
			}
			catch (Exception ex)
			{
				MapperLog.getLogger().log(Level.SEVERE, REGISTRY.getString( "failedToLoadConfig" ), ex);
			}
		}
	}



	private List<Factor> createFactors(final Document mapControlDoc) throws FactorReaderException, ParserConfigurationException
	{
		MapControllerReader mcr = new MapControllerReaderFactory().newMapControllerReader();
		return mcr.parseMapControllerFile(mapControlDoc, this);
	}

	/**
	 * Returns n itself if it is an element, otherwise the nearest following sibling that is one.
	 */
	private Node getFirstSiblingElement(Node n)
	{
		return (n instanceof Element) ? n : getFirstSiblingElement(n.getNextSibling());
	}


	public String getImportKey()     { return importKey_; }
	public Map<String, List<Attr>> getIdRefMap() { return idRefMap_; }



	public SystemConfig getSourceConfig()
	{
		return sourceConfig_;
	}



	public SystemConfig getTargetConfig()
	{
		return targetConfig_;
	}



	public ExtensionPointClassLoader getExtensionPointClassLoader()
	{
		return extensionPointClassLoader_;
	}



	public String getDebugDir()
	{
		return debugDir_;
	}



	/**
	 * Passing null turns debug output off again.
	 */
	protected void setDebugDirectory(final String directoryPath)
	{
		debugDir_ = directoryPath;
	}



	boolean isDebugEnabled()
	{
		return getDebugDir() != null;
	}



	/**
	 * Null until translate has run.
	 */
	public SchemaAwareConfiguration getSchemaAwareConfiguration()
	{
		return cfg;
	}


	public Object getScopeCache()
	{
		return scopeCache_;
	}



	/**
	 * The value is cleared at the start of every translate call.
	 */
	public void setScopeCache(final Object scopeCache)
	{
		this.scopeCache_ = scopeCache;
	}
}
