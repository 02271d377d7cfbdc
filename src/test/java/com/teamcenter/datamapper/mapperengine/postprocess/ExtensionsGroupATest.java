package com.teamcenter.datamapper.mapperengine.postprocess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.w3c.dom.Document;

import com.teamcenter.datamapper.mapperengine.DataMapper;
import com.teamcenter.datamapper.mapperengine.MapperEngineManager;

/**
 * HeaderHandler, CollaborativeDesignHandler, CopyUnMappedElements, GMSCrossFactorSetAttrs and
 * GMSCrossFactorGetAttrs, each seen in the output of a real translation of groupA-input.xml.
 * groupA-control.xml switches on all but CopyUnMappedElements' copying, which
 * groupA-copy-control.xml switches on.
 */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ExtensionsGroupATest
{
	private static final String P2 = "//Item[GSIdentity/@label='p2']";

	/** Maps the input with the control file and parses the output without namespaces. */
	private static Document translate(String control) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataMapper.map(ExtensionsGroupATest.class.getResourceAsStream(control),
				ExtensionsGroupATest.class.getResourceAsStream("groupA-input.xml"), out, null,
				MapperEngineManager.FILE_SYSTEM_RESOLVER);
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(out.toByteArray()));
	}

	private static String xpath(Document doc, String expr) throws Exception
	{
		return (String)XPathFactory.newInstance().newXPath().evaluate(expr, doc, XPathConstants.STRING);
	}

	@Test
	void headerHandlerWritesTheInputOptionsAsAHeader() throws Exception
	{
		Document doc = translate("groupA-control.xml");
		assertEquals("2", xpath(doc, "count(/Out/Header/GMSOptions/GMSOption)"));
		assertEquals("Plant1", xpath(doc, "/Out/Header/GMSOptions/GMSOption[@name='site']/@value"));
		assertEquals("full", xpath(doc, "/Out/Header/GMSOptions/GMSOption[@name='mode']/@value"));
	}

	@Test
	void collaborativeDesignHandlerMovesTheDesignAheadOfTheFirstFactor() throws Exception
	{
		Document doc = translate("groupA-control.xml");
		assertEquals("low_level", xpath(doc, "/Out/@format"));
		assertEquals("Cpd0CollaborativeDesign Ptn0SchemePhysical Cpd0DesignItemInstance Cpd0DENomenclature TcFactor",
				xpath(doc, "concat(name(/Out/*[1]),' ',name(/Out/*[2]),' ',name(/Out/*[3]),' ',name(/Out/*[4]),' ',"
						+ "name(/Out/*[5]))"));
		assertEquals("0", xpath(doc, "count(//TcFactor/Cpd0CollaborativeDesign)"));
	}

	@Test
	void copyUnMappedElementsRemovesDuplicatesCopiesUnmappedAndDropsEmptyFactors() throws Exception
	{
		Document doc = translate("groupA-copy-control.xml");
		// the second factor's Unit duplicates the first's; its reference now points at the one kept
		assertEquals("1", xpath(doc, "count(//Unit)"));
		String kept = "#" + xpath(doc, "//Unit/GSIdentity/@elemId");
		assertEquals(kept, xpath(doc, "//Item[GSIdentity/@label='p1']/@unit"));
		assertEquals(kept, xpath(doc, P2 + "/@unit"));
		// two Tools whose identities differ are both kept
		assertEquals("2", xpath(doc, "count(//Tool)"));
		// the input's Header and Design are mapped by nothing, so they are copied in
		assertEquals("Header Design", xpath(doc, "concat(name(/Out/*[1]),' ',name(/Out/*[2]))"));
		assertEquals("d1", xpath(doc, "/Out/Design/@id"));
		// the Design factor's TcFactor came out empty and is gone
		assertEquals("Part Part", xpath(doc, "concat(/Out/TcFactor[1]/@name,' ',/Out/TcFactor[2]/@name)"));
		assertEquals("2", xpath(doc, "count(//TcFactor)"));
	}

	@Test
	void gmsCrossFactorSetAttrsSetsThePairsOnItsTargetIncludingAnEmptyValue() throws Exception
	{
		Document doc = translate("groupA-control.xml");
		// attrNames="color|finish|grade" attrValues="red||A" on p2, set from p1's factor
		assertEquals("red", xpath(doc, P2 + "/@color"));
		assertEquals("true", xpath(doc, "string(boolean(" + P2 + "/@finish))"));
		assertEquals("", xpath(doc, P2 + "/@finish"));
		assertEquals("A", xpath(doc, P2 + "/@grade"));
		// SubelementRemove takes both of the adjacent x Values
		assertEquals("y", xpath(doc, "normalize-space(" + P2 + "/licenses)"));
		// topRef's walk up from p2 comes back to p1: it ends, and sets nothing
		assertEquals("false", xpath(doc, "string(boolean(" + P2 + "/@top))"));
		// ConvertToGuid: offset 0, then the obid's time, 1990-01-01 00:00:00 here
		Calendar time = Calendar.getInstance();
		time.clear();
		time.set(1990, 0, 1);
		assertTrue(xpath(doc, P2 + "/@guid").replace("-", "").startsWith("0" + Long.toHexString(time.getTimeInMillis())),
				xpath(doc, P2 + "/@guid"));
		assertEquals("0", xpath(doc, "count(//GMSCrossFactorSetAttrs)"));
	}

	@Test
	void gmsCrossFactorGetAttrsCopiesAttributesFromSourceToTarget() throws Exception
	{
		Document doc = translate("groupA-control.xml");
		// Overwrite (the default) copies p1's owner to p2's creator
		assertEquals("alice", xpath(doc, P2 + "/@creator"));
		// a period as attrSeparator separates names like any other character
		assertEquals("alice steel", xpath(doc, "concat(" + P2 + "/@maker,' '," + P2 + "/@stuff)"));
		// AppendToSet adds p1's material to p2's, and alice is already p2's creator
		assertEquals("brass steel", xpath(doc, P2 + "/@material"));
		assertEquals("0", xpath(doc, "count(//GMSCrossFactorGetAttrs)"));
	}

	@Test
	void oneManagerPostProcessesASecondDocumentLikeTheFirst() throws Exception
	{
		MapperEngineManager manager = new MapperEngineManager();
		MapperEngineManager.PreparedControlFile prepared =
				DataMapper.prepareControlFile(ExtensionsGroupATest.class.getResourceAsStream("groupA-control.xml"));
		for (int run = 1; run <= 2; run++)
		{
			Document doc = manager.translate(prepared, ExtensionsGroupATest.class.getResourceAsStream("groupA-input.xml"));
			assertEquals("red alice 0", xpath(doc, "concat(" + P2 + "/@color,' '," + P2 + "/@creator,' ',"
					+ "count(//GMSCrossFactorSetAttrs | //GMSCrossFactorGetAttrs))"), "run " + run);
		}
	}
}
