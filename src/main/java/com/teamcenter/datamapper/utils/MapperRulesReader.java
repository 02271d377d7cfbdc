package com.teamcenter.datamapper.utils;

import com.teamcenter.datamapper.csv.CSVReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class MapperRulesReader
{

	/**
	 * Start and end markers are the same character, so variables are matched as pairs of "%".
	 */
	public static final String VAR_START_SEPARATOR = "%";
	public static final String VAR_END_SEPARATOR = "%";
	
	private static final String ABSTRACT_CLASS_KEYWORD = "ABSTRACT_CLASS";
	private static final String ATTACH_PATTERN_KEYWORD = "ATTACH_PATTERN";
	private static final String TC_DATASET_REF_KEYWORD = "DATASET_REFERENCE";
	private static final String DEFAULT_ATTR_VALUE_KEYWORD = "DEFAULT_ATTR_VALUE";
	private static final String DEFINE_KEYWORD = "DEFINE";
	private static final String IGNORE_KEYWORD = "IGNORE";
	private static final String INSERT_CLASS_KEYWORD = "INSERT_CLASS";
	private static final String KEY_ATTRS_KEYWORD = "KEY_ATTRS";
	private static final String MAPPED_ATTR_KEYWORD = "MAPPED_ATTR";
	private static final String MERGE_OBJECTS_KEYWORD = "MERGE_OBJECTS";
	private static final String NO_GSID_KEYWORD = "NO_GSID";
	private static final String NO_GSID_SEED_KEYWORD = "NO_GSID_SEED";
	private static final String RE_PARENT_KEYWORD = "RE_PARENT";
	private static final String REF_ATTR_KEYWORD = "REF_ATTR";
	private static final String REL_INTEGRITY_KEYWORD = "REL_INTEGRITY";
	private static final String REQ_REL_CLASSES_KEYWORD = "REQ_REL_CLASSES";
	private static final String REQUIRED_ATTR_KEYWORD = "REQUIRED_ATTRS";
	private static final String REVISION_CONSISTENCY_KEYWORD = "REVISION_CONSISTENCY";
	private static final String SET_ATTRIBUTE_KEYWORD = "SET_ATTRIBUTE";
	private static final String TC_LIST_SEPARATOR_KEYWORD = "TC_LIST_SEPARATOR";
	private static final String TCE_REF_ATTR_KEYWORD = "TCE_REF_ATTR";
	private static final String HAS_GSID_ATTRS = "CONTAINS_AT_LEAST_ONE_GSID_ATTR";

	
	private static final String FLAGS_ARG = "-flags=";

	// ---------------------------------------------------------------//
	//           static variables for data scraped from the file
	// ---------------------------------------------------------------//


	private static int MAX_IF_LEVEL = 10;				// maximum number of */IF() level is set here!!!

	private static boolean checkStructureRevisions = false;
	private static boolean noGsidElements = false;
	private static String tcListSeparator = ",";

	/**
	 * All parsed data is held in shared static state, so only one rules file is held at a time.
	 */
	private static List<String> AbstractClassList = new ArrayList<String>();
	private static Map<String, String> refAttrsMap = new HashMap<String, String>(); // key=ref-attr, val=value
	private static Map<String, List<String>> refAttrsByClassMap = new HashMap<String, List<String>>(); // key=object-classes, val=its REF_ATTRs
	private static Map<String, List<String>> relIntegrityMap = new HashMap<String, List<String>>(); // key=object-class, val=its REL_INTEGRITY cells
	private static List<String> noGsidSeedClassList = new ArrayList<String>();
	private static List<String> TCERefAttrList = new ArrayList<String>();
	private static Map<String, TemplateParser.DatasetInfo> allDatasetsMap = new HashMap<String, TemplateParser.DatasetInfo>();

	private static Map<String, String> allAttrPatternsMap = new HashMap<String, String>(); // key=attr_name, val=value-pattern
	private static Map<String, List<String>> attrPatternsByClassMap = new HashMap<String, List<String>>(); // key=class, val=its ATTACH_PATTERNS
	private static Map<String, String> defaultAttrValuesMap = new HashMap<String, String>(); // key=attr-name, val=default-value
	private static Map<String, String> reParentMap = new HashMap<String, String>(); // key=class-name, val=mapped-class-name
	private static List<String> insertClassList = new ArrayList<String>(); // String List of secondary_class:parent_class to add
	private static Map<String, List<String>> allAttrsToAddMap = new HashMap<String, List<String>>(); // key=class, val=attrsList to add
	
	private static List<String> globalIgnoreList = new ArrayList<String>(); // ignore all attrs with this name - for all classes
	private static Map<String, List<String>> keyAttrsByClassMap = new HashMap<String, List<String>>(); // key=class, val=its KEY_ATTRs
	private static Map<String, List<String>> ignoreAttrsByClassMap = new HashMap<String, List<String>>(); // key=class, val=its IGNORE attrs
	private static Map<String, List<String>> requireAttrsByClassMap = new HashMap<String, List<String>>(); // key=class, val=its REQUIRED attrs
	private static Map<String, RelatedClassInfo> reqRelClassesMap = new HashMap<>(); // key=class, val=its REQUIRED related classes
	private static Map<String, List<String>> mergeObjectsByClassMap = new HashMap<>();   // key=primary_class, val=List<secondary_class-list>

	private static List<String> mappedAttrList = new ArrayList<String>(); // Attributes that need to be copied before stripping out defs that have no values

	private static Map<String, String> varsMap = null;					// key=variable_name, val=assigned_value

	public static class RelatedClassInfo
	{
		public String className_;
		List<String> GRMNames_ = new ArrayList<String>();
		List<String> secondaryObjClasses_ = new ArrayList<String>();

		public RelatedClassInfo(String elementName)
		{
			className_ = elementName;
			GRMNames_ = new ArrayList<String>();
			secondaryObjClasses_ = new ArrayList<String>();
		}
		
		public String getClassName()
		{
			return className_;
		}
		
		/**
		 * The two lists grow together and stay the same length; toString pairs them by position.
		 */
		public void addReqClass(String GRMName, String secondaryObjClass)
		{
			GRMNames_.add(GRMName);
			secondaryObjClasses_.add(secondaryObjClass);
		}
		
		public List<String> getAllGRMs()
		{
			return GRMNames_;
		}
		
		public List<String> getAllRelatedClasses()
		{
			return secondaryObjClasses_;
		}
		
		public String toString()
		{
			StringBuffer sb = new StringBuffer("[");
			boolean isFirst = true;
			Iterator<String> grmIter = GRMNames_.iterator();
			Iterator<String> classIter = secondaryObjClasses_.iterator();
			while(grmIter.hasNext()) {
				if( !isFirst ) sb.append(", ");
				isFirst = false;
				sb.append(grmIter.next() + "->" + classIter.next());
			}
			sb.append("]");
			return sb.toString();
		}
	}

	

	public static class IfBlock
	{
		boolean copyFlag_;
		boolean trueBlockFound_;

		public IfBlock() {}

		// copyFlag defines whether this *IF or *ELSE condition being parsed now
		// trueBlockFound defines whether a TRUE block was found.  If the TRUE
		// block was already processed then it can be reused for other *ELSE...
		// blocks
		public void resetFlags(boolean nextCopyFlag, boolean trueBlockFound) {
			copyFlag_ = nextCopyFlag;
			trueBlockFound_ = trueBlockFound;
		}

		public boolean isCopyFlagSet() {
			return copyFlag_;
		}

		public boolean isTrueBlock() {
			return trueBlockFound_;
		}
	}

    // ---------------------------------------------------------------//
	//     if used standalone, do simple test on given file
	// ---------------------------------------------------------------//
	public static void main(String args[]) throws Exception
	{
		List<String> controlFlags = new ArrayList<String>();
		String refAttrFile = null;

		if( args.length == 0 ) {
			System.err.println("usage: MapperRulesReader [-flags=flag1[,flag2,...]] rules-file");
			System.exit(1);
		}

		// Pass at arguments is look for the control flags and -flags= flag
		for( String arg : args ) {
			// Several -flags= arguments add up. Of the other arguments, the last one is used as
			// the rules file.
			if( arg.startsWith(FLAGS_ARG )) {
				// Get the flag string
				String flagStr = arg.substring(arg.indexOf('=')+1);
				// Tokenize into array of flags
				StringTokenizer flags = new StringTokenizer(flagStr, ",");
				while( flags.hasMoreTokens() )
					controlFlags.add(flags.nextToken());
			} else {
				// Anything else might be the filename
				refAttrFile = arg;
			}
		}
		
		if( refAttrFile == null ) {
			System.err.println("Error - no rules file specified.");
			System.err.println("usage: MapperRulesReader [-flags=flag1[,flag2,...]] rules-file");
			System.exit(1);
		}

		readRefAttrInfo(refAttrFile, controlFlags);

		// Start simple testing.  Print results in readRefAttrFile
		printAll();
	}

	
    // ---------------------------------------------------------------//
	//                 Scraping of Refernce Attribute file
	// ---------------------------------------------------------------//
	public static boolean readRefAttrInfo(String s_fileName, List<String> l_cntrlVars)
	{
		// reset value before new processing
		checkStructureRevisions = false;
		noGsidElements = false;
		tcListSeparator = ",";
		AbstractClassList.clear();
		refAttrsMap.clear();
		refAttrsByClassMap.clear();
		relIntegrityMap.clear();
		TCERefAttrList.clear();
		noGsidSeedClassList.clear();
		allDatasetsMap.clear();
		
		allAttrPatternsMap.clear();
		attrPatternsByClassMap.clear();
		defaultAttrValuesMap.clear();
		reParentMap.clear();
		insertClassList.clear();
		allAttrsToAddMap.clear();
		
		globalIgnoreList.clear();
		keyAttrsByClassMap.clear();
		ignoreAttrsByClassMap.clear();
		requireAttrsByClassMap.clear();
		reqRelClassesMap.clear();
		mergeObjectsByClassMap.clear();

		mappedAttrList.clear();
		if( varsMap != null ) varsMap.clear();

		// Make sure control variable list isn't null
		if( l_cntrlVars == null )
			l_cntrlVars = new ArrayList<String>();

		String keyword;
		String attrName, attrVal;
		int    if_level = 0;
		
		// create ifBlock array, and set copyFlag to true for the first one
		IfBlock ifBlock[] = new IfBlock[MAX_IF_LEVEL];
		// Level 0 is the outermost scope and is never popped, so rows outside any *IF are always
		// copied.
		ifBlock[0] = new IfBlock();
		ifBlock[0].resetFlags(true, true);

		try {
			CSVReader csv = new CSVReader(s_fileName);
			List<String> rowList = csv.readNextRow();
			attrVal = attrName = "";
			
			// now keep reading tuples from CSV file and store entries in the maps
			keyword = null;
			while( rowList != null ) {
				if( rowList.size() > 0 )
					keyword = rowList.get(0);	
				// Rows that are empty, have a blank first cell or start with "//" are skipped.
				// Data keywords below are matched case-sensitively.
				if( keyword != null && !keyword.isEmpty() &&
					!keyword.startsWith("//")) {
					// Control statements are handled even inside a skipped block, so the nesting
					// depth stays in step with the file.
					int numOfArgs = rowList.size();		// total items in the row
					
					// Check Control Statements
					if( keyword.equalsIgnoreCase("*IFEND") ||
						keyword.equalsIgnoreCase("*ENDIF") ) {
						// An unmatched end statement is clamped to 0, so the outermost always-copy
						// level stays in use.
						if( --if_level < 0 ) {
							System.out.println("Warning - Unexpected '*IFEND' encountered");
							if_level = 0;
						}
					}
					else if( keyword.startsWith("*IF") ) {
						
						// "*IFEND" also starts with "*IF", which is why the end test has to come
						// first.
						if_level++;
						if( if_level >= MAX_IF_LEVEL ) {
							System.out.println("Error - too many nested '*IF' statements encountered");
							return false;		// fail here since do not know where to stop processing
						}
						ifBlock[if_level] = new IfBlock();
						ifBlock[if_level].resetFlags(false, false);

						// The condition is whatever follows the first four characters, e.g. "*IF A
						// OR B" tests "A OR B".
						if( testDefStatement(keyword.substring(4), l_cntrlVars) ) {
							ifBlock[if_level].resetFlags(ifBlock[if_level-1].isCopyFlagSet(), true);
						}
						else {
							ifBlock[if_level].resetFlags(false, false);
						}
					}
					else if( keyword.startsWith("*ELSE") && !keyword.startsWith("*ELSEIF") ) {
						
						// if a previous block was already true, then make sure to keep CopyFlag
						// to false for all other *ELSIF and *ELSE blocks
						if( ifBlock[if_level].isTrueBlock() )
							ifBlock[if_level].resetFlags(false, ifBlock[if_level].isTrueBlock());
						else
							ifBlock[if_level].resetFlags(ifBlock[if_level-1].isCopyFlagSet(), true);
					}
					else if( keyword.startsWith("*ELSEIF") ) {
						
						if( ifBlock[if_level].isTrueBlock() ) {
							// A previous *IF or *ELSEIF condition was already true - if this one too
							// then skip this block (set CopyFlag to false)
							ifBlock[if_level].resetFlags(false, ifBlock[if_level].isTrueBlock());
						}
						else {
							if( testDefStatement(keyword.substring(8), l_cntrlVars) ) {
								// this is the first time that a TRUE block has been found.
								// copy this block
								ifBlock[if_level].resetFlags(ifBlock[if_level-1].isCopyFlagSet(), true);
							}
							else
								ifBlock[if_level].resetFlags(false, false);
						}
					}

					// ignore instructions if in a FALSE DEF block
					else if( ifBlock[if_level].isCopyFlagSet() ) {
						
						// Process creation attributes
						if( keyword.equals(REF_ATTR_KEYWORD) && numOfArgs > 2 ) {
							// With three cells this is a global name/value pair; with more, cell 1
							// is the key and the remaining cells are appended to its list.
							if( numOfArgs == 3 ) {
								attrVal = evaluateStr(rowList.get(2));
								putStrMap(refAttrsMap, rowList.get(1), attrVal);
							}
							else {
								putStrListMap(refAttrsByClassMap, rowList.get(1), copyList(rowList, 2));
							}
						}
						else if( keyword.equals(IGNORE_KEYWORD) && numOfArgs > 1 ) {
							// get attr name
							attrName = rowList.get(1);
							// A two-cell row ignores the attribute everywhere; otherwise cell 1
							// keys a list of the remaining cells.
							if( numOfArgs == 2 ) {
								globalIgnoreList.add(attrName);
							}
							else {
								putStrListMap(ignoreAttrsByClassMap, attrName, copyList(rowList, 2));
							}
						}
						else if( keyword.equals(REQUIRED_ATTR_KEYWORD) && numOfArgs > 2 ) {
							putStrListMap(requireAttrsByClassMap, rowList.get(1), copyList(rowList, 2));
						}
						else if( keyword.equals(KEY_ATTRS_KEYWORD) && numOfArgs > 2 ) {
							putStrListMap(keyAttrsByClassMap, rowList.get(1), copyList(rowList, 2));
						}
						else if( keyword.equals(REQ_REL_CLASSES_KEYWORD) && numOfArgs > 3 ) {
							String className = rowList.get(1);
							if( className != null && !className.isEmpty() ) {
								// Repeated rows for one class add further pairs to the same entry.
								// Rows with a blank relation or secondary class are dropped.
								RelatedClassInfo tmp = reqRelClassesMap.get(className);
								RelatedClassInfo classInfo = (tmp != null) ? tmp : new RelatedClassInfo(className);
								String GRMName = rowList.get(2);
								String ss = rowList.get(3);
								if( GRMName != null && !GRMName.isEmpty() &&
									ss != null  && !ss.isEmpty() ) {
									// Only the secondary class is substituted; the class and
									// relation cells are used as written. Cells past index 3 are
									// ignored.
									String secondaryObjClass = evaluateStr(ss);
									classInfo.addReqClass(GRMName, secondaryObjClass);
									reqRelClassesMap.put(className, classInfo);
								}
							}
						}
						else if( keyword.equals(REL_INTEGRITY_KEYWORD) && numOfArgs > 3 ) {
							putStrListMap(relIntegrityMap, rowList.get(1), copyList(rowList, 2));
						}
						else if( keyword.equals(NO_GSID_SEED_KEYWORD) && numOfArgs > 1 ) {
							noGsidSeedClassList.addAll(copyList(rowList, 1));
						}
						else if( keyword.equals(REVISION_CONSISTENCY_KEYWORD) ) {
							checkStructureRevisions = true;
						}
						else if( keyword.equals(NO_GSID_KEYWORD) ) {
							noGsidElements = true;
						}
						else if( keyword.equals(DEFINE_KEYWORD) && numOfArgs > 2 ) {
							if( varsMap == null ) varsMap = new HashMap<String, String>();  // create hashMap
							// Variables are substituted when the DEFINE row is read, so a value
							// can only refer to variables defined on earlier rows. A later DEFINE
							// of the same name overwrites the earlier one.
							String varVal = evaluateStr(rowList.get(2));
							// If defining a list, values may be comma delimited
							if( numOfArgs > 3) {
								// concatenate values
								StringBuffer sb = new StringBuffer(varVal);
								// Extra cells are joined with commas, e.g. DEFINE,L,a,b stores
								// L="a,b".
								for( int ii=3; ii < rowList.size(); ii++) {
									sb.append(",");
									sb.append(evaluateStr(rowList.get(ii)));
								}
								varVal = sb.toString();
							}
							putStrMap(varsMap, rowList.get(1), varVal);
						}
						else if( keyword.equals(TCE_REF_ATTR_KEYWORD) && numOfArgs > 2 ) {
							TCERefAttrList.addAll(copyList(rowList,1));
						}
						else if( keyword.equals(TC_DATASET_REF_KEYWORD) && numOfArgs > 2 ) {
							String datasetName = rowList.get(1);
							// add these data-setRefAttrs to the list
							TemplateParser.DatasetInfo tmp = allDatasetsMap.get(datasetName);
							// Repeated rows for one dataset add references to the same entry.
							// These cells are not variable-substituted.
							TemplateParser.DatasetInfo datasetInfo = (tmp != null) ? tmp : new TemplateParser.DatasetInfo(datasetName);
							for( int ii=2; ii < rowList.size(); ii++) {
								// Default file type keyword
								attrName = rowList.get(ii);
								attrVal = "BINARY";
								// If attribute name provided with [type], seperate them
								if( attrName.contains("[") && attrName.contains("]") ) {
									StringTokenizer st = new StringTokenizer(attrName,"[]");	
									attrName = st.nextToken();
									if( st.hasMoreTokens() )
										attrVal = st.nextToken();
								}		
								
								datasetInfo.addRef(attrName, attrVal);
							}
							// store the new list
							allDatasetsMap.put(datasetName, datasetInfo);
						}
						else if( keyword.equals(ATTACH_PATTERN_KEYWORD) && numOfArgs > 2 ) {
							// With exactly three cells the pattern applies to all classes; with
							// more, cell 1 is the class and the remaining cells are appended to
							// its list.
							if( numOfArgs == 3 ) {
								// This attribute is global across all objects
								attrName = rowList.get(1);
								attrVal = evaluateStr(rowList.get(2));
								putStrMap(allAttrPatternsMap, attrName, attrVal);
								// The marker is stored in the same map as the global patterns, so
								// anyone iterating the map sees it as an entry with value "1". It
								// is set for any name starting with "GSI" that contains a ".".
								if( attrName.startsWith("GSI") && attrName.contains(".")) {
									// There is at least one GSID attribute
									allAttrPatternsMap.put(HAS_GSID_ATTRS, "1");
								}
							}
							else {
								putStrListMap(attrPatternsByClassMap, rowList.get(1), copyList(rowList, 2));								
								attrName = rowList.get(2);
								// Only the first attribute cell of a per-class row is tested, and
								// it is tested before variable substitution.
								if( attrName.startsWith("GSI") && attrName.contains(".")) {
									// There is at least one GSID attribute
									allAttrPatternsMap.put(HAS_GSID_ATTRS, "1");
								}
							}
						}
						else if( keyword.equals(DEFAULT_ATTR_VALUE_KEYWORD) && numOfArgs == 3 ) {
							attrVal = evaluateStr(rowList.get(2));
							putStrMap(defaultAttrValuesMap, rowList.get(1), attrVal);
						}
						else if( keyword.equals(MAPPED_ATTR_KEYWORD) && numOfArgs > 3 ) {
							// Stored as "cell1|cell2|cell3", with only the third cell substituted.
							// Cells past index 3 are ignored.
							String s = rowList.get(1) + "|" + rowList.get(2) + "|" + evaluateStr(rowList.get(3));
							mappedAttrList.add(s);
						}
						else if( keyword.equals(RE_PARENT_KEYWORD) && numOfArgs == 3 ) {
							// Just save these until after the tab is processed so can just
							// lookup the class name and change the global structure
							attrVal = evaluateStr(rowList.get(2));
							putStrMap(reParentMap, rowList.get(1), attrVal);
						}
						else if( keyword.equals(INSERT_CLASS_KEYWORD) && numOfArgs > 1 ) {
							// Just save these until after the tab is processed so can just
							// lookup the class name and change the global structure
							attrName = evaluateStr(rowList.get(1));
							// Stored as "cell2:cell1", e.g. INSERT_CLASS,P,S gives "S:P"; with no
							// second cell it is "cell1:null".
							if( numOfArgs > 2 ) {
								attrVal = evaluateStr(rowList.get(2));
								insertClassList.add(attrVal + ":" + attrName);
							}
							else
								insertClassList.add(attrName + ":null");
						}
						else if( keyword.equals(SET_ATTRIBUTE_KEYWORD) && numOfArgs > 2 ) {
							String className = evaluateStr(rowList.get(1));
							attrName = evaluateStr(rowList.get(2));
							String attrUse = "optional";
							String attrType = "string";
							// there may be keywords "type" or "use"
							for (int ii=3; ii < rowList.size(); ii++) {
								String tmp = rowList.get(ii);
								if( tmp.contains("=") ) {
									StringTokenizer st = new StringTokenizer(tmp,"=");	
									if( st.hasMoreTokens() ) {
										String attrKey = st.nextToken();
										if( st.hasMoreTokens() ) {
											String keyVal = st.nextToken();
											if( attrKey.equalsIgnoreCase("use") )
												attrUse = keyVal;
											else if( attrKey.equalsIgnoreCase("type") )
												attrType = keyVal;
										}
									}
								}
							}
							// Stored as "name|type|use" with defaults string and optional, e.g.
							// SET_ATTRIBUTE,Item,color,type=int gives "color|int|optional". Option
							// keys are case-insensitive; unknown keys and options without a value
							// are ignored.
							String newAttr = attrName + "|" + attrType + "|" + attrUse;
							List<String> aList = new ArrayList<String>();
							aList.add(newAttr);
							putStrListMap(allAttrsToAddMap, className, aList);
						}
						// Process TC Attributes
						else if( keyword.equals(TC_LIST_SEPARATOR_KEYWORD) && numOfArgs > 1 ) {
							// This value is used to separate lists in a BOM line
							String tmp = rowList.get(1);
							// remove any single quotes (') in case user entered them
							tmp = tmp.replaceAll("'", "");                    // Removes any quotes
							// Only care about the 1st character
							if( tmp != null && tmp.length() > 0 ) {
								// "';'" becomes ";". If nothing is left after removing quotes, the
								// previous separator is kept.
								if( tmp.length() > 1 ) // only care about 1st char
									tmp = tmp.substring(0,1);
								tcListSeparator = tmp;
							}
						}
						else if( keyword.equals(ABSTRACT_CLASS_KEYWORD) && numOfArgs > 1 ) {
							AbstractClassList.addAll(copyList(rowList,1));
						}
						else if( keyword.equals(MERGE_OBJECTS_KEYWORD) && numOfArgs > 2 ) { 
							putStrListMap(mergeObjectsByClassMap, rowList.get(1), copyList(rowList,2));
						}
						// Process all others
						else {
							// The unknown row is reported and skipped, and reading continues.
							System.err.println("\nError - unknown keyword <" + keyword + ">\n");
						}
					}
				} // End of processing for each line
				// Try reading another line
				rowList = csv.readNextRow();
				// Reset per row so an empty row cannot reuse the previous row's keyword.
				keyword = null;
			}
		}
		catch(Exception ex) {
			// Reading stops at the first exception; the maps keep whatever rows were read before
			// it.
			System.err.println("ERROR: failed to read rules file: " + ex.getMessage());
			return false;
		}
		return true;

	}

    // ---------------------------------------------------------------//
	//    Given remainder of IF statement on line evaluate its truth
	// ---------------------------------------------------------------//
	private static boolean testDefStatement(String partialLine,
			List<String> controlFlags)
	{
		// Parse statement just look for variables and see if the match any values
		boolean isThis = false;
		// Tokens are separated by spaces and combined strictly left to right with no precedence.
		// NOT applies only to the next flag, and flags are matched case-sensitively. With only A
		// set, "A OR B AND C" gives (A|B)&C = false. An empty condition is false.
		boolean that = false;
		boolean notThat = false;
		boolean thisAndThat = false;
		boolean thisOrThat = false;

		StringTokenizer stLine = new StringTokenizer(partialLine, " ");
		while( stLine.hasMoreTokens() ) {
			String nextTok = stLine.nextToken();
			if( nextTok.equalsIgnoreCase("AND") ) {
				thisAndThat = true;
				continue;
			}
			else if( nextTok.equalsIgnoreCase("OR") ) {
				thisOrThat = true;
				continue;
			}
			else if( nextTok.equalsIgnoreCase("NOT")) {
				notThat = true;
				continue;
			}
			// Otherwise it must be a variable to test - either true or false
			that = controlFlags.contains(nextTok) ? true : false;
			if( notThat ) that = !that;
			if( thisAndThat )
				isThis = isThis & that;
			else if( thisOrThat )
				isThis = isThis | that;
			else // assume we get a single DEF statement
				isThis = that;
			
			// clear the logical flags
			notThat = false;
			that = false;
			thisAndThat = false;
			thisOrThat = false;
		}
		
		return isThis;
	}
	
    // ---------------------------------------------------------------//
	//       evaluate string if there is an substitution variable
	// ---------------------------------------------------------------//
	private static String evaluateStr(String inputStr)
	{
		// User can specify some variables using %VAR% in other values.  If found
		// look up in the current map.
		if( inputStr == null || varsMap == null || varsMap.size() == 0) return (inputStr);

		// Replaces each %NAME% whose NAME was set by DEFINE, e.g. with A=x, "p%A%q" becomes "pxq".
		// Input is returned unchanged when it is null or no variable has been defined yet.
		String outputStr = inputStr;
		String runningStr = inputStr;
		if( runningStr.contains(VAR_START_SEPARATOR) ) {
			// get start separator index
			int idx1 = 0;
			int len1 = VAR_START_SEPARATOR.length();
			int len2 = VAR_END_SEPARATOR.length();
			int idx2 = 0-len2;
			while( runningStr.substring(idx2+len2).contains(VAR_END_SEPARATOR) ) {
				idx1 = runningStr.indexOf(VAR_START_SEPARATOR,idx2+len2);
				idx2 = runningStr.indexOf(VAR_END_SEPARATOR,idx1+len1);
				if( idx1 < 0 || idx2 <= 0)
					break;
				// get the variable name
				String mayBeVar = runningStr.substring(idx1+len1,idx2);
				// search map to see if there is a match
				if( varsMap.containsKey(mayBeVar) ) {
					String replacementStr = varsMap.get(mayBeVar);

					// variable at the end of the string - nothing left to scan
					if( idx2+len2 == runningStr.length() ) {
						runningStr = runningStr.substring(0, idx1) + replacementStr;
						break;
					}
					// Scanning resumes just after the inserted value, so a value that itself
					// contains %NAME% is not expanded again.
					runningStr = runningStr.substring(0, idx1) + replacementStr + runningStr.substring(idx2+len2);
					idx1 += replacementStr.length();
					// continue scanning right after the inserted value
					idx2 = idx1 - len2;
				}
				else {
					// For a name that is not defined, the text is kept as is and the closing
					// separator is not reused as an opening one. With only A defined, "%B%A%"
					// stays unchanged.
					idx1 = idx2 + len2;
				}
			}
			outputStr = runningStr;
		}

		return outputStr;
	}


	public static List<String> copyList(List<String> aList, int startIdx)
	{
		List<String> subList = new ArrayList<String>();
		// Null and empty cells are dropped, so trailing blank CSV cells never reach the maps. Each
		// kept value is variable-substituted. A null list or negative start gives an empty list.
		if( aList != null && startIdx >= 0 ) {
			for( int ii = startIdx; ii < aList.size(); ii++) {
				String ss = aList.get(ii);
				if( ss != null && !ss.isEmpty() ) {
					subList.add(evaluateStr(ss));
				}
			}
		}
		return subList;
	}


	public static void putStrMap(Map<String, String> aMap, String aKey, String aVal)
	{
		// Null or empty keys and values are ignored, so an empty value cannot clear an earlier
		// one. A duplicate key overwrites.
		if( aMap != null && aKey != null && aVal != null &&
			!aKey.isEmpty() && !aVal.isEmpty() ) {
			aMap.put(aKey, aVal);
		}
	}

	
	public static void putStrListMap(Map<String, List<String>> aMap, String aKey, List<String> aList)
	{
		// Empty lists and keys are ignored. The first list for a key is stored as given and later
		// lists are appended to it, so callers should pass a list they no longer use.
		if( aMap == null || aKey == null || aKey.isEmpty() ||
			aList == null || aList.size() <= 0 )
			return;
		
		List<String> existingList = aMap.get(aKey);
		if( existingList != null && existingList.size() > 0) {
			existingList.addAll(aList);
			aMap.put(aKey, existingList);
		}
		else {
			aMap.put(aKey, aList);
		}
	}
	
	
	// ---------------------------------------------------------------//
	//                return created static variables
	// ---------------------------------------------------------------//

	public static List<String> getNoGsidSeedClasses() {
		// Getters return the live collections. The next readRefAttrInfo call clears them in place,
		// so references held by callers then show the new file's contents.
		return noGsidSeedClassList;
	}

	public static List<String> getTCERefAttrs() {
		return TCERefAttrList;
	}
	
	public static Map<String, TemplateParser.DatasetInfo> getAllDatasetsMap() {
		return allDatasetsMap;
	}
	
	public static Map<String, String> getAllAttrPatterns() {
		return allAttrPatternsMap;
	}

	public static Map<String, List<String>> getAttrPatternsByClassMap() {
		return attrPatternsByClassMap;
	}
	
	public static Map<String, String> getDefaultAttrValues() {
		return defaultAttrValuesMap;
	}

	public static Map<String, String> getReParentMap() {
		return reParentMap;
	}

	public static List<String> getInsertClassList() {
		return insertClassList;
	}

	public static Map<String, List<String>> getAllAttrsToAddMap() {
		return allAttrsToAddMap;
	}

	public static boolean getCheckStructureRevisions() {
		return checkStructureRevisions;
	}

	public static boolean getNoGsidElements() {
		return noGsidElements;
	}

	public static Map<String, String> getRefAttrsMap() {
		return refAttrsMap;
	}

	public static Map<String, List<String>> getRefAttrsByClassMap() {
		return refAttrsByClassMap;
	}
	
	public static List<String> getGlobalIgnoreList() {
		return globalIgnoreList;
	}
	
	public static Map<String, List<String>> getKeyAttrsByClassMap() {
		return keyAttrsByClassMap;
	}
	
	public static Map<String, List<String>> getIgnoreAttrsByClassMap() {
		return ignoreAttrsByClassMap;
	}
	
	public static Map<String, List<String>> getRequireAttrsByClassMap() {
		return requireAttrsByClassMap;
	}

	public static Map<String, RelatedClassInfo> getReqRelClassesMap() {
		return reqRelClassesMap;
	}

	public static Map<String, List<String>> getRelIntegrityMap() {
		return relIntegrityMap;
	}

	public static Map<String, List<String>> getMergeObjectsByClassMap() {
		return mergeObjectsByClassMap;
	}

	public static List<String> getMappedAttrList() {
		return mappedAttrList;
	}

	public static String getTcListSeparator() {
		return tcListSeparator;
	}
	
	public static List<String> getAbstractClassList() {
		return AbstractClassList;
	}

	/**
	 * Null until the first DEFINE row is read.
	 */
	public static Map<String, String> getVarsMap()  {
		return varsMap;
	}

	// ---------------------------------------------------------------//
	//                    Test methods
	// ---------------------------------------------------------------//
	private static void printAll()
	{
		int i=0;
		// Start simple testing.  Print results in readRefAttrFile
		System.out.println(++i + ". checkStructureRevisions=" + checkStructureRevisions);
		System.out.println(++i + ". noGsidElements=" + noGsidElements);
		System.out.println(++i + ". tcListSeparator=" + tcListSeparator);
		System.out.println(++i + ". AbstractClassList=" + AbstractClassList);
		System.out.println(++i + ". refAttrsMap=" + refAttrsMap);
		System.out.println(++i + ". refAttrsByClassMap=" + refAttrsByClassMap);
		System.out.println(++i + ". relIntegrityMap=" + relIntegrityMap);
		System.out.println(++i + ". noGsidSeedClassList=" + noGsidSeedClassList);
		System.out.println(++i + ". TCERefAttrList=" + TCERefAttrList);
		System.out.println(++i + ". allAttrPatternsMap=" + allAttrPatternsMap);
		System.out.println(++i + ". attrPatternsByClassMap=" + attrPatternsByClassMap);

		System.out.println(++i + ". defaultAttrValuesMap=" + defaultAttrValuesMap);
		System.out.println(++i + ". reParentMap=" + reParentMap);
		System.out.println(++i + ". insertClassList=" + insertClassList);
		System.out.println(++i + ". allAttrsToAddMap=" + allAttrsToAddMap);

		System.out.println(++i + ". globalIgnoreList=" + globalIgnoreList);
		System.out.println(++i + ". keyAttrsByClassMap=" + keyAttrsByClassMap);
		System.out.println(++i + ". ignoreAttrsByClassMap=" + ignoreAttrsByClassMap);
		System.out.println(++i + ". requireAttrsByClassMap=" + requireAttrsByClassMap);
		System.out.println(++i + ". mergeObjectsByClassMap=" + mergeObjectsByClassMap);
		if( varsMap != null )
			System.out.println(++i + ". varsMap=" + varsMap);
		System.out.println(++i + ". mappedAttrList=" + mappedAttrList);
		
		System.out.print(++i + ". allDatasetsMap={");
		boolean isFirst = true;		
		for (Map.Entry<String, TemplateParser.DatasetInfo> e : allDatasetsMap.entrySet()) {
			if( !isFirst ) System.out.print(", ");
			isFirst = false;
			System.out.print(e.getKey() + "=" + e.getValue().toString());
		}
		System.out.println("}");
		
		System.out.print(++i + ". reqRelClassesMap={");
		isFirst = true;		
		for (Map.Entry<String, RelatedClassInfo> e : reqRelClassesMap.entrySet()) {
			if( !isFirst ) System.out.print(", ");
			isFirst = false;
			System.out.print(e.getKey() + "->" + e.getValue().toString());

		}
		System.out.println("}");
	}
		
}
