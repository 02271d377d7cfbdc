/*
 * Runs whole translations on test resources and checks the serialized or DOM result for scoping,
 * inheritance between factors, reference resolution and the user extension hook. map feeds every
 * include request the same SOURCE_INCLUDE bytes, whatever name is asked for, and passes no log
 * stream. The extension test changes a registry key for the whole JVM and resets it in a finally
 * block, so the other tests do not load the extension.
 */
package com.teamcenter.datamapper.mapperengine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teamcenter.datamapper.mapperengine.extension.MapperEngineExtension;
import com.teamcenter.datamapper.utils.Registry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/**
 * What a translation does: scoping, inheritance, reference resolution and the extension hook.
 */
class TranslationTest
{
	private InputStream resource(String name)
	{
		return getClass().getResourceAsStream(name);
	}

	/**
	 * Serializes the result to UTF-8 text, so the tests can look for exact attribute and element
	 * strings.
	 */
	private String map(InputStream control, String input) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataMapper.map(control, resource(input), out, null,
				name -> new ByteArrayInputStream(DataMapperTest.SOURCE_INCLUDE.getBytes(StandardCharsets.ISO_8859_1)));
		return out.toString("UTF-8");
	}

	@Test
	void scopingDropsMastersWithoutRequiredChildrenAndSplitsMultipleReferences() throws Exception
	{
		String out = map(resource("engine-control.xml"), "engine-input.xml");
		// p3 has no required child, so neither its factor nor a lone Lonely element at the end of
		// an Item appears.
		assertFalse(out.contains("Lonely\"/>\n      </Item>") || out.contains("Part_p3"), out);
		// Kit parts="p1,p3": multiple="true" with delimeter="," scopes both parts
		assertTrue(out.contains("<Member elemId=\"id52\" name=\"Bolt\"/>"), out);
		assertTrue(out.contains("<Member elemId=\"id53\" name=\"Lonely\"/>"), out);
	}

	@Test
	void gsIdentityIndirectionInSourceFollowsTheIdentityElements() throws Exception
	{
		String out = map(resource("indirection-control.xml"), "indirection-input.xml");
		assertTrue(out.contains("note=\"zinc plated\" part=\"Bolt\" title=\"bolt spec\""), out);
	}

	@Test
	void childFactorInheritsItsParentsData() throws Exception
	{
		String out = map(resource("inheritance-control.xml"), "engine-input.xml");
		// p1 is scoped by both factors: the child's document gets the parent's attributes and the
		// parent's document for p1 is dropped; p2 is only the parent's
		assertTrue(out.contains("<Item color=\"grey\" elemId=\"id5\" mass=\"5\">"), out);
		assertFalse(out.contains("Part_p1"), out);
		assertTrue(out.contains("factorId=\"Part_p2\""), out);

		String control = new String(resource("inheritance-control.xml").readAllBytes(), StandardCharsets.UTF_8)
				.replace("parentFactor=\"Part\"", "parentFactor=\"Nope\"");
		MapperException e = assertThrows(MapperException.class,
				() -> map(new ByteArrayInputStream(control.getBytes(StandardCharsets.UTF_8)), "engine-input.xml"));
		assertTrue(e.getCause() instanceof InvalidControlFileException, String.valueOf(e.getCause()));
		assertTrue(e.getCause().getMessage().contains("referenced as a parent but it does not exist: Nope"));
	}

	@Test
	void referencesOfNestedElementsResolveOntoTheirOwnParents() throws Exception
	{
		// Repeating the same translation five times gives order-dependent reference resolution
		// more chances to fail.
		for (int i = 0; i < 5; i++)
		{
			String out = map(resource("engine-control.xml"), "engine-input.xml");
			// each Item's own Reference and each Dataset's own Reference, whatever the order
			assertTrue(out.contains("<Item elemId=\"id42\" first=\"#id42\">"), out);
			assertTrue(out.contains("<Item elemId=\"id46\" first=\"#id42\">"), out);
			assertTrue(out.contains("<Dataset elemId=\"id44\" owner=\"#id42\" title=\"bolt spec\"/>"), out);
			assertTrue(out.contains("<Dataset elemId=\"id49\" owner=\"#id46\" title=\"nut drawing\"/>"), out);
			// No Reference element is left once all references are resolved into attributes.
			assertFalse(out.contains("Reference"), out);
			// a split_token that names no element leaves the attribute unset
			assertFalse(out.contains("variant="), out);
		}
	}

	@Test
	void oneManagerTranslatesWithSeveralControlFiles() throws Exception
	{
		// One manager with two control files, each yielding two TcFactors, checks that state from
		// the first translation does not leak into the second.
		MapperEngineManager manager = new MapperEngineManager();
		for (String control : new String[] { "inheritance-control.xml", "schema-control.xml" })
		{
			Document result = manager.translate(DataMapper.prepareControlFile(resource(control)), resource("input.xml"));
			assertEquals(2, result.getElementsByTagName("TcFactor").getLength(), control);
		}
	}

	/**
	 * Its controlFileReader does nothing. Its postProcessing copies the source root's tag name
	 * onto the result root as "marked", so the test can see that the hook ran, for example
	 * "Assembly".
	 */
	public static class MarkingExtension extends MapperEngineExtension
	{
		@Override
		public void controlFileReader(Document aCtlDoc, MapperEngineManager aMapperEngine)
		{
		}

		@Override
		public Document postProcessing(Document aSourceDoc, Document aResultDoc)
		{
			aResultDoc.getDocumentElement().setAttribute("marked", aSourceDoc.getDocumentElement().getTagName());
			return aResultDoc;
		}
	}

	@Test
	void userExtensionNamedInTheRegistryPostProcessesTheResult() throws Exception
	{
		// The registry value names the extension class to load.
		Registry.setString("userExtensionClasses", MarkingExtension.class.getName());
		try
		{
			// doTranslation takes the input stream first and the control stream second.
			Document result = new MapperEngineManager().doTranslation(resource("engine-input.xml"), resource("inheritance-control.xml"));
			assertEquals("Assembly", result.getDocumentElement().getAttribute("marked"));
		}
		finally
		{
			Registry.setString("userExtensionClasses", "");
		}
	}
}
