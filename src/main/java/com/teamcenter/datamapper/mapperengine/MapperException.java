/*
 * Checked exception for mapping failures; its initCause returns the same MapperException, so throw
 * sites can attach a cause in one expression.
 */
package com.teamcenter.datamapper.mapperengine;

public class MapperException extends Exception
{
	static final long serialVersionUID = -1359977068795379644L;

	public MapperException() {}



	public MapperException(final String msg)
	{
		super(msg);
	}



	@Override
	public synchronized MapperException initCause(final Throwable cause)
	{
		super.initCause(cause);
		return this;
	}
}
