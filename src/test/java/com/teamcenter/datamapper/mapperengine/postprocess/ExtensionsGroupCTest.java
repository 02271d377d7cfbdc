package com.teamcenter.datamapper.mapperengine.postprocess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.teamcenter.datamapper.mapperengine.DataMapper;
import com.teamcenter.datamapper.mapperengine.MapperEngineManager;
import com.teamcenter.datamapper.utils.XMLUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * One translation whose target config switches on EntListOfValuesHandler, ProxyObjHandler with
 * ProeDtMdlStcFix, and three lookup tables read through the resolver.
 */
class ExtensionsGroupCTest
{
	private static InputStream resource(String name)
	{
		return ExtensionsGroupCTest.class.getResourceAsStream(name);
	}

	private static Document translate() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataMapper.map(resource("groupC-control.xml"), resource("groupC-input.xml"), out, null,
				ExtensionsGroupCTest::resource);
		return XMLUtil.createDocument(new ByteArrayInputStream(out.toByteArray()));
	}

	private static List<String> ranges(Document doc, String name, String from, String to)
	{
		List<String> ranges = new ArrayList<String>();
		for (Element e : XMLUtil.getElementsByTagName(doc, name))
			ranges.add(e.getAttribute(from) + ".." + e.getAttribute(to) + " "
					+ XMLUtil.getNamedChildElement("GSIdentity", e).getAttribute("split_token"));
		return ranges;
	}

	private static String idOf(Document doc, String label)
	{
		for (Element e : XMLUtil.getElementsByTagName(doc, "GSIdentity"))
			if (label.equals(e.getAttribute("label")))
				return "#" + e.getAttribute("elemId");
		return null;
	}

	@Test
	void multiValuedEffectivitiesSplitIntoOneElementPerRange() throws Exception
	{
		// The RevEff and a PartDoc without Right also hold DbName1; some dates have no time part.
		Document doc = translate();
		assertEquals(List.of("1..5 UE_s_1", "10.. UE_s_10"),
				ranges(doc, "RevEff", "NumUnitEffFrom", "NumUnitEffTo"));
		assertEquals(List.of("2020-01-01..2020-06-30 DE_s_2020-01-01", "2021-01-01..2021-12-31 DE_s_2021-01-01"),
				ranges(doc, "AssmEff", "DateEffectiveFrom", "DateEffectiveTo"));
		assertEquals(0, XMLUtil.getElementsByTagName(doc, "PartDoc").size());
	}

	@Test
	void relationsOffAProxyPointAtItsOwnerAndTheProxyIsRemoved() throws Exception
	{
		// One relation starts from a proxy owned by another proxy; a proxy pair has no owner.
		Document doc = translate();
		assertEquals(0, XMLUtil.getElementsByTagName(doc, "ProxyObj").size());
		List<Element> rels = XMLUtil.getElementsByTagName(doc, "DtMdlStc");
		assertEquals(1, rels.size());
		assertEquals(idOf(doc, "p1"), rels.get(0).getAttribute("Left"));
		assertEquals(idOf(doc, "p1-jt"), rels.get(0).getAttribute("Right"));
	}

	@Test
	void lookupTableSetsAttributesFromTheExactOrWildcardRow() throws Exception
	{
		// The table's last row has a quoted value spanning an empty line.
		List<Element> items = XMLUtil.getElementsByTagName(translate(), "Item");
		assertEquals("Alpha", items.get(0).getAttribute("kind"));
		assertEquals("AnyY", items.get(1).getAttribute("kind"));
		assertFalse(items.get(0).hasAttribute("code"));
		// table 2's empty separator keeps the value whole, one key, which the wildcard row matches
		assertEquals("AnyY", items.get(0).getAttribute("whole"));
	}

	@Test
	void oneManagerPostProcessesASecondDocumentWithOtherIds() throws Exception
	{
		// p0 shifts the ids. Lookup table 0 reads the code of the Item that a DtMdlStc's Left points at.
		MapperEngineManager manager = new MapperEngineManager();
		manager.setResolver(ExtensionsGroupCTest::resource);
		manager.translate(DataMapper.prepareControlFile(resource("groupC-control.xml")), resource("groupC-input.xml"));
		Document doc = manager.translate(DataMapper.prepareControlFile(resource("groupC-control.xml")),
				new ByteArrayInputStream("<Data><Part id=\"p0\" code=\"A|X\"/><Part id=\"p2\" code=\"B|Y\" units=\"1\"/></Data>"
						.getBytes("UTF-8")));
		assertEquals("AnyY", XMLUtil.getElementsByTagName(doc, "DtMdlStc").get(0).getAttribute("itemKind"));
		assertEquals(List.of("1.. UE_s_1"), ranges(doc, "RevEff", "NumUnitEffFrom", "NumUnitEffTo"));
	}
}
