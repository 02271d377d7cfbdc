package com.teamcenter.datamapper.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The validator reports each fault of a data file as a warning and counts them.
 */
class GSIdValidatorTest
{
	private static String path(String name) throws Exception
	{
		return Paths.get(GSIdValidatorTest.class.getResource(name).toURI()).toString();
	}

	private static void validate(String data, File log) throws Exception
	{
		GSIdValidator.main(new String[] { "-schema=" + path("toolsA-schema.xsd"), "-attrs=" + path("toolsA-rules.csv"),
				"-log=" + log, path(data) });
	}

	@Test
	void tcxmlFaultsAreWarnedAndCounted(@TempDir Path dir) throws Exception
	{
		File log = dir.resolve("run.log").toFile();
		validate("toolsA-faulty.xml", log);
		String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
		assertTrue(text.contains("qty not an integer: <two>"), text);
		assertTrue(text.contains("Element's item_id is missing or empty"), text);
		assertTrue(text.contains("Element's owner is invalid (id9 not found)"), text);
		assertTrue(text.contains("Duplicate Key [item_id]: Item:A1"), text);
		assertTrue(text.contains("Validator: [4] Warnings encountered."), text);

		validate("toolsA-clean.xml", log);
		assertEquals(0, GSIdValidator.getWarningCounter());
	}

	@Test
	void tcEntityClassNamedLikePartOfTcFactorIsNotAFactor(@TempDir Path dir) throws Exception
	{
		// the schema class Factor is a plain element and the Values of the Ratings sub-element
		// are not objects, so this file is clean
		validate("toolsA-tce.xml", dir.resolve("run.log").toFile());
		assertEquals(0, GSIdValidator.getWarningCounter());
	}
}
