package com.teamcenter.datamapper.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/**
 * Holds the prefix to namespace bindings declared on a factor's filtering rules, for resolving
 * the prefixes in the filters' XPath expressions.
 */
public class MapperNamespaceContext implements NamespaceContext
{
	private Map<String, String> namespaces_ = new LinkedHashMap<String, String>();

	public void setNamespace(String prefix, String namespaceURI)
	{
		namespaces_.put(prefix, namespaceURI);
	}

	/**
	 * An unbound prefix gives the empty namespace.
	 */
	@Override
	public String getNamespaceURI(String prefix)
	{
		String namespaceURI = namespaces_.get(prefix);
		return namespaceURI == null ? XMLConstants.NULL_NS_URI : namespaceURI;
	}

	/**
	 * Returns the first prefix bound to the namespace, or null when none is, a null namespace
	 * included.
	 */
	@Override
	public String getPrefix(String namespaceURI)
	{
		Iterator<String> prefixes = getPrefixes(namespaceURI);
		return prefixes.hasNext() ? prefixes.next() : null;
	}

	@Override
	public Iterator<String> getPrefixes(String namespaceURI)
	{
		List<String> prefixes = new ArrayList<String>();
		for (Map.Entry<String, String> entry : namespaces_.entrySet())
		{
			if (entry.getValue().equals(namespaceURI))
				prefixes.add(entry.getKey());
		}
		return prefixes.iterator();
	}
}
