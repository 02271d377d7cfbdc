package com.teamcenter.datamapper.mapperengine;

import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

/**
 * MapController represents the program interface representing the Map Controller Doc. This class
 * receives an XML document in Map Controller format and reads it to a list of 
 * <code>Factor</code> objects. It contains the methods necessary to extract this data from the controller file.
 * <p>Use a <code>MapController</code> object to extract the <code>Factor</code> objects from a Map Controller Doc.
 * 
 * @see Factor
 * 
 */
public class MapController {
	/**
	 * This holds whatever list the reader returns. addFactor writes to it, so that list must be
	 * modifiable.
	 */
	private List<Factor> factorList_;
	private Document controlDoc_;
	private MapperEngineManager mapperEngineManager_;
	
	/**
	 * Parse Map Controller Document and create the List Of Factor instances.
	 * 
	 * @throws ParserConfigurationException thrown by the MapControllerReader
	 * @throws FactorReaderException This gets thrown if the parsing of the control file encounters a fatal error.
	 */
	private void createFactors() throws FactorReaderException, ParserConfigurationException {
		MapControllerReaderFactory mcf = new MapControllerReaderFactory();
		MapControllerReader mcr = mcf.newMapControllerReader();
		// Each call uses a new reader and replaces the whole list, so factors added with addFactor
		// are discarded.
		factorList_ = mcr.parseMapControllerFile(controlDoc_, mapperEngineManager_);
	}
	
	/**
	 * Create a mapController Object with given Map Controller Document.
	 * @throws FactorReaderException 
	 */
	public MapController( Document mapController, MapperEngineManager mapperEngineManager ) throws FactorReaderException, ParserConfigurationException
	{
		mapperEngineManager_ = mapperEngineManager;
		this.factorList_ = null;
		this.controlDoc_ = mapController;
		// Parsing happens here, during construction, and reader exceptions propagate to the
		// caller.
		createFactors();
	}
	
	/**
	 * Get the List of Factor instances built from the given Map Controller Document
	 * 
	 * @return list of Factor instances
	 */
	public List<Factor> getFactorList()
	{
		return factorList_;
	}
	
	/**
	 * Set the List of Factor instances representing the Map Controller Document
	 * 
	 * @param factorList		// List of Factor instances representing the Map Controller Document
	 */
	public void setFactorList( List<Factor> factorList )
	{
		this.factorList_ = factorList;
	}
	
	/**
	 * Add a Factor instance to the Factor list of a Map Controller
	 * 
	 * @param factor		// Factor instance to add
	 */
	public void addFactor( Factor factor )
	{
		// Fails if setFactorList was given null.
		factorList_.add( factor );
	}
	
	/**
	 * Get the Document Object representation of the Map Controller
	 * 
	 * @return Map Controller Document Object Representaion
	 */
	public Document getControlDocument()
	{
		return this.controlDoc_;
	}
	
	/**
	 * Set the Map Controller Document Object representation and rebuild the
	 * list of Factor instances.
	 * 
	 * @param controlDoc		// Document object representation of the Input Map Controller XML file.    
	 * @throws ParserConfigurationException 
	 */
	public void setControlDocument( Document controlDoc ) throws FactorReaderException, ParserConfigurationException
	{
		// The document is stored before parsing, so it remains set even if createFactors throws.
		this.controlDoc_ = controlDoc;
		createFactors();
	}
}
