package com.teamcenter.datamapper.utils;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MapperRulesReaderTest
{
	@TempDir
	Path dir;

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
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			PrintStream stdout = System.out;
			System.setOut(new PrintStream(out, true, "UTF-8"));
			try
			{
				MapperRulesReader.main(new String[] { "-flags=A", file.toString() });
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
}
