/*
 * Stand-in for the configuration class of Saxon's schema-aware edition, which no package registry
 * serves. It is Saxon-HE's Configuration; source schemas are compiled and applied with the JDK's
 * javax.xml.validation. It holds no licence logic of its own.
 */
package com.saxonica.validate;

import java.io.BufferedReader;
import java.io.IOException;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import net.sf.saxon.Configuration;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;

import org.xml.sax.SAXException;

public class SchemaAwareConfiguration extends Configuration
{
	private Schema schema_;
	/**
	 * The key belongs to the schema-aware edition's own check, which is not here: the reader is
	 * closed unread.
	 */
	public void supplyLicenseKey(BufferedReader reader)
	{
		try
		{
			reader.close();
		}
		catch (IOException e)
		{
			// nothing was read
		}
	}

	/**
	 * Compiles the schema; while the validation mode is strict, documents built are checked
	 * against it.
	 */
	@Override
	public void addSchemaSource(Source schemaSource) throws SchemaException
	{
		try
		{
			schema_ = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(schemaSource);
		}
		catch (SAXException e)
		{
			throw new SchemaException(e);
		}
	}

	@Override
	public DocumentInfo buildDocument(Source source) throws XPathException
	{
		if (schema_ != null && getSchemaValidationMode() == Validation.STRICT)
		{
			try
			{
				schema_.newValidator().validate(source);
			}
			catch (SAXException | IOException e)
			{
				throw new XPathException(e.getMessage(), e);
			}
		}
		return super.buildDocument(source);
	}
}
