package com.teamcenter.datamapper.mapperengine;

// Exception class thrown by ReferenceResolver.
//
public class ReferenceResolverException extends MapperException
{
	static final long serialVersionUID = -6071325910550585065L;

	/**
	 * No message is set, because the implicit super() leaves it null.
	 */
	public ReferenceResolverException() {
    }
}
