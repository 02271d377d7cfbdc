/*
 * Stand-in for the transformer factory of Saxon's schema-aware edition, which no package registry
 * serves: Saxon-HE's TransformerFactoryImpl does the work.
 */
package com.saxonica;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;

import net.sf.saxon.TransformerFactoryImpl;
import net.sf.saxon.jaxp.TransformerImpl;
import net.sf.saxon.s9api.ValidationMode;

public class SchemaAwareTransformerFactory extends TransformerFactoryImpl
{
	/**
	 * Saxon-HE refuses to parse a transformation's input under a validating mode, so its input is
	 * read unvalidated; the configuration validates the documents it builds.
	 */
	@Override
	public Transformer newTransformer(Source source) throws TransformerConfigurationException
	{
		TransformerImpl transformer = (TransformerImpl) super.newTransformer(source);
		transformer.getUnderlyingXsltTransformer().setSchemaValidationMode(ValidationMode.STRIP);
		return transformer;
	}
}
