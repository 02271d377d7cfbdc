package com.teamcenter.datamapper.mapperengine;

import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

/**
 *	Use a <code>MapControllerReader</code>  object to extract the <code>Factor</code>
 *	objects from a Map Control Document given a valid MapControl Document that
 *	has been obtained from the MapControl XML file used in the transformation. This class
 *	receives an XML document in MapControl format and reads it to a list of <code>
 *	Factor</code> objects.
 *
 */
public interface MapControllerReader
{
	/**
	 * Create a list of <code>Factors</code> from a MapControl Document.
	 * 
	 * @param controlDoc	 MapControl file document derived from the control XML file which tells the mapper the logical and physical definitions for the transformation.
	 * @param mapperEngineManager engine manager
	 * @return List&lt;Factor&gt;	list of <code>Factors</code> from the MapControl doc.
	 * @throws FactorReaderException This gets thrown if the instance encounters a fatal error.
	 * @throws ParserConfigurationException thrown by MapControllerReader instance
	 */
	public List<Factor> parseMapControllerFile( Document controlDoc, MapperEngineManager mapperEngineManager )
		throws FactorReaderException, ParserConfigurationException;
}
