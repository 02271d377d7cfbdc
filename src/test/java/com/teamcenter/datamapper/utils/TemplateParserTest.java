package com.teamcenter.datamapper.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TemplateParserTest
{
	private static String template() throws Exception
	{
		return Paths.get(TemplateParserTest.class.getResource("toolsB-template.xml").toURI()).toString();
	}

	@Test
	void writesOneRulesLinePerDataset(@TempDir Path dir) throws Exception
	{
		Path out = dir.resolve("refs.csv");
		TemplateParser.main(new String[] { "-out=" + out, template() });
		assertEquals(List.of("DATASET_REFERENCE, Notes, Memo,Text", "DATASET_REFERENCE, ProAsm, AsmFile,BINARY"),
				Files.readAllLines(out));
	}

	/** The template has no MSWord or MSExcel dataset. */
	@Test
	void screenModeShowsProAsmWithoutWordOrExcel() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try
		{
			TemplateParser.main(new String[] { template() });
		}
		finally
		{
			System.setOut(stdout);
		}
		assertTrue(out.toString("UTF-8").contains("> ProAsm: FILE ref info = [AsmFile/2]"), out.toString("UTF-8"));
	}
}
