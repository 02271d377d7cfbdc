/*
 * Tests DataMapper both as a separate JVM driven by command-line arguments and through its static
 * library methods. run starts a child java process in the per-test temporary folder and returns
 * its exit code on the first line, followed by everything it printed, so each check begins with a
 * "0\n" or "1\n" prefix test. copy and read move files in and out of that folder. The library
 * tests hand the mapper streams plus a resolver lambda that serves the source include from memory,
 * so they never touch the file system.
 */
package com.teamcenter.datamapper.mapperengine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The command line and the library API of DataMapper.
 */
class DataMapperTest
{
	/**
	 * The contents of the include that names uid as the identity attribute. The command-line tests
	 * write it to engine-source.properties. The library tests here and in TranslationTest serve it
	 * from their resolvers.
	 */
	static final String SOURCE_INCLUDE = "identityAttributeName=uid\n";

	/**
	 * JUnit makes a new folder for each test and removes it afterwards. It is the child process's
	 * working directory, so the relative paths in run's arguments resolve inside it.
	 */
	@TempDir
	Path dir;

	private String run(String... args) throws Exception
	{
		// Uses the java executable of the running JVM and its class path, so the child sees the
		// same compiled main classes and test resources.
		List<String> command = new ArrayList<String>(Arrays.asList(
				System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), DataMapper.class.getName()));
		command.addAll(Arrays.asList(args));
		// Merging stderr into stdout puts the mapper's console log and usage text into the
		// returned string.
		Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
		// The output is read to its end before waitFor. Otherwise a child that fills the pipe
		// buffer would block, and waitFor would never return.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// For example, a successful run returns "0\n" followed by the console text.
		return process.waitFor() + "\n" + output;
	}

	private void copy(String... names) throws Exception
	{
		// Resources are looked up relative to this class's package. REPLACE_EXISTING lets a test
		// copy a file that is already there.
		for (String name : names)
			Files.copy(getClass().getResourceAsStream(name), dir.resolve(name), StandardCopyOption.REPLACE_EXISTING);
	}

	private String read(String name) throws Exception
	{
		return Files.readString(dir.resolve(name));
	}

	@Test
	void commandLineMapsWithConfigsLogAndDebugFiles() throws Exception
	{
		copy("engine-control.xml", "engine-input.xml");
		Files.writeString(dir.resolve("engine-source.properties"), SOURCE_INCLUDE);
		// The source config has no .xml extension but XML content, to show that such a file is
		// still read as XML.
		Files.writeString(dir.resolve("cli-source"), "<config><param name=\"showFiltering\" value=\"true\"/></config>");
		// The target config pulls in a properties file through include.1.
		Files.writeString(dir.resolve("cli-target.xml"), "<config><param name=\"include.1\" value=\"cli-target.properties\"/></config>");
		Files.writeString(dir.resolve("cli-target.properties"), "gsIdentityIndirectionInTarget=true\n");

		String console = run("-control=engine-control.xml", "-input=engine-input.xml", "-output=out.xml", "-log=run.log",
				"-debug=dbg", "-sourceConfig=cli-source", "-targetConfig=cli-target.xml");
		assertTrue(console.startsWith("0\n"), console);
		// showFiltering from the source config, XML in a file with no extension, prints the filtering trace
		assertTrue(console.contains("... so parent element is thrown out: <Part"), console);

		String out = read("out.xml");
		assertTrue(out.contains("factorId=\"Part_p1\"") && out.contains("factorId=\"Part_p2\""), out);
		assertTrue(out.contains("title=\"nut drawing\""), out);
		// identityAttributeName=uid from the control file's include: new ids start above id40
		assertTrue(out.contains("<TcFactor elemId=\"id41\" factorId=\"Part_p1\""), out);
		// gsIdentityIndirectionInTarget from the target config's include: references name the GSIdentity
		assertTrue(out.contains("<GSIdentity elemId=\"id43\" label=\"Bolt\"/>"), out);
		// The owner reference points at #id43, the GSIdentity, instead of its Item.
		assertTrue(out.contains("<Dataset elemId=\"id44\" owner=\"#id43\""), out);

		String log = read("run.log");
		assertTrue(log.contains("Data Mapper Log") && log.contains("Start time"), log);
		assertTrue(log.contains("Factor: Part") && log.contains("Factor: Kit"), log);
		assertTrue(log.contains("End of Data Mapper Log"), log);
		// With -log given, the log goes to the file and not to the console.
		assertFalse(console.contains("Data Mapper Log"), console);

		// The -debug folder receives intermediate documents of the translation.
		for (String name : new String[] { "subscoped_Part_p1.xml", "Transferredsubscoped_Part_p2.xml",
				"preprocessedtransformed.xml" })
			assertTrue(Files.isRegularFile(dir.resolve("dbg").resolve(name)), name);
	}

	@Test
	void logLevelSevereKeepsInfoOutOfTheLog() throws Exception
	{
		copy("engine-control.xml", "engine-input.xml");
		Files.writeString(dir.resolve("engine-source.properties"), SOURCE_INCLUDE);
		String console = run("-control=engine-control.xml", "-input=engine-input.xml", "-output=out.xml",
				"-log=run.log", "-logLevel=severe");
		assertTrue(console.startsWith("0\n"), console);
		assertTrue(read("out.xml").contains("Kit_k1"));
		// At severe level no INFO record reaches the log file.
		assertFalse(read("run.log").contains("INFO"), read("run.log"));

		// on the console, the second logging setup replaces the first
		Files.writeString(dir.resolve("engine-control.xml"),
				read("engine-control.xml").replaceAll("(?s)<configuration>.*</configuration>", ""));
		// Removing the configuration element makes the mapper print its warning. Splitting the
		// console text on that warning counts how often it appears, which should be once.
		console = run("-control=engine-control.xml", "-input=engine-input.xml", "-output=out.xml", "-logLevel=severe");
		assertTrue(console.startsWith("0\n"), console);
		assertEquals(1, console.split("The control file has no configuration element").length - 1, console);
	}

	@Test
	void missingArgumentsShowTheUsage() throws Exception
	{
		String console = run();
		assertTrue(console.startsWith("1\n"), console);
		assertTrue(console.contains("Data Mapper arguments") && console.contains("-control= the mapper control file"), console);
		// The usage must show resolved texts, never the raw key or a registry lookup failure.
		assertFalse(console.contains("usageString") || console.contains("not found in registry"), console);

		copy("engine-control.xml");
		console = run("-control=engine-control.xml", "-input=missing.xml", "-output=out.xml");
		assertTrue(console.startsWith("1\n"), console);
		assertTrue(console.contains("Input file not found: missing.xml"), console);

		// A missing control file also fails with exit code 1, and out.xml is not created.
		console = run("-control=missing.xml", "-input=engine-control.xml", "-output=out.xml");
		assertTrue(console.startsWith("1\n") && console.contains("Control file not found: missing.xml"), console);
		assertFalse(Files.exists(dir.resolve("out.xml")));
	}

	@Test
	void preparedControlFileMapsSeveralInputsWithAResolver() throws Exception
	{
		// the include file is served from memory
		MapperEngineManager.PreparedControlFile prepared = DataMapper
				.prepareControlFile(getClass().getResourceAsStream("engine-control.xml"));
		// The same prepared control file is used twice, which shows that preparing once is enough
		// for several inputs.
		for (int i = 0; i < 2; i++)
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ByteArrayOutputStream log = new ByteArrayOutputStream();
			DataMapper.map(prepared, getClass().getResourceAsStream("engine-input.xml"), out, log,
					name -> new ByteArrayInputStream(SOURCE_INCLUDE.getBytes(StandardCharsets.ISO_8859_1)));
			String result = out.toString("UTF-8");
			assertTrue(result.contains("<TcFactor elemId=\"id41\" factorId=\"Part_p1\""), result);
			assertTrue(log.toString("UTF-8").contains("Factor: Kit"), log.toString("UTF-8"));
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream control = getClass().getResourceAsStream("engine-control.xml");
		// The stream overload with a null log stream still maps; the count of "<TcFactor " pieces
		// minus one gives the number of factors.
		DataMapper.map(control, getClass().getResourceAsStream("engine-input.xml"), out, null,
				name -> new ByteArrayInputStream(SOURCE_INCLUDE.getBytes(StandardCharsets.ISO_8859_1)));
		assertEquals(3, out.toString("UTF-8").split("<TcFactor ").length - 1, out.toString("UTF-8"));
	}
}
