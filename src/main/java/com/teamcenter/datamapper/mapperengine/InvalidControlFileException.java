/*
 * Signals a corrupt control file, such as a factor whose named parent factor does not exist.
 */
package com.teamcenter.datamapper.mapperengine;

public class InvalidControlFileException extends MapperException
{
	
	static final long serialVersionUID = -7139517304517658825L;

	
	public InvalidControlFileException( String s )
	{
		super( s );
	}
	
}
