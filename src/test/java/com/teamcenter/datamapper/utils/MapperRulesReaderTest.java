package com.teamcenter.datamapper.utils;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

class MapperRulesReaderTest
{
	/**
	 * The rules file starts with a UTF-8 byte-order mark and a DEFINE; with flag A set, only the
	 * true *ELSEIF block is kept, and the true *IF nested in a false one is skipped.
	 */
	@Test
	void printsRowsChosenByFlagsWithVariablesSubstituted() throws Exception
	{
		String rules = Paths.get(getClass().getResource("toolsB-rules.csv").toURI()).toString();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try
		{
			MapperRulesReader.main(new String[] { "-flags=A", rules });
		}
		finally
		{
			System.setOut(stdout);
		}
		String printed = out.toString("UTF-8");
		assertTrue(printed.contains("keyAttrsByClassMap={Item=[elseifA]}"), printed);
		assertTrue(printed.contains("refAttrsMap={owner=tc_User}"), printed);
	}
}
