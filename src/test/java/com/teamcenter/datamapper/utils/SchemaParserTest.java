package com.teamcenter.datamapper.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

/**
 * The tool is silent on a schema that parses and reports a file it cannot read.
 */
class SchemaParserTest
{
	private static String[] run(String schema) throws Exception
	{
		String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
		Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
				SchemaParser.class.getName(), schema).redirectErrorStream(true).start();
		String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return new String[] { Integer.toString(p.waitFor()), output };
	}

	@Test
	void goodSchemaIsSilentAndMissingFileIsReported() throws Exception
	{
		String schema = Paths.get(SchemaParserTest.class.getResource("toolsA-schema.xsd").toURI()).toString();
		assertEquals("0", run(schema)[0]);
		assertEquals("", run(schema)[1]);

		String[] missing = run(new File(schema).getParent() + "/toolsA-absent.xsd");
		assertNotEquals("0", missing[0]);
		assertEquals("ERROR: failed to read schema file", missing[1].trim());
	}
}
