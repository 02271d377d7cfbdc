package com.teamcenter.datamapper.mapperengine.postprocess;

import com.teamcenter.datamapper.csv.CSVReader;
import com.teamcenter.datamapper.mapperengine.MapperEngineManager;
import com.teamcenter.datamapper.mapperengine.extension.MapperEngineExtension;
import com.teamcenter.datamapper.utils.MapUtil;
import com.teamcenter.datamapper.utils.MapperLog;
import com.teamcenter.datamapper.utils.StringUtil;
import com.teamcenter.datamapper.utils.XMLUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Level;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Uses a lookup table to set attribute values in the result document.  Key values are
 * read from an attribute of each selected element, matched against the key columns of
 * a CSV lookup table, and the output columns of the matching row are used for setting
 * attributes.
 * <p>
 * The system configuration must contain some properties that specify how these keys 
 * map to the CSV lookup table.  All of them are grouped together as lookup.table.??.* properties
 * <ul>
 * <li>file.name - name of the file that this lookup table is based on
 * <li>elements - comma separated list of elements that are used in looking up values (* = any)
 * <li>attribute.name - name of the attribute or attribute path to an element.
 * <li>separator - string used to separate parts in the attribute. Defaults to "|"
 * <li>remove.attribute - defaults to true
 * <li>number.of.keys - the number of key fields in the lookup table
 * <li>number.of.output.values - the number of output values in the lookup table
 * <li>match.wildcard - string used to match any single key. Defaults to "*"
 * <li>attributes.to.set - these are the attribute names that will be set
 * </ul>
 * <p>
 * To handle multiple rules there must be several of these, so the ?? can be used to
 * make multiple rules.  The sort order will be the name of the property and all 
 * lookup tables will be processed in that order.
 * <p>
 * We also support several lookup.table.??.* properties for the CSV reader
 * <ul>
 * <li>csv.skip.headers - if true the first line in the lookup table is skipped (defaults to false)
 * <li>csv.separator - value separator character (defaults to ',')
 * <li>csv.string.delimiter - the quote character (defaults to '"')
 * </ul>
 * <p>
 * Example parameters:
 * <pre>
lookup.table.1.comment=This rule is for a specific combination of keys
lookup.table.1.file.name=/data/lookup/lookup-map.txt
lookup.table.1.elements=figure,graphic,DMRLink,dmRef
lookup.table.1.attribute.name=figureName
lookup.table.1.separator=|
lookup.table.1.number.of.keys=3
lookup.table.1.number.of.output.values=1
lookup.table.1.match.wildcard=*
lookup.table.1.attributes.to.set=plm:TcProperty->#.plm:PropertyName
lookup.table.1.remove.attribute=true
lookup.table.1.csv.skip.headers=true
lookup.table.1.csv.separator=,
lookup.table.1.csv.string.delimiter="

lookup.table.2.comment=This rule sets two attributes
lookup.table.2.file.name=/data/lookup/lookup-map.txt
lookup.table.2.elements=figure,graphic
lookup.table.2.attribute.name=figureName
lookup.table.2.separator=|
lookup.table.2.number.of.keys=3
lookup.table.2.number.of.output.values=2
lookup.table.2.match.wildcard=*
lookup.table.2.attributes.to.set=plm:TcProperty->#.plm:PropertyName,#.plm:PropertyValue
lookup.table.2.remove.attribute=false
 * </pre>
 * <p>
 * In this example there are two lookup tables: lookup.table.1 and lookup.table.2
 */
public class LookupTableMapping extends MapperEngineExtension {

	public static final String FILE_NAME_PROPERTY = "file.name";

	public static final String ELEMENTS_PROPERTY = "elements";

	public static final String CSV_SKIP_HEADERS_PROPERTY = "csv.skip.headers";

	public static final String CSV_STRING_DELIMITER_PROPERTY = "csv.string.delimiter";

	public static final String CSV_SEPARATOR_PROPERTY = "csv.separator";

	public static final String ATTRIBUTE_NAME_PROPERTY = "attribute.name";
	
