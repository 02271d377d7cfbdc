/*
 * Signals bad mapped data, such as a TcFactor factorId that is empty or does not start with its
 * name.
 */
package com.teamcenter.datamapper.mapperengine;

public class InvalidDataException extends MapperException
{
	
	static final long serialVersionUID = -7549719951209965720L;
	
	public InvalidDataException( String s )
	{
		super( s );
	}
	
}
