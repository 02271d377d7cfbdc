package com.teamcenter.datamapper.mapperengine;

/**
 * A class factory that produces MapControllerReader object
 * instances.
 * 
 */
public class MapControllerReaderFactory
{
	/**
	 * Obtain a new instance of a MapControllerReaderFactory. 
	 * 
	 * @return New instance of a MapControllerReaderFactory.
	 */
	public static MapControllerReaderFactory newInstance() {
		return new MapControllerReaderFactory();
	}

	/**
	 * Get an instance of a {@link MapControllerReader}.
	 * 
	 * @return A MapControllerReader instance.
	 */
	public MapControllerReader newMapControllerReader() {
		// A new FactorReader is returned on every call. No reader is cached or shared between
		// calls.
		return new FactorReader();
	}
}