	public static final String REMOVE_ATTRIBUTE_PROPERTY = "remove.attribute";

	public static final String SEPARATOR_PROPERTY = "separator";

	public static final String NUMBER_OF_OUTPUT_VALUES_PROPERTY = "number.of.output.values";

	public static final String NUMBER_OF_KEYS_PROPERTY = "number.of.keys";

	public static final String MATCH_WILDCARD_PROPERTY = "match.wildcard";

	public static final String ATTRIBUTES_TO_SET_PROPERTY = "attributes.to.set";

	private static final String LOOKUP_TABLE = "lookup.table";

	private static final int LOOKUP_TABLE_PREFIX_LENGTH = LOOKUP_TABLE
			.length() + 1;

	private Document resultDoc_ = null;

	private MapperEngineManager mapperEngineManager_;

	public LookupTableMapping() {
	}

	@Override
	public void controlFileReader(Document controlFile,
			MapperEngineManager mapperEngineManager) {
		mapperEngineManager_ = mapperEngineManager;
	}

	/**
	 * This method is a postTranslate invocation for mapper engine -- applies all
	 * configured lookup tables after the XML translate phase has completed.
	 * 
	 * @param inputDoc
	 *            the input XML document
	 * @param resultDoc
	 *            the translated XML document for processing
	 */
	@Override
	public Document postProcessing(Document inputDoc, Document resultDoc) {

		// Return now if no target doc
		if (resultDoc == null) {
			return resultDoc;
		}
		resultDoc_ = resultDoc;
		// The id map of an earlier document must not be used for this one.
		idToElementMap_ = null;

		try {
			// The TreeMap copy sorts keys, so each table's properties sit together and tables run
			// in string order (lookup.table.10 before lookup.table.2). Removing keys below leaves
			// the config itself untouched.
			SortedMap<String, String> targetProperties = new TreeMap<String, String>((Map) mapperEngineManager_
					.getTargetConfig().getProperties());
			SortedMap<String, String> lookupTableProperties = targetProperties
					.subMap("lookup.table.", LOOKUP_TABLE 
							+ MapUtil.CHAR_AFTER_DOT);

			while(lookupTableProperties.size() > 0) {
				// For "lookup.table.12.file.name", the search for '.' from index 13 gives the
				// prefix "lookup.table.12". A key with no dot after the table name makes indexOf
				// return -1, and substring then throws, failing the whole run.
				String firstKey = lookupTableProperties.firstKey();
				// This should be something like lookup.table.?? but
				// we do not know how many chars the ?? will be.
				String lookupTablePrefix = firstKey.substring(0, firstKey.indexOf('.',
						LOOKUP_TABLE_PREFIX_LENGTH));
				// Keys here are read without the prefix (e.g. "file.name"), and the prefix is
				// added back to lastKey below.
				SortedMap<String, String> lookupTableMap = MapUtil.getMap(lookupTableProperties, lookupTablePrefix);
				
				LookupTableControlInfo lookupTableControl = new LookupTableControlInfo(
						lookupTableMap);
	
				processLookupTableFile(resultDoc, lookupTableControl);
				
				// Skips past this table: the tail view starts at its last key, and removing that
				// key through the view removes it from targetProperties too. The next firstKey
				// therefore belongs to the next table.
				String lastKey = lookupTableMap.lastKey();
				lookupTableProperties = 
					lookupTableProperties.tailMap(lookupTablePrefix + '.' + lastKey);
				lookupTableProperties.remove(lookupTablePrefix + '.' + lastKey);
				
			}
			return resultDoc;

		} catch (Exception ex) {
			// Any failure in any table aborts the run. Changes already applied by earlier tables
			// stay in resultDoc.
			MapperLog.getLogger().log(Level.SEVERE,
					"Lookup table mapping failed due to " + ex.getMessage(), ex);
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Settings for one table. elements, attribute.name, number.of.keys, number.of.output.values,
	 * attributes.to.set and file.name are required; the rest keep the defaults below.
	 */
	static class LookupTableControlInfo {
		String fileName_;

		char valueSeparator_ = ',';

		char stringDelimiter_ = '"';

		boolean skipHeaders_ = false;
		
		String controlSeparator_ =  "|"; 

		String targetAttributeName_;
		
		boolean removeTargetAttribute_ = true;

		int numberOfInputKeys_;

		int numberOfOutputColumns_;

		List<String> elementList_;

		List<String> attributesToSet_;

		String wildcard_ = "*";

		public LookupTableControlInfo() {
		}

		/**
		 * Get all the necessary parameters into the lookup table control info
		 * object.
		 * 
		 * @param lookupTableContolMap
		 * @throws Exception
		 */
		public LookupTableControlInfo(SortedMap<String, String>lookupTableContolMap)
				throws Exception {
			getControlSeparator(lookupTableContolMap);
			
			getCSVDelimiters(lookupTableContolMap);

			getElementList(lookupTableContolMap);

			getAttributeName(lookupTableContolMap);

			getRemoveAttribute(lookupTableContolMap);

			getInputColumnCount(lookupTableContolMap);

			getOutputColumnCount(lookupTableContolMap);

			getAttributesToSet(lookupTableContolMap);

			getWildcardChar(lookupTableContolMap);

			// Checked last, so a missing file name is reported only when the other required
			// properties are present.
			getFileName(lookupTableContolMap);
		}

		private void getControlSeparator(SortedMap<String, String> lookupTableContolMap) {
			String separator = lookupTableContolMap.get(SEPARATOR_PROPERTY);
			if (separator != null) {
				controlSeparator_ = separator;
			} else {
				System.out.println("lookup table attribute " + SEPARATOR_PROPERTY + " not specified - using " + controlSeparator_);
			}
		}
		
		private void getCSVDelimiters(SortedMap<String, String> lookupTableContolMap) {
			String separator = lookupTableContolMap.get(CSV_SEPARATOR_PROPERTY);
			// Only single-character values are taken; empty or longer values silently keep the
			// default.
			if (separator != null && separator.length() == 1) {
				valueSeparator_ = separator.charAt(0);
			}

			String stringDelimiter = lookupTableContolMap.get(CSV_STRING_DELIMITER_PROPERTY);
			if (stringDelimiter != null && stringDelimiter.length() == 1) {
				stringDelimiter_ = stringDelimiter.charAt(0);
			}

			String skipHeaders = lookupTableContolMap.get(CSV_SKIP_HEADERS_PROPERTY);
			if (skipHeaders != null) {
				// Any value other than "true", ignoring case, means false.
				skipHeaders_ = Boolean.valueOf(skipHeaders);
			}
		}

		private void getElementList(SortedMap<String, String> lookupTableContolMap) throws Exception {
			String elements = lookupTableContolMap.get(ELEMENTS_PROPERTY);
			if (elements != null) {
				elementList_ = StringUtil.tokenize(elements, ",");
				for (int edx = 0; edx < elementList_.size(); edx++) {
					// Entries are trimmed, so "figure, graphic" matches graphic.
					elementList_.set(edx, elementList_.get(edx).trim());
				}
			} else {
				throw new Exception("lookup table " + ELEMENTS_PROPERTY + " not specified.");
			}
		}

		private void getFileName(SortedMap<String, String> lookupTableContolMap) throws Exception {
			String fileName = lookupTableContolMap.get(FILE_NAME_PROPERTY);
			if (fileName != null) {
				fileName_ = fileName;
			} else {
				throw new Exception("lookup table file name not specified.");
			}
		}

		private void getAttributeName(SortedMap<String, String> lookupTableContolMap) throws Exception {
			String attribute = lookupTableContolMap.get(ATTRIBUTE_NAME_PROPERTY);
			if (attribute != null) {
				targetAttributeName_ = attribute;
			} else {
				throw new Exception("lookup table target attribute name not specified.");
			}
		}
		
		private void getRemoveAttribute(SortedMap<String, String> lookupTableContolMap) throws Exception {
			String attribute = lookupTableContolMap.get(REMOVE_ATTRIBUTE_PROPERTY);
			try {
				// Keep the default when the property is not specified
				if (attribute != null) {
					// Any value other than "true", ignoring case, turns removal off.
					removeTargetAttribute_ = Boolean.parseBoolean(attribute);
				}
			} catch (Exception e) {
				throw new Exception("lookup table remove attribute not a valid boolean value.");
			}
		}

		private void getInputColumnCount(SortedMap<String, String> lookupTableContolMap) throws Exception {
			try {
				// A missing or non-numeric count, null included, throws and aborts the run.
				numberOfInputKeys_ = Integer.parseInt(lookupTableContolMap
						.get(NUMBER_OF_KEYS_PROPERTY));
			} catch (Exception ex) {
				throw new Exception("failed to get lookup table number of keys.");
			}
		}

		private void getOutputColumnCount(SortedMap<String, String> lookupTableContolMap) throws Exception {
			try {
				numberOfOutputColumns_ = Integer.parseInt(lookupTableContolMap
						.get(NUMBER_OF_OUTPUT_VALUES_PROPERTY));
			} catch (Exception ex) {
				throw new Exception("failed to get lookup table number of output values.");
			}
		}

		private void getAttributesToSet(SortedMap<String, String> lookupTableContolMap) throws Exception {
			String attributesToSet = lookupTableContolMap.get(ATTRIBUTES_TO_SET_PROPERTY);
			if (attributesToSet != null) {
				attributesToSet_ = StringUtil.tokenize(attributesToSet, ",");

				for (int adx = 0; adx < attributesToSet_.size(); adx++) {
					// Order matters: the n-th entry receives the n-th output column.
					attributesToSet_.set(adx, attributesToSet_.get(adx).trim());
				}
			} else {
				throw new Exception("lookup table attributes to set not specified.");
			}
		}

		private void getWildcardChar(SortedMap<String, String> lookupTableContolMap) {
			String matchWildcard = lookupTableContolMap
					.get(MATCH_WILDCARD_PROPERTY);
			if (matchWildcard != null) {
				wildcard_ = matchWildcard;
			} else {
				System.out.println("lookup table wildcard character not specified - using " + wildcard_);
			}
		}
	}

	/**
	 * This is all the information to make a change
	 */
	private static class Change {
		Element element_;

		List<String> row_;

		Change(Element element, List<String> row) {
			element_ = element;
			row_ = row;
		}
	}

	/**
	 * Shared by all tables; cleared at the start of each processLookupTableFile.
	 */
	List<Change> changes_ = new ArrayList<Change>();

	private void processLookupTableFile(Document docToMap,
			LookupTableControlInfo lookupControl) throws Exception {

		changes_.clear();
		
		// The CSV can contain multiple key columns + multiple output columns
		// Read the table before manipulating the document
		List<List<String>> valueTable = readCSVTable(mapperEngineManager_
				.getResolver().resolve(lookupControl.fileName_),
				lookupControl.skipHeaders_,
				lookupControl.valueSeparator_,
				lookupControl.stringDelimiter_, 
				lookupControl.numberOfInputKeys_ + lookupControl.numberOfOutputColumns_);

		// Search through all elements in the docToMap 
		NodeList allElements = docToMap.getElementsByTagName("*");
		// The NodeList is live, but the document does not change inside this loop because edits
		// are deferred. Every key is therefore read as translated, and one element's new values
		// cannot alter another element's match within the same table.
		int length = allElements.getLength();
		for (int edx = 0; edx < length; edx++) {
			Element element = (Element) allElements.item(edx);
			if (elementInList(element, lookupControl)) {
				mapElement(element, valueTable, lookupControl);
			}
		}
		
		applyChanges(lookupControl);
	}

	/**
	 * Apply all the changes to the document
	 * @param lookupControl - control info of the current lookup table
	 */
	void applyChanges(LookupTableControlInfo lookupControl) {
		for (Change change : changes_) {
			if(lookupControl.removeTargetAttribute_) {
			    // Removal comes before setting, so an output attribute with the key attribute's
			    // name keeps the new value. Elements with no matching row are not in changes_ and
			    // keep their key attribute.
			    change.element_.removeAttribute(lookupControl.targetAttributeName_);
			}
			setAttributes(change.element_, change.row_, lookupControl);
		}

	}

	private void saveChange(Element element, List<String> row) {
		changes_.add(new Change(element, row));
	}

	/**
	 * True if the element is in the element list (or if the element list
	 * contains a * then this method returns true).
	 * 
	 * @param element
	 * @param lookupControl
	 * @return true if the element list contains a * or the element's local name
	 *         is in the element list
	 */
	boolean elementInList(Element element,
			LookupTableControlInfo lookupControl) {
		String name = element.getLocalName();
		// Only the first entry is checked for "*", so "figure,*" matches figure alone. Matching
		// uses the local name, ignoring any prefix.
		if ("*".equals(lookupControl.elementList_.get(0))) {
			return true;
		} else if (lookupControl.elementList_.contains(name)) {
			return true;
		}
		return false;
	}

	/**
	 * "a.b" descends to the first descendant named plm:a, else a. "x->y" reads attribute x as an
	 * id and jumps to that element. The last segment is the attribute read. Example:
	 * "Form.owner->userName" goes to the first Form, reads its owner id, and returns userName of
	 * the referenced element.
	 */
	String getAttributeValue(String attribName, Element element) {
		int dotIndex = attribName.indexOf('.');
		int derefIndex = attribName.indexOf("->");
		// A '.' or "->" at position 0 is not treated as a separator.
		if (dotIndex > 0 || derefIndex > 0) {
			String remainingAttrString = attribName;
			Element applyToElement = element;
			while (dotIndex > 0 || derefIndex > 0) {
				if ((dotIndex < 0 ? Integer.MAX_VALUE : dotIndex) < (derefIndex < 0 ? Integer.MAX_VALUE : derefIndex)) {
					// assume we found an intermediate element
					NodeList list = applyToElement.getElementsByTagName("plm:"
							+ remainingAttrString.substring(0, dotIndex));
					if (list.getLength() == 0) {
						list = applyToElement.getElementsByTagName(remainingAttrString.substring(0, dotIndex));
					}
					if (list.getLength() == 0) {
						String errorString = "Failed to find element "
								+ remainingAttrString.substring(0, dotIndex)
								+ " from attribute reference '" 
								+ attribName 
								+ "' during lookup table mapping for element: "
								+ XMLUtil.nodeToString(element);
						MapperLog.getLogger().log(Level.SEVERE, errorString);
					}
					applyToElement = (Element) list.item(0);
					remainingAttrString = remainingAttrString.substring(dotIndex + 1);
				} else {
					String id = applyToElement.getAttribute(remainingAttrString.substring(
									0,
									derefIndex));
					applyToElement = getElementForId(id);
					remainingAttrString = remainingAttrString.substring(derefIndex + 2);
				}
				dotIndex = dotIndex > 0 ? remainingAttrString.indexOf('.') : -1;
				derefIndex = derefIndex > 0 ? remainingAttrString
						.indexOf("->") : -1;
			}
			return applyToElement.getAttribute(remainingAttrString);
		} else {
			return element.getAttribute(attribName);
		}
	}

	/**
	 * Split up the target attribute value based on a separator. Then using the
	 * values obtained from a separator, search the table for a match. While
	 * searching: values must match exactly, or the table can contain a wild
	 * card value that matches any string of text. The first row matching all
	 * values is saved as a change for the element.
	 * 
	 * @param element
	 *            - the Element to map
	 * @param valueTable
	 *            - table of values to use
	 * @param lookupControl
	 *            - control info of the current lookup table
	 */
	protected void mapElement(Element element,
			List<List<String>> valueTable,
			LookupTableControlInfo lookupControl) throws Exception {

		String attrValue = getAttributeValue(lookupControl.targetAttributeName_, element);

		List<String> tokens = StringUtil.tokenize(attrValue, lookupControl.controlSeparator_);

		// Every selected element must give exactly number.of.keys tokens, and one mismatch aborts
		// the whole run. With "*", every element in the document is checked.
		if (tokens.size() != lookupControl.numberOfInputKeys_) {
			throw new Exception(
					"The number of tokens in the attribute does not match the expected count. There are supposed to be "
							+ lookupControl.numberOfInputKeys_
							+ " in the attribute.  The attribute contains: "
							+ attrValue);
		}

		// Iterate over the table
		for (List<String> rowValues : valueTable) {
			// The first matching row wins, so specific rows must precede wildcard rows. With no
			// match, the element is left unchanged.
			if (rowMatches(rowValues, tokens, 
					lookupControl)) {
				saveChange(element, rowValues);
				break;
			}
		}
	}

	/**
	 * Compare the row of values to the tokens of values
	 * 
	 * @param rowValues
	 * @param tokens
	 * @return true if all token values match all row values
	 */
	protected boolean rowMatches(List<String> rowValues, List<String> tokens, 
			LookupTableControlInfo lookupControlInfo) {
		// Check each value to see if it matches
		for (int colIndex = 0; colIndex < lookupControlInfo.numberOfInputKeys_; colIndex++) {
			// A cell equal to the wildcard matches any token; otherwise matching is exact and
			// case-sensitive. The wildcard works only in table cells, not in attribute tokens.
			String columnValue = rowValues.get(colIndex);
			if (!(lookupControlInfo.wildcard_.equals(columnValue)
					|| columnValue.equals(tokens.get(colIndex)))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Read all the rows from the table
	 * 
	 * @param inStream
	 *            - lookup table content
	 * @param headers
	 *            - true if the table headers are in the first line
	 * @param valueSeparator
	 *            - comma character by default
	 * @param stringDelimiter
	 *            - double quotes by default
	 * @param rowSize
	 *            - the number of elements expected in each row
	 * @return a List<List<String>> object, meaning a list of rows where each row is a
	 *         list of strings
	 * @throws IOException
	 */
	protected List<List<String>> readCSVTable(InputStream inStream,
			boolean headers, char valueSeparator, char stringDelimiter,
			int rowSize)
			throws IOException {
		List<List<String>> valueTable = new ArrayList<List<String>>();

		CSVReader csvReader = new CSVReader(inStream, valueSeparator, stringDelimiter);

		// skip the header row if needed
		if (headers) {
			// Skipping consumes exactly one row, whatever it holds.
			csvReader.readNextRow();
		}

		try {
			for (List<String> rowList = csvReader.readNextRow(); rowList != null; rowList = csvReader
					.readNextRow()) {
				if (rowList.size() == 0) {
					// Skip blank line
					continue;
				}
				// Each row needs exactly keys + outputs columns, e.g. 3 + 1 = 4. Blank lines are the
				// only exception.
				if (rowList.size() != rowSize) {
					throw new IOException("Invalid row count " + rowList.size());
				}
				valueTable.add(rowList);
			}
		} finally {
			csvReader.close();
		}

		return valueTable;
	}

	/**
	 * Set all the attribute values
	 * 
	 * @param element
	 * @param rowValues
	 * @param lookupControl
	 */
	protected void setAttributes(Element element, 
								 List<String> rowValues,
								 LookupTableControlInfo lookupControl) {
		int atx = 0;
		// Outputs start after the keys. With 3 keys and 2 outputs, row [A, B, *, X, Y] sets the
		// first attributes.to.set entry to X and the second to Y. attributes.to.set needs at least
		// number.of.output.values entries; extras are ignored.
		for (String outputValue : rowValues
				.subList(lookupControl.numberOfInputKeys_, lookupControl.numberOfInputKeys_
						+ lookupControl.numberOfOutputColumns_)) {

			String attribName = lookupControl.attributesToSet_.get(atx++);
			int dotIndex = attribName.indexOf('.');
			int derefIndex = attribName.indexOf("->");
			if (dotIndex > 0 || derefIndex > 0) {
				String remainingAttrString = attribName;
				Element applyToElement = element;
				while (dotIndex > 0 || derefIndex > 0) {
					if ((dotIndex < 0 ? Integer.MAX_VALUE : dotIndex) < (derefIndex < 0 ? Integer.MAX_VALUE : derefIndex)) {
						// assume we found an intermediate element
						NodeList list = applyToElement.getElementsByTagName("plm:" + remainingAttrString.substring(0, dotIndex));
						if (list.getLength() == 0) {
							list = applyToElement.getElementsByTagName(remainingAttrString.substring(0, dotIndex));
						}
						if (list.getLength() == 0) {
							String errorString = "Failed to find element "
									+ remainingAttrString.substring(0, dotIndex)
									+ " from attribute reference '" 
									+ attribName 
									+ "' during lookup table mapping for element: "
									+ XMLUtil.nodeToString(element);
							MapperLog.getLogger().log(Level.SEVERE, errorString);
						}
						applyToElement = (Element) list.item(0);
						remainingAttrString = remainingAttrString.substring(dotIndex + 1);
					} else {
						String id = applyToElement.getAttribute(remainingAttrString.substring(
										0,
										derefIndex));
						applyToElement = getElementForId(id);
						if(applyToElement == null) {
							String errorString = "Failed to find element associated with the id: " 
								+ id
								+ " with the attribute reference '" 
								+ attribName 
								+ "' during lookup table mapping for element: "
								+ XMLUtil.nodeToString(element);
							MapperLog.getLogger().log(Level.SEVERE, errorString);
						}
						remainingAttrString = remainingAttrString.substring(derefIndex + 2);
					}
					dotIndex = dotIndex > 0 ? remainingAttrString.indexOf('.') : -1;
					derefIndex = derefIndex > 0 ? remainingAttrString
							.indexOf("->") : -1;
				}
				// The last path segment is the attribute written on the element reached.
				applyToElement.setAttribute(remainingAttrString, outputValue);
			} else {
				element.setAttribute(attribName, outputValue);
			}
		}
	}
	
	/**
	 * Searches in target for an element that matches the given id.
	 * 
	 * @param id - id value to find
	 * 
	 * @return Element with the matching id.  If no match is found then return null.
	 */
	Element getElementForId(String id) {
		// "#id5" and "id5" resolve to the same element.
		if(id.startsWith("#")) {
			id = id.substring(1);
		}
		
		return getIdToElementMap().get(id);
	}
	
	/**
	 * Maps id -> element for the target document.  When 'gsIdentityIndirectionInTarget' is true,
	 * the elemId of each GSIdentity element is mapped to its parent element; otherwise the elemId
	 * of every element in the target document is mapped to that element.
	 * 
	 * @return the map of id -> element
	 */
	Map<String, Element> getIdToElementMap() {
		// Built on first use from resultDoc_, and reused by later calls for the same document. For
		// a duplicate id, the last element in document order wins.
		if(idToElementMap_ == null) {
			idToElementMap_ = new HashMap();
			boolean gsIdentities = mapperEngineManager_.getTargetConfig().getProperty("gsIdentityIndirectionInTarget", false);
			
			if(gsIdentities) {
				NodeList allElements = resultDoc_.getElementsByTagName("plm:GSIdentity");
                // Unprefixed GSIdentity elements are used only when no plm:GSIdentity exists.
                if (allElements.getLength() == 0) {
                    allElements = resultDoc_.getElementsByTagName("GSIdentity");
                }
                int length = allElements.getLength();
				for(int adx = 0; adx < length; adx++) {
					Element gsIdElement = (Element) allElements.item(adx);
					String id = gsIdElement.getAttribute("elemId");
					// A GSIdentity's elemId stands for its parent element. One without elemId is
					// stored under the empty string.
					idToElementMap_.put(id, (Element)gsIdElement.getParentNode());
				}
			}
			else {
				NodeList allElements = resultDoc_.getElementsByTagName("*");
				int length = allElements.getLength();
				for (int adx = 0; adx < length; adx++) {
					Element element = (Element) allElements.item(adx);
					String id = element.getAttribute("elemId");
					// Elements without elemId are left out.
					if (id != null && id.length() > 0) {
						idToElementMap_.put(id, element);
					}
				}
			}
		}
		
		return idToElementMap_;
	}
	
	private Map<String, Element> idToElementMap_ = null;
}
