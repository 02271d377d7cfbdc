/*
 * Checks each post-processing extension through a whole translation with only its own switches on.
 * control turns every switch name into a param element set to true and puts the elements where the
 * SWITCHES placeholder sits in groupB-control.xml. translate maps groupB-input.xml with that
 * control file and parses the output into doc_, which xpath and assertIdsUnique then query, so
 * translate must run first. The last test translates two documents with one manager and every
 * switch on, and checks only the second result.
 */
package com.teamcenter.datamapper.mapperengine.postprocess;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.teamcenter.datamapper.mapperengine.DataMapper;
import com.teamcenter.datamapper.mapperengine.MapperEngineManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Each extension runs through a whole translation with only its own switches on, and all of them
 * through one manager that translates two documents. The control file maps every element of the
 * input into its own TcFactor.
 */
class ExtensionsGroupBTest
{
	/**
	 * Replaced by each call to translate or, in the last test, to manager.translate.
	 */
	private Document doc_;

	private void translate(String... switches) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataMapper.map(control(switches), resource("groupB-input.xml"), out, null, MapperEngineManager.FILE_SYSTEM_RESOLVER);
		doc_ = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(out.toByteArray()));
	}

	private static InputStream control(String... switches) throws Exception
	{
		// For example, switches "a" and "b" give <param name="a" value="true"/><param name="b"
		// value="true"/>.
		StringBuilder params = new StringBuilder();
		for (String name : switches)
			params.append("<param name=\"").append(name).append("\" value=\"true\"/>");
		// If the placeholder is missing, replace changes nothing and no switch is turned on.
		String control = new String(resource("groupB-control.xml").readAllBytes(), StandardCharsets.UTF_8)
				.replace("<!--SWITCHES-->", params);
		return new ByteArrayInputStream(control.getBytes(StandardCharsets.UTF_8));
	}

	private static InputStream resource(String name)
	{
		return ExtensionsGroupBTest.class.getResourceAsStream(name);
	}

	private String xpath(String expr) throws Exception
	{
		// Returns the string value, which is empty when nothing matches, so missing attributes
		// compare as "".
		return XPathFactory.newInstance().newXPath().evaluate(expr, doc_);
	}

	@Test
	void addPresentedParentPointsChildLinesAtTheirParent() throws Exception
	{
		translate("addPresentedParent");
		// L2 and L3 must both refer to the elemId of L1's GSIdentity, and L1 itself gets no
		// presented parent.
		String parent = "#" + xpath("//GSIdentity[@label='BL:L1']/@elemId");
		assertEquals(parent, xpath("//Cpd0DesignElement[GSIdentity/@label='BL:L2']/@cpd0presented_parent"));
		assertEquals(parent, xpath("//Cpd0DesignElement[GSIdentity/@label='BL:L3']/@cpd0presented_parent"));
		assertEquals("0", xpath("count(//Cpd0DesignElement[GSIdentity/@label='BL:L1']/@cpd0presented_parent)"));
	}

	@Test
	void psAlternateListGetsTheViewsOfItsAltItems() throws Exception
	{
		translate("PSAlternateListHandler");
		// the views keep their own ids, zv1 and zv2
		assertEquals("#" + xpath("//GSIdentity[@label='V1']/@elemId") + " #" + xpath("//GSIdentity[@label='V2']/@elemId"),
				xpath("//PSAlternateList/@alt_views"));
	}

	@Test
	void assmStrcQtyFixClonesPerQuantityAndMarksSharedEffectivity() throws Exception
	{
		// With both switches, S1 is cloned into three PSOccurrences. The clone with split_token
		// S1-1 carries qty_value 1, and S2 stays single.
		translate("assmStrcQtyFixRequired", "sharedMultiOccurrenceHandler");
		assertEquals("3", xpath("count(//PSOccurrence[GSIdentity/@label='S1'])"));
		assertEquals("1", xpath("count(//PSOccurrence[GSIdentity/@split_token='S1-1'][@qty_value='1'])"));
		assertEquals("1", xpath("count(//PSOccurrence[GSIdentity/@label='S2'])"));
		// E1 has the Left:Right:FindNumber of two source AssmStrc elements
		assertEquals("E1", xpath("//Effectivity/@effectivity_id"));
		assertIdsUnique();
	}

	@Test
	void psOccurrenceQtyFixClonesPerQtyValueAndOnceWithAssmStrcQtyFix() throws Exception
	{
		translate("PSOccurrenceQtyFixRequired");
		assertEquals("3", xpath("count(//PSOccurrence[GSIdentity/@label='S1'])"));
		assertEquals("1", xpath("count(//PSOccurrence[GSIdentity/@split_token='2'][@qty_value=''])"));
		// With both quantity fixes on, S1 still ends up with three copies, not a copy of each
		// copy.
		translate("assmStrcQtyFixRequired", "PSOccurrenceQtyFixRequired");
		assertEquals("3", xpath("count(//PSOccurrence[GSIdentity/@label='S1'])"));
	}

	@Test
	void multiOccurrenceFixMergesSplitCopiesPerFindNumber() throws Exception
	{
		// Copies with the same find number merge, leaving two AssmStrc elements with Quantity 3
		// for M1 and 2 for M4.
		translate("multiOccrFixRequired");
		assertEquals("2", xpath("count(//AssmStrc)"));
		assertEquals("3", xpath("//AssmStrc[GSIdentity/@label='M1']/@Quantity"));
		assertEquals("2", xpath("//AssmStrc[GSIdentity/@label='M4']/@Quantity"));
		// Each surviving AssmStrc still sits in the TcFactor whose factorId is Obj_ plus its own
		// label.
		assertEquals("2", xpath("count(//TcFactor[@factorId=concat('Obj_', AssmStrc/GSIdentity/@label)])"));
	}

	@Test
	void catiaMultiOccuranceFixMergesDummiesWithFreshIds() throws Exception
	{
		translate("catiaMultiOccrFixRequired");
		assertEquals("2", xpath("count(//x2AsmPoQ)"));
		assertEquals("1", xpath("//x2AsmPoQ[@Right='D']/@Quantity"));
		// NODE returns the first matching element.
		Element kept = (Element) XPathFactory.newInstance().newXPath().evaluate("//x2AsmPoQ[@Right='C']", doc_, XPathConstants.NODE);
		assertEquals("3", kept.getAttribute("Quantity"));
		// getAttribute gives "" both when the attribute is absent and when it is empty.
		assertEquals("", kept.getAttribute("g0InstanceName"));
		assertEquals(3, kept.getElementsByTagName("x0TrafoListRow").getLength());
		// stays in its own factor
		assertEquals("Obj_" + xpath("//x2AsmPoQ[@Right='C']/GSIdentity/@label"), ((Element) kept.getParentNode()).getAttribute("factorId"));
		assertIdsUnique();
	}

	@Test
	void oneManagerPostProcessesASecondDocumentWithoutTheFirstOne() throws Exception
	{
		// Both passes prepare the control file again. doc_ keeps only the second result, so the
		// asserts show that nothing from the first document carries over.
		MapperEngineManager manager = new MapperEngineManager();
		for (String input : new String[] { "groupB-input.xml", "groupB-second.xml" })
			doc_ = manager.translate(DataMapper.prepareControlFile(control("addPresentedParent", "assmStrcQtyFixRequired",
					"sharedMultiOccurrenceHandler", "PSOccurrenceQtyFixRequired", "multiOccrFixRequired", "catiaMultiOccrFixRequired")),
					resource(input));
		// the second document has no child lines and one AssmStrc for E1
		assertEquals("0", xpath("count(//@cpd0presented_parent)"));
		assertEquals("0", xpath("count(//@effectivity_id)"));
		assertEquals("2", xpath("count(//PSOccurrence)"));
		assertEquals("2", xpath("//AssmStrc/@Quantity"));
		assertEquals("2", xpath("//x2AsmPoQ/@Quantity"));
	}

	// the new ids do not repeat ids already in the result, such as those of the Bag's rows
	private void assertIdsUnique()
	{
		// Walks every element in document order. An element without elemId yields "" and is
		// skipped. HashSet.add returns false for an id already seen, which fails the assertion
		// with that id as its message.
		NodeList all = doc_.getElementsByTagName("*");
		Set<String> ids = new HashSet<String>();
		for (int i = 0; i < all.getLength(); i++)
		{
			String id = ((Element) all.item(i)).getAttribute("elemId");
			assertTrue(id.isEmpty() || ids.add(id), id);
		}
	}
}
