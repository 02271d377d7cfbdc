package com.teamcenter.datamapper.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

/**
 * Each factor's mapped attributes are checked against the schema, required ones through the
 * parentFactor chain.
 */
class XSLTParserTest
{
	private static String path(String name) throws Exception
	{
		return Paths.get(XSLTParserTest.class.getResource(name).toURI()).toString();
	}

	@Test
	void reportsUnknownHardCodedAndMissingRequiredAttributesPerFactor() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			XSLTParser.main(new String[] { "-schema=" + path("toolsA-schema.xsd"), "-attrs=" + path("toolsA-rules.csv"),
					path("toolsA-mapping.xml") });
		}
		finally {
			System.setOut(stdout);
		}
		Set<String> warnings = new TreeSet<String>();
		for (String line : out.toString("UTF-8").split("\\R"))
			if (line.startsWith("WARNING"))
				warnings.add(line);
		// Child and Grand take item_id and status from Base; the rule "status=Released" requires status
		assertEquals(new TreeSet<String>(Arrays.asList(
				"WARNING: Factor <Base> Element [Item] - unknown attribute found: colour",
				"WARNING: Factor <Base> Element [Item] - GSID.label cannot be hard-coded",
				"WARNING: Factor <Other> Element [Item] - Required attr [item_id] not defined in factor or any parent factor",
				"WARNING: Factor <Other> Element [Item] - Required attr [status] not defined in factor or any parent factor")),
				warnings);
	}
}
