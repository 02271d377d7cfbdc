/*
 * Mapper exception for a failed XPath evaluation; its message carries the filter id and the XPath
 * text, and the underlying failure becomes its cause.
 */
package com.teamcenter.datamapper.mapperengine;

public class ScopedDataException extends MapperException
{
	static final long serialVersionUID = 6509032619375827510L;

	public ScopedDataException(final String xPath, final Filter filter, final Throwable cause)
	{
		super("Xpath failure for filter id: " + filter.getFilterId() + " XPath Value: " + xPath);
		initCause(cause);
	}
}
