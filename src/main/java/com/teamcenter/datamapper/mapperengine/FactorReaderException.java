/*
 * Signals a problem in the map controller document. It keeps the offending element and builds its
 * message in toString: a clause element reports its own id and the id of the factor two levels
 * above it, the root element reports that no factor was found, and any other element yields an
 * empty string.
 */
package com.teamcenter.datamapper.mapperengine;

import com.teamcenter.datamapper.utils.Registry;

import org.w3c.dom.Element;

public class FactorReaderException extends MapperException
{
	static final long serialVersionUID = -2430622422600740125L;
	private static final Registry REGISTRY = DataMapper.REGISTRY;
	private Element controllerElement_;
	
	public FactorReaderException(Element controllerElement)
	{
		controllerElement_ = controllerElement;
	}
	
	@Override
	public String toString()
	{
		String msg="";
		if( controllerElement_.getNodeName().equals(REGISTRY.getString("clrRuleClause")))
		{
			Element factorElement = (Element)controllerElement_.getParentNode().getParentNode();
			msg="Clause fail for  Factor id "+factorElement.getAttribute(REGISTRY.getString("factorId"))
					+"Clause id "+controllerElement_.getAttribute(REGISTRY.getString("factorId"));
		}
		else if(controllerElement_.getNodeName().equals(REGISTRY.getString("rootElemName")))
			msg="No Factor found in control File";
		return msg;
	}
}
