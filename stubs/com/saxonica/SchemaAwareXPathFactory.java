/*
 * Stand-in for the XPath factory of Saxon's schema-aware edition, which no package registry
 * serves: Saxon-HE's XPathFactoryImpl does the work.
 */
package com.saxonica;

import net.sf.saxon.Configuration;
import net.sf.saxon.xpath.XPathFactoryImpl;

public class SchemaAwareXPathFactory extends XPathFactoryImpl
{
	public SchemaAwareXPathFactory(Configuration config)
	{
		super(config);
	}
}
