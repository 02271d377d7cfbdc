package com.teamcenter.datamapper.utils;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MapperRulesReaderTest
{
	@TempDir
	Path dir;

	private static String print(String... args) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try
		{
			MapperRulesReader.main(args);
		}
		finally
		{
			System.setOut(stdout);
		}
		return out.toString("UTF-8");
	}

	/**
	 * The rules file starts with a UTF-8 byte-order mark and a DEFINE; with flag A set, only the
	 * true *ELSEIF block is kept, and the true *IF nested in a false one is skipped. The same
	 * rules saved as UTF-16 or UTF-32 with its byte-order mark print the same.
	 */
	@Test
	void printsRowsChosenByFlagsWithVariablesSubstituted() throws Exception
	{
		Path rules = Paths.get(getClass().getResource("toolsB-rules.csv").toURI());
		String marked = "\uFEFF" + new String(Files.readAllBytes(rules), StandardCharsets.UTF_8).substring(1);
		Path utf16 = Files.write(dir.resolve("rules16.csv"), marked.getBytes(StandardCharsets.UTF_16LE));
		Path utf32 = Files.write(dir.resolve("rules32.csv"), marked.getBytes(Charset.forName("UTF-32LE")));
		for (Path file : new Path[] { rules, utf16, utf32 })
		{
			String printed = print("-flags=A", file.toString());
			assertTrue(printed.contains("keyAttrsByClassMap={Item=[elseifA]}"), printed);
			assertTrue(printed.contains("refAttrsMap={owner=tc_User}"), printed);
		}
	}

	/**
	 * REL_INTEGRITY rows are kept apart from the reference attributes, and a second rules file
	 * keeps nothing of the first.
	 */
	@Test
	void relIntegrityKeptApartAndSecondFileStartsAfresh() throws Exception
	{
		Path first = Files.write(dir.resolve("first.csv"),
				List.of("ABSTRACT_CLASS,Part", "REL_INTEGRITY,Item,IMAN_specification,Doc"));
		String printed = print(first.toString());
		assertTrue(printed.contains("refAttrsByClassMap={}"), printed);
		assertTrue(printed.contains("relIntegrityMap={Item=[IMAN_specification, Doc]}"), printed);
		assertTrue(printed.contains("AbstractClassList=[Part]"), printed);

		printed = print(Files.write(dir.resolve("second.csv"), List.of("KEY_ATTRS,Item,item_id")).toString());
		assertTrue(printed.contains("AbstractClassList=[]"), printed);
	}
}
