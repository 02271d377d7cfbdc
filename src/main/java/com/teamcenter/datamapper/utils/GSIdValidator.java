package com.teamcenter.datamapper.utils;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * <p>A file validation tool for GS Identity.
 * For more details, run the tool with no arguments to see usage.</p>
 *
 * This tool validates PLM XML files (pre- or post-mapping) as follows:
 *
 * - at least one POM_imc element 
 * - attributes - required values, patterns, data types and check for valid pointers 
 * - sub elements - check for required sub-elements 
 * - ref_names / ref_types - check against the dataset definitions 
 * - GS Identity - must exist and have an elemId and a label 
 * - key attributes - must be unique 
 * - required relations 
 *
 * Errors are found and reported.
 */

public class GSIdValidator {

    // log file name
    private static String logFileName_ = null;

    // Warning message log level
    private static Level logLevel_ = Level.WARNING;

    // special attributes
    private static final String ITEMS_TAG_ATTR_NAME        = "items_tag";
    private static final String OBJECT_CLASS_ATTR_NAME     = "object_class";
    private static final String PRIMARY_OBJECT_ATTR_NAME   = "primary_object";
    private static final String REF_LIST_ATTR_NAME         = "ref_list";
    private static final String REF_NAMES_ATTR_NAME        = "ref_names";
    private static final String REF_TYPES_ATTR_NAME        = "ref_types";
    private static final String RELATION_TYPE_ATTR_NAME    = "relation_type";
    private static final String SECONDARY_OBJECT_ATTR_NAME = "secondary_object";
    private static final String STRUCTURE_REVISIONS_ATTR_NAME = "structure_revisions";
    private static final String TARGETTCENTCLASS_ATTR_NAME = "TargetTcEntClass";
    private static final String TEXT_FLAG_ATTR_NAME        = "text_flag"; 
    private static final String TYPE_NAME_ATTR_NAME        = "type_name"; // ImanType
    private static final String LEFT_ATTR_NAME             = "Left";
    private static final String RIGHT_ATTR_NAME            = "Right";

    // special classes (entity types)
    public static final String TC_DATASET_CLASS_NAME = "Dataset";
    public static final String TC_GMSMAPPINGHOLDER_CLASS_NAME = "GMSMappingHolder";
    public static final String TC_IMANFILE_CLASS_NAME   = "ImanFile";
    public static final String TC_IMANRELATION_CLASS_NAME = "ImanRelation";
    public static final String TC_IMANTYPE_CLASS_NAME = "ImanType";
    public static final String TC_IMAN_MASTER_FORM_CLASS_NAME = "IMAN_master_form";
    public static final String TC_ITEM_CLASS_NAME   = "Item";
    public static final String TC_POM_IMC_CLASS_NAME = "POM_imc";
    public static final String TC_STUB_CLASS_NAME = "POM_stub";
    public static final String TC_TEXT_CLASS = "Text";

    // allowed types of attribute values
    public static final String TC_DOUBLE_TYPE = "double";

    public static final String TC_INT_TYPE = "int";
    public static final String TC_INTLIST_TYPE = "intList";
    public static final String TC_STRINGLIST_TYPE = "stringList";
    public static final String DATETIME_TYPE = "dateTime";
    public static final String BOOLEAN_TYPE = "boolean";
    public static final String SUBELEMENT_TYPE = "subelement";

    // datetime attribute pattern
    public static final String TC_DATETIME_PATTERN = "[0-9]{4}[-][01][0-9][-][0-3][0-9][T][0-9]{2}[:][0-9]{2}[:][0-9]{2}[.]{0,1}[0-9]{0,3}[Z]";

    // Target TC Entity (TCE) schema classes
    public static final String TCE_STUB_CLASS_NAME = "Stub";
    public static final String TCE_RELATION_CLASS_NAME = "Relation";

    // allowed type types for TCE attributes
    public static final String TCE_INT_TYPE = "integer";
    public static final String TCE_DATE_TYPE = "date";
    public static final String TCE_FLOAT_TYPE = "float";

    // TCE date attribute pattern
    public static final String TCE_DATE_PATTERN = "[1-2][0-9]{3}[-][01][0-9][-][0-3][0-9]";

    // XML reference types
    public static final String XML_IDREF = "idref";
    public static final String XML_IDREFS = "idrefs";

    private static final String SCHEMA_FILE_ARG = "-schema=";
    private static final String ATTRS_FILE_ARG  = "-attrs=";
    private static final String FLAGS_ARG       = "-flags=";
    private static final String LOG_FILE_ARG    = "-log=";
    private static final String LOGLEVEL_ARG    = "-logLevel=";
    private static final String PROGRESS_ARG    = "-showProgress";
    private static final String SUMMARY_ARG     = "-showSummary";
    private static final String WARNINGLIMIT_ARG = "-warningLimit=";
    private static final String MAPPINGSOURCE_ARG = "-mappingSource=";
    private static final String IGNORE_ARG      = "-i=";


    // Alternate Delimiter requirements
    public static final String ALT_OR_SEPARATOR  = "|";  // 1 attr value, non-Null
    public static final String ALT_XOR_SEPARATOR = "^";  // non-Null XOR non-Null
    public static final String ALT_IF_SEPARATOR  = ":";  // if X is set, Y must be set; or if val_X, val_Y must be set
    public static final String ALT_EQ_SEPARATOR  = "=";  // val_X=req_val_X, then val_Y must be req_val_Y

    /**
     * '=' is left out, so "x=val" stays one token and is split afterwards.
     */
    public static final String ALL_ATTR_DELIMS = ALT_OR_SEPARATOR + ALT_XOR_SEPARATOR + ALT_IF_SEPARATOR;

    /**
     * Reset at the start of each validation run.
     */
    private static int warningCtr_ = 0;
    private static int warningLimit_ = 200;
    private static Map<String, String> datePattern = null;
    private static Map<String, String> dateTimePattern = null;
    private static String elemClassName_ = "";
    private static String fileName_ = "";
    private static boolean noGsidElements_ = false;
    private static Map<String, Element> allSourceElemsMap_ = new HashMap<String, Element>();
    private static Map<String, Integer> allClassesCount_ = new TreeMap<String, Integer>();
    private static Map<String, Integer> allDatasetsCount_ = new TreeMap<String, Integer>();
    private static Map<String, String> allImanTypesMap_ = new HashMap<String, String>();
    private static Map<String, Integer> allImanRelationsCount_ = new TreeMap<String, Integer>();
    private static boolean showProgress_ = false;
    private static boolean showSummary_  = false;
    private static int modOperand_ = 1000;
    private static long start_ = 0;
    private static List<String> summaryClasses_ = null;

    // nodes to skip during validation: they may or may not have GSIdentity; and may not have label or elemId
    private static final Set<String> NODES_TO_SKIP = new HashSet<String>(Arrays.asList("GSIdentity", "TcFactor"));

    /**
     * <p>Validates a PLM XML input file. It is intended to be run as a standalone program.</p> 
     *
     * <p>The root element's namespace decides whether the TC (TCXML) or the TC Entity (TcEntSchema)
     * validation is used.</p>
     * 
     * <p>For more details, run the tool with no arguments to see usage.</p>
     * 
     */

    public static void main(String[] args) throws Exception {
	String fileName = null;
	Map<String, SchemaParser.ElementInfo> allClassesMap = null;
	List<String> controlFlags = new ArrayList<String>();
	String usageStr = "usage: GSIdValidator -schema=<schema-file> [-flags=flag1[,flag2,...]] -attrs=<attributes-file>" +
	    " [-log=<log-file>] [-logLevel=<Warning|Info>] [-warningLimit=<max number of warnings to display>]" +
	    " [-mappingSource=<pre-Mapping-source-file>] [-showProgress<num of objects>]  [-showSummary] <file-to-validate>";


	Document schemaDoc = null;
	Document inputDoc = null;
	Document mappingSourceDoc = null;
	String refAttrFile = null;
	List<String> cmdLineIgnores = null;

	if (args.length == 0) {
	    System.err.println(usageStr);
	    System.exit(1);
	}

	for (String arg : args) {
	    if (arg.startsWith(SCHEMA_FILE_ARG)) {
		schemaDoc = readInputFile(arg.substring(arg.indexOf('=')+1), "schema file");

		if (schemaDoc == null) {
		    System.exit(-1);
		}
	    }
	    else if (arg.startsWith(ATTRS_FILE_ARG)) {
		refAttrFile = arg.substring(arg.indexOf('=')+1);
	    }
	    else if (arg.startsWith(LOG_FILE_ARG)) {
		logFileName_ = arg.substring(arg.indexOf('=')+1);
	    }
	    else if (arg.startsWith(LOGLEVEL_ARG)) {
		String levelString = arg.substring(arg.indexOf('=')+1);

		if ("warning".equalsIgnoreCase(levelString)) {
		    logLevel_ = Level.WARNING;
		}
		else if ("info".equalsIgnoreCase(levelString)) {
		    logLevel_ = Level.INFO;
		}
		else if ("all".equalsIgnoreCase(levelString)) {
		    logLevel_ = Level.ALL;
		}
	    }
	    else if (arg.startsWith(FLAGS_ARG)) {
		String flagStr = arg.substring(arg.indexOf('=')+1);
		StringTokenizer flags = new StringTokenizer(flagStr, ",");
		while (flags.hasMoreTokens()) {
		    controlFlags.add(flags.nextToken());
		}
	    }
	    else if (arg.startsWith(WARNINGLIMIT_ARG)) {
		warningLimit_ = Integer.parseInt(arg.substring(arg.indexOf('=')+1));
	    }
	    else if (arg.startsWith(IGNORE_ARG)) {
		// -i may be repeated; each one adds one ignore.
		if (cmdLineIgnores == null) {
		    cmdLineIgnores = new ArrayList<String>();
		}
		cmdLineIgnores.add(arg.substring(arg.indexOf('=')+1));
	    }
	    else if (arg.startsWith(MAPPINGSOURCE_ARG)) {
		mappingSourceDoc = readInputFile(arg.substring(arg.indexOf('=')+1), "mapping source file");

		if (mappingSourceDoc == null) {
		    System.exit(-1);
		}
	    }
	    else if (arg.startsWith(PROGRESS_ARG)) {
		showProgress_ = true;

		start_ = System.currentTimeMillis();
		// "-showProgress" alone keeps a report every 1000 elements; "-showProgress=500" reports
		// every 500. Timing starts when this argument is parsed.
		if (arg.contains("=") && !arg.endsWith("=")) {
		    modOperand_ = Integer.parseInt(arg.substring(arg.indexOf('=')+1));
		}
	    }
	    else if (arg.startsWith(SUMMARY_ARG)) {
		showSummary_ = true;

		if (arg.contains("=")) {
		    // "-showSummary=Item,Dataset" groups the class counts under those classes.
		    summaryClasses_ = new ArrayList<String>();
		    StringTokenizer st = new StringTokenizer(arg.substring(arg.indexOf('=')+1), ",");
		    while (st.hasMoreTokens()) {
			summaryClasses_.add(st.nextToken());
		    }
		}
	    }
	    else {

		// assume final arg is the input file to parse and validate

		System.out.println("Validator: scanning <" + arg + ">");
		// Any argument that is not an option is read as the input file. If there are several, each
		// is read and the last one is used.
		fileName = arg;

		inputDoc = readInputFile(arg, "input file");

		if (inputDoc == null) {
		    System.exit(-1);
		}
	    }
	}

	// -schema, -attrs and an input file are required. Read failures above exit with -1, usage
	// errors with 1.
	if ((refAttrFile == null) || (schemaDoc == null) || (inputDoc == null)) {
	    System.err.println(usageStr);
	    System.exit(1);
	}

	// processing attribute "ref to what class" input spec first; then do rest of validation

	MapperRulesReader.readRefAttrInfo(refAttrFile, controlFlags);

	// These getters read what readRefAttrInfo just loaded. Both validations also read the rules
	// through MapperRulesReader, so that call must come first.
	Map<String, String> refAttrs = MapperRulesReader.getRefAttrsMap();
	List<String> userDefinedIgnores = MapperRulesReader.getGlobalIgnoreList();
	Map<String, List<String>> keyAttrsByClass = MapperRulesReader.getKeyAttrsByClassMap();
	Map<String, MapperRulesReader.RelatedClassInfo> reqRelClassMap = MapperRulesReader.getReqRelClassesMap();

	// add any command line ignores to those read from the refAttrs file
	if (cmdLineIgnores != null) {
	    // Adds to the list returned by the reader, so command-line ignores join the rule-file
	    // ignores.
	    userDefinedIgnores.addAll(cmdLineIgnores);
	}

	// Setup logging:
	// - set log level, and log file if one was given

	try {
	    // The console logger is set up first. If -log names a file, it is set up again with that
	    // stream.
	    MapperLog.initializeMapperLog (logLevel_);	

	    if ( logFileName_ != null ) {
		MapperLog.initializeMapperLog(new FileOutputStream(logFileName_), logLevel_);
	    } 

	    MapperLog.setLevel(logLevel_); 

	} catch (Exception ex) {
	    MapperLog.getLogger().log(Level.SEVERE, ex.getMessage());
	    ex.printStackTrace();
	    System.exit(1);
	}

       // decide which validation process to use, based on root element, from input file
	String xmlns = inputDoc.getDocumentElement().getAttribute("xmlns");

	// A TCXML namespace selects validateTCEtoTC with element types. TcEntSchema in xmlns or in
	// xmlns:tce selects validateTCtoTCE with "Type" types. Any other namespace runs neither, and
	// the summary reports 0 warnings.
	if (xmlns.contains("TCXML")) {
	    // always use the "element" types for this -- whether it's already GS_Mapped or not (not an issue)
	    allClassesMap = SchemaParser.parseSchema(schemaDoc, null);
	    validateTCEtoTC(inputDoc, fileName, allClassesMap, refAttrs, 
		userDefinedIgnores, keyAttrsByClass, reqRelClassMap, mappingSourceDoc);
	}
	else {
	    String xmlnstce = inputDoc.getDocumentElement().getAttribute("xmlns:" + "tce");
	    if (xmlns.contains("TcEntSchema") || xmlnstce.contains("TcEntSchema")) {
		allClassesMap = SchemaParser.parseSchema(schemaDoc, "Type");
		validateTCtoTCE(inputDoc, fileName, allClassesMap, refAttrs, 
		    userDefinedIgnores, keyAttrsByClass, reqRelClassMap, mappingSourceDoc);
	    }
	}

        // A clean run prints to stdout; otherwise the summary is logged at the warning level.
        String summary = "Validator: [" + warningCtr_ + "] Warnings encountered.";
	if (warningCtr_ == 0) {
	    System.out.println(summary);
	}
	else {
	    MapperLog.getLogger().log(logLevel_, summary);
	}

	if (showSummary_) {
	    printSummary(allClassesMap);
	}

	MapperLog.closeMapperLog();
    }

    /** <p>Validates a TC format (TCXML) PLM XML input file, before or after mapping.</p> 
     *
     * <p>It checks:</p>
     *
     * <ul>
     * <li>at least one POM_imc element</li>
     * <li>attributes - required values, patterns, data types and check for valid pointers</li>
     * <li>ImanFile text_flag values</li>
     * <li>ref_names / ref_types of datasets</li>
     * <li>GS Identity must exist and have an elemId and a label</li>
     * <li>key attributes must be unique</li>
     * <li>required relations</li>
     * </ul>
     *
     * Errors are found and reported.
     * 
     * @param inputDoc - input XML file document to be parsed and validated
     * @param fileName - input file for reporting purposes
     * @param allClassesMap - all entities (classes, relations, etc.) in schema (all_classes.xml)
     * @param refAttrs - a map of "<attrName>:<refClassName>" pairs specifying attribute that references another class
     * @param uIgnores - list of attribute and classes to ignore (skip)
     * @param keyAttrsByClass - a map of key attr lists for each class (key = classname; value = list of attr names)
     * @param reqRelClassMap - a map of required relation classes for each class 
     * @param mappingSourceDoc - input source document (XML) from mapping process; can be null if not available
     * 
     * @return total number of warnings encountered
     *
     */

    public static int validateTCEtoTC(Document inputDoc, String fileName,
	Map<String, SchemaParser.ElementInfo> allClassesMap,
	Map<String, String> refAttrs,
	List<String> uIgnores,
	Map<String, List<String>> keyAttrsByClass,
	Map<String, MapperRulesReader.RelatedClassInfo> reqRelClassMap,
	Document mappingSourceDoc) {

	if ((inputDoc == null) || (allClassesMap == null) || (fileName == null)) {
	    return 0;
	}

	fileName_ = fileName;
	elemClassName_ = "";
	warningCtr_ = 0;

	noGsidElements_ = false;
	allSourceElemsMap_.clear();
	allClassesCount_.clear();
	allDatasetsCount_.clear();
	allImanTypesMap_.clear();
	allImanRelationsCount_.clear();

	Map<String, String> allElemsMap = new HashMap<String, String>(); // map of elemId / className
	Map<String, String> allStubsMap = new HashMap<String, String>(); // map of Stubs' elemIds / TargetClassName pairs
	List<String> tmpRelsList = new ArrayList<String>(); // a temp list of relation info
	List<String> allRelsList = new ArrayList<String>(); // list of all related objects info
	Map<String, String> allImanFilesMap = new HashMap<String,String>(); // map of ImanFile elemId / text_flag-value pairs
	Map<String, Boolean> structureRevItems = new HashMap<String, Boolean>(); // map of items_tag vs structure_revisions
	Set<String> keyList = new HashSet<String>(); // unique list of key attr value strings
	Set<String> allRelsSet = new HashSet<String>(); // set of relation names that are not schema classes

	int numOfPOMimcElements = 0;

	boolean isAfterMapping = false;
	boolean isLowLevel = false; // isLowLevel == true -> 'low level' mapped format

	boolean doCheckTextFlag = false;

	List<String> userIgnores = (uIgnores == null)? new ArrayList<String>() : uIgnores;

	boolean checkStructureRevisions = MapperRulesReader.getCheckStructureRevisions();
	Map<String, String> allAttrPatterns = MapperRulesReader.getAllAttrPatterns();
	Map<String, TemplateParser.DatasetInfo> dm = MapperRulesReader.getAllDatasetsMap();
	Map<String, TemplateParser.DatasetInfo> allDatasetsMap = (dm == null)? new HashMap<String, TemplateParser.DatasetInfo>() : dm;

	// if noGsidElements flag is set, everything in user's model is exempt from the GSID requirement
	noGsidElements_ = MapperRulesReader.getNoGsidElements();

        Set<String> labelsAndSplitTokens = new HashSet<String>(); // set of GSID.label + GSID.split_token combos

	// the low level format is always after mapping

	if ("low_level".equals(inputDoc.getDocumentElement().getAttribute("format"))) {
	    isAfterMapping = true;
	    isLowLevel = true;
	}

	// determine if Text flag attr is required, in TC Schema 

	Map<String, SchemaParser.AttributeInfo> imanFileAttrs = SchemaParser.getAllAttrs(TC_IMANFILE_CLASS_NAME, allClassesMap);
	if (imanFileAttrs != null) {
	    SchemaParser.AttributeInfo ai = imanFileAttrs.get(TEXT_FLAG_ATTR_NAME);
	    doCheckTextFlag = ((ai != null) && ai.getRequired());
	}

	// collect the required relation names that are not schema classes (i.e. relation attributes)
	if (reqRelClassMap != null) {
	    for (Map.Entry<String, MapperRulesReader.RelatedClassInfo> relClasses : reqRelClassMap.entrySet()) {
		MapperRulesReader.RelatedClassInfo relInfo = relClasses.getValue();
		List<String> myGRMs = relInfo.getAllGRMs();
		Iterator<String> iterR = myGRMs.iterator(); // List of relation names
		while (iterR.hasNext()) {
		    String relRelationName = iterR.next();
		    if (allClassesMap.get(relRelationName) == null) {
			allRelsSet.add(relRelationName);
		    }
		}
	    }
	}

	boolean skipThisElem;
	Element docElem = inputDoc.getDocumentElement(); // top of doc

	List<Element> allElems = XMLUtil.getElementsByTagName(docElem, null);

	//
	// step 1: collect element ids, stubs, POM_imc count and relation info
	//

	for (Element element : allElems) {
	    elemClassName_ = element.getLocalName();
	    skipThisElem = false;

	    // TcFactor present - the file has already been mapped
	    if (elemClassName_.equals("TcFactor")) {
		// TcFactor marks the file as mapped and is not recorded as an element.
		isAfterMapping = true;
		continue;
	    }

	    // GMSMappingHolder is excluded here but is still validated in step 3, where it does not
	    // need an identity.
	    if (NODES_TO_SKIP.contains(elemClassName_) || userIgnores.contains(elemClassName_) || elemClassName_.equals(TC_GMSMAPPINGHOLDER_CLASS_NAME)) {
		skipThisElem = true;
	    }

	    String gsIdElemid = null;

	    // With noGsidElements_, the element's own elemId is its id and no GS Identity child is
	    // required.
	    if (noGsidElements_) {
		if (!element.hasAttribute("elemId")) {
		    if (!skipThisElem) {
			printWarning("Element missing <elemId> attribute", element);
		    }
		    continue;
		}
		else {
		    gsIdElemid = element.getAttribute("elemId");
		}
	    }
	    else {
		Element gsIDElement = GSIdentityUtil.getUnprefixedIdentityElement(element);

		if (gsIDElement == null) {
		    if (!skipThisElem) {
			printWarning("Element has no GSIdentity: " + elemClassName_, element);
		    }
		    continue;
		}

		gsIdElemid = gsIDElement.getAttribute("elemId");
		if ((gsIdElemid == null) || gsIdElemid.isEmpty()) {
		    if (!skipThisElem) {
			printWarning("GSIdentity has no elemId: ", element);
		    }
		    continue;
		}

		// remember ImanType names, for the relation summary of the low level format

		if (isLowLevel && TC_IMANTYPE_CLASS_NAME.equals(elemClassName_) &&
		    element.hasAttribute(TYPE_NAME_ATTR_NAME)) {
		    // The key keeps the '#' because step 3 looks it up with the raw relation_type
		    // attribute value.
		    allImanTypesMap_.put("#" + gsIdElemid, element.getAttribute(TYPE_NAME_ATTR_NAME));
		}
	    }

	    if (TC_POM_IMC_CLASS_NAME.equals(elemClassName_)) {
		numOfPOMimcElements++;
	    }

	    if (elemClassName_.equals(TC_STUB_CLASS_NAME) &&
		element.hasAttribute(OBJECT_CLASS_ATTR_NAME)) {
		String realClassName = element.getAttribute(OBJECT_CLASS_ATTR_NAME);
		if (!realClassName.isEmpty()) {
		    allStubsMap.put(gsIdElemid, realClassName);
		}
	    }

	    // This is recorded before the skip test, so references to ignored or GMSMappingHolder
	    // elements still resolve in checkRefID and in step 2.
	    allElemsMap.put(gsIdElemid, elemClassName_);

	    if (skipThisElem) {
		continue;
	    }

	    if (TC_IMANFILE_CLASS_NAME.equals(elemClassName_) &&
		element.hasAttribute(TEXT_FLAG_ATTR_NAME)) {
		allImanFilesMap.put(gsIdElemid, element.getAttribute(TEXT_FLAG_ATTR_NAME));
	    }

            // Get any relation info (primary_object / secondary_object pointers)
	    String poStr = element.getAttribute(PRIMARY_OBJECT_ATTR_NAME);
	    String soStr = element.getAttribute(SECONDARY_OBJECT_ATTR_NAME);

	    if ((poStr != null) && (poStr.length() > 1) &&
		(soStr != null) && (soStr.length() > 1)) {

		// (the class of the other side gets filled in later)

		tmpRelsList.add(poStr.substring(1) + ":" + elemClassName_ + soStr);
		tmpRelsList.add(soStr.substring(1) + ":" + elemClassName_ + poStr);
	    }

	    // scan for any possible relation attributes of the "user-specified",
	    //   mandatory relations (we can't simply assume element with attr => relation)

	    Iterator<String> iter = allRelsSet.iterator();

	    while (iter.hasNext()) {
		String attrName = iter.next();
		if (element.hasAttribute(attrName)) {
		    String otherEnd = element.getAttribute(attrName);
		    if (otherEnd.contains(" ")) {
			StringTokenizer allRefs = new StringTokenizer(otherEnd, " ");
			while (allRefs.hasMoreTokens()) {
			    String nextRef = allRefs.nextToken();
			    // Each token keeps its '#', so the forward entry reads "<this id>:<attr>#<other
			    // id>", and the reverse entry strips the '#' with substring(1) because its first
			    // part must be a bare id.
			    tmpRelsList.add(gsIdElemid + ":" + attrName + nextRef);
			    tmpRelsList.add(nextRef.substring(1) + ":" + attrName + "#" + gsIdElemid);
			}
		    }
		    else {
			tmpRelsList.add(gsIdElemid + ":" + attrName + otherEnd);
			// The reverse entry must start with a bare id, so a leading '#' is removed; the
			// forward entry above keeps otherEnd as written for step 2 to split on.
			if (otherEnd.startsWith("#")) {
			    otherEnd = otherEnd.substring(1);
			}
			tmpRelsList.add(otherEnd + ":" + attrName + "#" + gsIdElemid);
		    }
		}
	    }
	}

	//
	// Step 2: fill in the class name of the other side of the relation
	//

	Iterator<String> iter = tmpRelsList.iterator();
	while (iter.hasNext()) {
	    String relInfo = iter.next();
	    // The text after the first '#' is the other end's id. This step turns
	    // "id1:ImanRelation#id2" into "id1:ImanRelation:<class of id2>", the same shape
	    // checkRequiredRelatedClasses builds as expectedRelInfo. Entries whose other end is not a
	    // known element are dropped here, so they can never satisfy a required relation.
	    int idx = relInfo.indexOf("#");
	    String secObjID = relInfo.substring(idx+1);
	    String foundClass = allElemsMap.get(secObjID);
	    if ((foundClass !=null) && !foundClass.isEmpty()) {
		allRelsList.add(relInfo.substring(0, idx) + ":" + foundClass);
	    }
	}

	if (numOfPOMimcElements < 1) {
	    printWarning("No POM_imc element found (at least one is required).", null);
	}
	else {
	    printInfo("At least one POM_imc is present - OK", null);
	}

	// The list is bounded by '|' so checkBooleanValue can match a whole token by searching for
	// "|value|". A configured "yes|no" becomes "|yes|no|".
	String validBooleanValues = "|0|1|Y|N|true|false|"; // default values
	String vv = getRefattrsVariable("VALID_BOOLEAN_VALUES");
	if (vv != null) {
	    validBooleanValues = "|" + vv + "|";
	}
	
	//
	// Step 3: check for each required class instance, required attrs, etc.
	//

	int idx = 0;

	for (Element element : allElems) {
	    
	    elemClassName_ = element.getLocalName();

	    if (NODES_TO_SKIP.contains(elemClassName_) || userIgnores.contains(elemClassName_)) {
		continue;
	    }

	    if (warningCtr_ > warningLimit_) {
		printWarning("Warning limit exceeded.  Exiting...", null);
		// The limit message itself went through printWarning and was counted, so the pre-decrement
		// removes it from both the field and the returned total. The test runs only before each
		// element, so one element that raises many warnings can push the total past warningLimit_
		// before this stops the run.
		return --warningCtr_;
	    }

	    if (showProgress_ &&  (++idx % modOperand_ == 0)) {
		printProgress(idx, start_);
	    }

	    if (showSummary_) {
		int i = allClassesCount_.containsKey(elemClassName_) ? allClassesCount_.get(elemClassName_) + 1 : 1;
		allClassesCount_.put(elemClassName_, i);

		// the low level format also gets counts of dataset and relation types
		if (isLowLevel) {
		    if (TC_DATASET_CLASS_NAME.equals(elemClassName_) &&
			element.hasAttribute("object_type")) {
			String s = element.getAttribute("object_type");
			i = allDatasetsCount_.containsKey(s) ? allDatasetsCount_.get(s) + 1 : 1;
			allDatasetsCount_.put(s, i);
		    }
		    else if (TC_IMANRELATION_CLASS_NAME.equals(elemClassName_) &&
			element.hasAttribute(RELATION_TYPE_ATTR_NAME)) {
			String s = allImanTypesMap_.get(element.getAttribute(RELATION_TYPE_ATTR_NAME));
			if ((s != null) && !s.isEmpty()) {
			    i = allImanRelationsCount_.containsKey(s) ? allImanRelationsCount_.get(s) + 1 : 1;
			    allImanRelationsCount_.put(s, i);
			}
		    }
		}
	    }

	    Element gsIDElement = GSIdentityUtil.getUnprefixedIdentityElement(element);
	    String gsIdLabel = null;
	    if (!elemClassName_.equals(TC_GMSMAPPINGHOLDER_CLASS_NAME) && !noGsidElements_) {

		// An element without an identity skips every remaining check.
		if (gsIDElement == null) {
		    // this is OK - e.g. other top-level elements
		    continue;
		}
		gsIdLabel = gsIDElement.getAttribute("label");
		if ((gsIdLabel == null) || gsIdLabel.isEmpty()) {
		    printWarning("GSIdentity has no label: ", element);
		}

		String s =  gsIDElement.getAttribute("system");
		// warn about empty attribute, when attr is set by user
		if (gsIDElement.hasAttribute("system") && ((s == null) || s.isEmpty())) {
		    printWarning("GSIdentity has system with empty value: ", element);
		}

		// Label plus split_token uniqueness is checked only in mapped files that are not in the
		// low-level format.
		if (isAfterMapping && !isLowLevel) {
		    // no need to check label, if not after mapping
		    checkLabelAndSplit(gsIDElement, labelsAndSplitTokens, element);
		}
	    }

	    // This is a class-level attr map,  key=attr-name, value=AttributeInfo
	    Map<String, SchemaParser.AttributeInfo> classAttrs =
		SchemaParser.getAllAttrs(elemClassName_, allClassesMap);

	    // Stubs may carry attributes their class does not define.
	    if (!elemClassName_.equals(TC_STUB_CLASS_NAME)) {
		// validate attrs against our rules for elemClassName_
		checkClassAttrs(element, classAttrs, userIgnores);
	    }

	    // Runs after checkClassAttrs, so the prefixed attributes copied onto this element are not
	    // reported as invalid. It runs before the schema attribute loop and validateAttrs, which
	    // then see the copies. This changes the input document.
	    checkForMergeObjects(element, allClassesMap, docElem);

	    // doSeedChecks is false for elements that match a no-GSID seed class or its condition.
	    boolean doSeedChecks = !elementMeetsConditions(element, MapperRulesReader.getNoGsidSeedClasses(), allClassesMap);
	    //
	    // the next loop validates all required attributes except certain "suggested" attributes;
	    //   these are only checked after mapping, for seed objects
	    //

	    for (Map.Entry<String, SchemaParser.AttributeInfo> attrs : classAttrs.entrySet()) {
		String attrNam = attrs.getKey();

		// get attrPattern, attrType, attrPointsTo, required status

		SchemaParser.AttributeInfo info = attrs.getValue();
		boolean isRequired = info.getRequired();
		// Required "GSID.suggested" attrs are checked only after mapping, and only for elements
		// that do not match a no-GSID seed class.
		if (isRequired && attrNam.startsWith("GSID.suggested")) {
		    if (!isAfterMapping || (isAfterMapping && !doSeedChecks)) {
			continue;
		    }
		}

		String alternateAttr = null;
		String alternateType = null;
		String attrValue = null;
		String oldAttrNam = attrNam;

		// Delimiters are returned as tokens, so "x:y=1" gives "x", then ":", then the whole rest
		// "y=1", because the delimiter set is switched to "|" alone for the last token. '=' is not
		// a delimiter, so "x=A:y" first yields "x=A", which the next step splits.
		StringTokenizer st = new StringTokenizer(attrNam, ALL_ATTR_DELIMS, true);
		if (st.hasMoreTokens()) {
		    attrNam =  st.nextToken();
		    if (st.hasMoreTokens()) {
			alternateType =  st.nextToken();
			if (st.hasMoreTokens()) {
			    alternateAttr =  st.nextToken(ALT_OR_SEPARATOR); // note change delimiter string
			}
		    }
		}

		// "name=value" carries a required value: "x=A" becomes attrNam "x" with attrValue "A".
		if (attrNam.contains(ALT_EQ_SEPARATOR)) {
		    attrValue = attrNam.substring(attrNam.indexOf(ALT_EQ_SEPARATOR)+1);
		    attrNam = attrNam.substring(0, attrNam.indexOf(ALT_EQ_SEPARATOR));
		}

		if (userIgnores.contains(attrNam)) {
		    continue;
		}

		String attrType = info.getType();

		boolean isRef = isReferenceAttr(attrType);
		boolean mayBeEmpty = info.mayBeEmpty();

		String attrPattern = info.getAttrPattern(); // non-null, if rules[] contains TC class attr
		String attrPointsTo = info.getAttrPointsTo(); // non-null, if rules[] contains TC class attr target

		if (isRef) {
		    boolean noMultiples = isSingleRefAttr(attrType);
		    Set<String> otherSide = getOtherSideClasses(attrNam, attrPointsTo, refAttrs, allClassesMap);

		    // give element, attr name, refAttrs class (expected) name, map of all objects in scope

		    checkReferenceAttr(attrNam, info, noMultiples, otherSide, allElemsMap,
			allStubsMap, element, alternateAttr, alternateType, oldAttrNam, attrValue,
			(attrPointsTo != null) ? attrPointsTo : refAttrs.get(attrNam));
		}
		else {
		    
		    if (isRequired) {
			checkRequiredAttr(attrNam, attrType, attrValue, mayBeEmpty, element, alternateAttr, alternateType, oldAttrNam);
		    }


		    checkAttrPattern(attrNam, attrPattern, element, allAttrPatterns);
		    
		    checkAttrDatatype(attrNam, attrType, element, validBooleanValues);
		}
	    }

	    // FMS text flag check
	    if (doCheckTextFlag &&
		SchemaParser.isASubclassOf(elemClassName_, TC_DATASET_CLASS_NAME, allClassesMap) &&
		!userIgnores.contains(elemClassName_)) {

		// text-only is based on the schema's Text class, or on the dataset's valid formats

		boolean textOnly = false;
		// If no dataset definitions were loaded, text-only depends on whether the schema class is
		// a subclass of Text.
		if (allDatasetsMap.isEmpty()) {
		    // base on Dataset vs Text schema's
		    if (SchemaParser.isASubclassOf(elemClassName_, TC_TEXT_CLASS, allClassesMap)) {
			textOnly = true;
		    }
		}
		else {
		    // base on DatasetInfo object
		    TemplateParser.DatasetInfo dsInfo = allDatasetsMap.get(elemClassName_);
		    if (dsInfo != null) {
			// The valid formats are read from the list's string form. A dataset is text-only when
			// some format contains "/TEXT" and none contains "/BINARY".
			String validFormats = dsInfo.getAllRefValues().toString();
			if (validFormats.contains("/TEXT") && !validFormats.contains("/BINARY")) {
			    textOnly = true;
			}
		    }
		}

		checkTextFlagAttr(element, textOnly, allElemsMap, allImanFilesMap);
	    }

	    // for elements with a ref_list, check ref_names vs ref_types

	    String refList = element.getAttribute(REF_LIST_ATTR_NAME);
	    // Listing "ref_names" among the ignores turns this check off.
	    if ((refList != null) && !refList.isEmpty() && !userIgnores.contains(REF_NAMES_ATTR_NAME)) {

		// look up dataset info by class name, or by object_type for the low level format

		TemplateParser.DatasetInfo dsInfo = allDatasetsMap.get(elemClassName_);
		if (dsInfo != null) {
		    checkRefNamesRefTypes(element, dsInfo, userIgnores);
		}
		else if (isLowLevel && element.hasAttribute("object_type")) {
		    // Low-level files name the dataset definition by object_type instead of by element
		    // class.
		    checkRefNamesRefTypes(element, allDatasetsMap.get(element.getAttribute("object_type")), 
			userIgnores);
		}
	    }

	    checkKeyAttrs(element, keyAttrsByClass, keyList, allClassesMap);

	    checkRequiredRelatedClasses(element, reqRelClassMap, allClassesMap, allRelsList, allElemsMap);

	    // Runs only when the rules enable it and the element has an items_tag.
	    if (checkStructureRevisions && element.hasAttribute(ITEMS_TAG_ATTR_NAME)) {
		checkStructureRevConsistency(element, structureRevItems);
	    }

	    // check if element is instance of Abstract Class or not

	    checkIfAbstractClass(element, allClassesMap);

	    // Compares mapped values with the source only when a mapping source file was given.
	    validateAttrs(element, mappingSourceDoc, allClassesMap);
	}

	return warningCtr_;
    }

    /** <p>Validates a TC Entity (TcEntSchema) format XML input file, before or after mapping.</p> 
     *
     * <p>It checks:</p>
     *
     * <ul>
     * <li>attributes - required values, patterns, data types and check for valid pointers</li>
     * <li>TcFactor depth (after mapping)</li>
     * <li>sub elements - required and allowed sub-elements</li>
     * <li>GS Identity must exist and have an elemId and a label</li>
     * <li>key attributes must be unique</li>
     * <li>required relations</li>
     * </ul>
     *
     * Errors are found and reported.
     * 
     * @return total number of warnings encountered
     */
    public static int validateTCtoTCE(Document inputDoc, String fileName,
	Map<String, SchemaParser.ElementInfo> allClassesMap,
	Map<String, String> refAttrs,
	List<String> uIgnores,
	Map<String, List<String>> keyAttrsByClass,
	Map<String, MapperRulesReader.RelatedClassInfo> reqRelClassMap,
	Document mappingSourceDoc) {

	if ((inputDoc == null) || (allClassesMap == null) || (fileName == null)) {
	    return 0;
	}

	fileName_ = fileName;
	elemClassName_ = "";
	warningCtr_ = 0; // our internal warning counter (number of warning messages)
	noGsidElements_ = false;
	allClassesCount_.clear();

	Map<String, String> allElemsMap = new HashMap<String, String>(); // map of elemId / className
	Map<String, String> allStubsMap = new HashMap<String, String>(); // map of Stubs' elemIds / TargetClassName pairs
	Map<String, String[]> elemFactorMap = new HashMap<String, String[]>(); // map of elemIds vs their Factor element info
	Set<String> keyList = new HashSet<String>(); // unique list of key attr value strings
	Set<String> labelsAndSplitTokens = new HashSet<String>(); // set of GSID.label + GSID.split_token combos

	List<String> tmpRelsList = new ArrayList<String>(); // a temp list of relation info
	List<String> allRelsList = new ArrayList<String>(); // list of all related objects info
	List<String> userIgnores = (uIgnores == null) ? new ArrayList<String>() : uIgnores;

	boolean isAfterMapping = false;

	List<String> rulesTCERefAttrs = MapperRulesReader.getTCERefAttrs();
	List<String> TCERefAttrs = new ArrayList<String>(); // a local list; we will add to this
	if ((rulesTCERefAttrs != null) && (rulesTCERefAttrs.size() > 0)) {
	    TCERefAttrs.addAll(rulesTCERefAttrs);
	}

	Map<String, String> allAttrPatterns = MapperRulesReader.getAllAttrPatterns();
	String currentFactorId = "";
	String currentFactorDepth = "0";

	Element docElem = inputDoc.getDocumentElement(); // top of doc

	List<Element> allElems = XMLUtil.getElementsByTagName(docElem, null);

	//
	// step 1: mark Stub and Relation elements as we go 
	//

	for (Element element : allElems) {
	    elemClassName_ = element.getLocalName();

	    if (elemClassName_.equals("TcFactor")) {
		isAfterMapping = true;
		currentFactorId = element.getAttribute("factorId");
		currentFactorDepth = element.getAttribute("depth");
		// checkIntegerValue has already warned about a bad or empty depth. Falling back to "0"
		// keeps the Integer.parseInt calls in checkFactorDepth from throwing. Factor id and depth
		// carry over to every following element until the next TcFactor, so document order
		// matters.
		if (!checkIntegerValue(currentFactorDepth, "Factor depth", null)) {
		    currentFactorDepth = "0";
		}
		continue;
	    }
	    else if (NODES_TO_SKIP.contains(elemClassName_) || userIgnores.contains(elemClassName_)) {
		continue;
	    }

	    Element parentElem = (Element) element.getParentNode();

	    // Objects with a valid parent are skipped - i.e. it's a nested object, a sub-object -
	    // and so are the children of a sub-object, such as its Value elements

	    if ((parentElem != null) && (allClassesMap.get(parentElem.getLocalName()) != null)) {
		continue;
	    }
	    if ((parentElem != null) && (parentElem.getParentNode() instanceof Element)
		&& (allClassesMap.get(parentElem.getParentNode().getLocalName()) != null)) {
		continue;
	    }

	    Element gsIDElement = getGSIDElem(element);
	    if (gsIDElement == null) {
		printWarning("Element has no GS Identity: " + elemClassName_, element);
		continue;
	    }

	    String gsIdElemid = gsIDElement.getAttribute("elemId");
	    if ((gsIdElemid == null) || gsIdElemid.isEmpty()) {
		// If the identity element has no elemId, the element's own elemId is used instead.
		gsIdElemid = element.getAttribute("elemId");
		if ((gsIdElemid == null) || gsIdElemid.isEmpty()) {
		    printWarning("GSIdentity has no elemId: ", element);
		    continue;
		}
	    }

            // record the element's factor id and depth

	    if (isAfterMapping) {
		// Only after the first TcFactor has been seen: the element must sit directly in a
		// TcFactor, and it is recorded with that factor's id and depth.
		checkIsInFactor(element);
		elemFactorMap.put(gsIdElemid, new String[] {currentFactorId, currentFactorDepth});
	    }

	    allElemsMap.put(gsIdElemid, elemClassName_);

	    if (elemClassName_.equals(TCE_STUB_CLASS_NAME) &&
		element.hasAttribute(TARGETTCENTCLASS_ATTR_NAME)) {

		allStubsMap.put(gsIdElemid, element.getAttribute(TARGETTCENTCLASS_ATTR_NAME));
	    }

	    if (SchemaParser.isASubclassOf(elemClassName_, TCE_RELATION_CLASS_NAME, allClassesMap)) {
		String lStr = element.getAttribute(LEFT_ATTR_NAME);
		String rStr = element.getAttribute(RIGHT_ATTR_NAME);

		if (lStr.startsWith("#")) {
		    lStr = lStr.substring(1);
		}
		if (rStr.startsWith("#")) {
		    rStr = rStr.substring(1);
		}

		tmpRelsList.add(lStr + ":" + elemClassName_ + "#" + rStr);
		tmpRelsList.add(rStr + ":" + elemClassName_ + "#" + lStr);
	    }
	}

	//
	// Step 2: fill in the class name of the other side of the relation
	//

	Iterator<String> iter = tmpRelsList.iterator();
	while (iter.hasNext()) {
	    String relInfo = iter.next();
	    int idx = relInfo.indexOf("#");
	    String secObjID = relInfo.substring(idx+1);
	    String foundClass = allElemsMap.get(secObjID);
	    if ((foundClass !=null) && !foundClass.isEmpty()) {
		allRelsList.add(relInfo.substring(0, idx) + ":" + foundClass);
	    }
	}

	int idx = 0;

	//
	// Step 3: check for each required class instance, required attrs, etc.
	// 

	for (Element element : allElems) {

	    elemClassName_ = element.getLocalName();

	    if (NODES_TO_SKIP.contains(elemClassName_) || userIgnores.contains(elemClassName_)) {
		continue;
	    }

	    if (warningCtr_ > warningLimit_) {
		printWarning("Warning limit exceeded.  Exiting...", null);
		return --warningCtr_;
	    }

	    if (showProgress_ &&  (++idx % modOperand_ == 0)) {
		printProgress(idx, start_);
	    }

	    if (showSummary_) {
		int i = allClassesCount_.containsKey(elemClassName_) ? allClassesCount_.get(elemClassName_) + 1 : 1;
		allClassesCount_.put(elemClassName_, i);
	    }

	    Element gsIDElement = getGSIDElem(element);
	    if (gsIDElement == null) {
		continue;
	    }

	    String gsIdLabel = gsIDElement.getAttribute("label");
	    if ((gsIdLabel == null) || gsIdLabel.isEmpty()) {
		printWarning("GSIdentity has no label: ", element);
		gsIdLabel = "";
	    }

	    String s =  gsIDElement.getAttribute("system");
	    // warn about empty attribute, when attr is set by user
	    if (gsIDElement.hasAttribute("system") && ((s == null) || s.isEmpty())) {
		printWarning("GSIdentity has system with empty value: ", element);
	    }

	    Map<String, SchemaParser.AttributeInfo> classAttrs =  SchemaParser.getAllAttrs(elemClassName_, allClassesMap);

	    for (Map.Entry<String, SchemaParser.AttributeInfo> attrs : classAttrs.entrySet()) {

		String attrNam = attrs.getKey();

		String alternateAttr = null;
		String alternateType = null;
		String attrValue = null;

		String oldAttrNam = attrNam;

		StringTokenizer st = new StringTokenizer(attrNam, ALL_ATTR_DELIMS, true);
		if (st.hasMoreTokens()) {
		    attrNam =  st.nextToken();
		    if (st.hasMoreTokens()) {
			alternateType =  st.nextToken();
			if (st.hasMoreTokens()) {
			    alternateAttr =  st.nextToken(ALT_OR_SEPARATOR); // note change delimiter string
			}
		    }
		}

		if (attrNam.contains(ALT_EQ_SEPARATOR)) {
		    attrValue = attrNam.substring(attrNam.indexOf(ALT_EQ_SEPARATOR)+1);
		    attrNam = attrNam.substring(0, attrNam.indexOf(ALT_EQ_SEPARATOR));
		}

		// This is a class-level attr map,  key=attr-name, value=AttributeInfo
		SchemaParser.AttributeInfo info = attrs.getValue();

		String attrPattern = info.getAttrPattern(); //pattern in rules[] for given class attr
		checkAttrPattern(attrNam, attrPattern, element, allAttrPatterns);

		boolean isRequired = info.getRequired();
		String attrType = info.getType();
		String attrPointsTo = info.getAttrPointsTo(); // non-null, if rules[] contains TC class attr target

		// TCE boolean attributes accept only true/false; VALID_BOOLEAN_VALUES does not apply here.
		checkAttrDatatype(attrNam, attrType, element, "|true|false|");
		
		// Attributes that are single references by schema type are added to the local TCERefAttrs,
		// so checkFactorDepth also scans them. The list only grows while elements are processed.
		if ((TCERefAttrs != null) && TCERefAttrs.contains(attrNam) || isSingleRefAttr(attrType)) {
		    if (!TCERefAttrs.contains(attrNam)) {
			TCERefAttrs.add(attrNam);
		    }

		    Set<String> otherSide = getOtherSideClasses(attrNam, attrPointsTo, refAttrs, allClassesMap);
		    String otherSideStr = (attrPointsTo != null) ? attrPointsTo : refAttrs.get(attrNam);

		    // After mapping, reference values are '#id' references; before mapping they are plain
		    // ids, looked up as they stand.
		    if (isAfterMapping) {
			checkReferenceAttr(attrNam, info, false, otherSide, allElemsMap, allStubsMap, 
			    element, alternateAttr, alternateType, oldAttrNam, null, otherSideStr);
		    }
		    else {
			checkOBIDReferenceAttr(attrNam, isRequired, otherSide, allElemsMap, allStubsMap, element, otherSideStr);
		    }
		}
		
		if (isRequired && !userIgnores.contains(attrNam)) {
		    // For sub-element attributes, "Value" becomes the expected child element name in
		    // checkforSubElem, which checks nothing when that name is null.
		    if (attrType.contains(SUBELEMENT_TYPE)) {
			alternateType = "Value";
		    }
		    checkRequiredAttr(attrNam, attrType, attrValue, false, element, alternateAttr, alternateType, oldAttrNam);
		}
	    }

	    // Stubs skip both the unknown-attribute check and the sub-element check.
	    if (!elemClassName_.equals(TCE_STUB_CLASS_NAME)) {
		checkClassAttrs(element, classAttrs, userIgnores);

		checkSubElems(element, "tce:", classAttrs);
	    }

	    //
	    // For mapped files only...
	    // check factor depth against referenced elements, abstract classes and label uniqueness
	    //

	    if (isAfterMapping) {
		checkFactorDepth(element, elemFactorMap, TCERefAttrs);
		checkIfAbstractClass(element, allClassesMap);

		// gsIDElement is non-null here, because elements without one were skipped above.
		checkLabelAndSplit(gsIDElement, labelsAndSplitTokens, element);
	    }

	    checkKeyAttrs(element, keyAttrsByClass, keyList, allClassesMap);

	    checkRequiredRelatedClasses(element, reqRelClassMap, allClassesMap, allRelsList, allElemsMap);
	}

	return warningCtr_;
    }


    /**
     * Validates a single reference attr of an element -
     *  i.e. tests to see if the referenced object(s) exist and are of the expected type
     * 
     * @param	primaryAttrName		name of the attribute to test
     * @param	info			the attribute's schema info
     * @param	noMultiplesAllowed	set if the attr may hold only a single reference
     * @param	expectedClass		the names of the classes the reference may point to; null -> any
     * @param	elemMap			a map of all elemIds vs class names in current scope
     * @param	allStubsMap		a map of stub elemIds vs the classes they stand in for
     * @param	element			the class instance to be tested
     * @param	alternateAttr		name of alternate attribute
     * @param	alternateType		|, ^, :
     * @param	origStr			before-processing attr string from rules file
     * @param	attrReqValue		required value of the attr, if any
     * @param	attrPointsTo		the expected class(es), for messages
     * 
     */

    private static void checkReferenceAttr(String primaryAttrName, SchemaParser.AttributeInfo info,
	boolean noMultiplesAllowed, Set<String> expectedClass, Map<String, String> elemMap, 
	Map<String, String> allStubsMap, Element element, String alternateAttr,
	String alternateType, String origStr, String attrReqValue, String attrPointsTo) {

	if ((element == null) || (primaryAttrName == null) || (info == null)) {
	    return;
	}

	String condStr = info.getAttrPointsToCond(); // non-null, if rules[] contains a condition for the target
	// If the rules attach a condition to the target and the element does not meet it, the attr is
	// not checked at all.
	if ((condStr != null) && !evaluateAttrExpression(element, condStr)) {
	    // skip checks on attr/other side, if the condition is not met
	    return;
	}

	String altAttrValue = null;

	// "y=val" gives the alternate attr a required value.
	if ((alternateAttr != null) && alternateAttr.contains(ALT_EQ_SEPARATOR)) {
	    altAttrValue = alternateAttr.substring(alternateAttr.indexOf(ALT_EQ_SEPARATOR)+1);
	    alternateAttr = alternateAttr.substring(0, alternateAttr.indexOf(ALT_EQ_SEPARATOR));
	}

	boolean isRequired = info.getRequired();
	boolean mayBeEmpty = info.mayBeEmpty();
	
	String attrName = primaryAttrName;

	String attrValue = element.getAttribute(attrName);
	if ((attrValue == null) || attrValue.isEmpty()) {

	    if (isRequired) {
		// A required attr that may be empty is accepted when it is present with an empty value.
		if (mayBeEmpty && element.hasAttribute(attrName)) {
		    printInfo(element.getLocalName() + " req'd Ref attr <" + attrName + "> is OK.", element);
		    return;
		}

		// A dependent rule ("x:y") is checked even when x is empty.
		if (ALT_IF_SEPARATOR.equals(alternateType)) {
		    checkDependentAttr(element, null, attrName, attrValue, null, alternateAttr, altAttrValue, origStr);
		    return;
		}

		if (alternateAttr == null) {
		    printWarning("Element's reference attr " + attrName + " is missing or empty", element);
		    return;
		}

		// check for either/or - this or other attribute

		attrName = alternateAttr;
		attrValue = element.getAttribute(attrName);

		if ((attrValue == null) || attrValue.isEmpty()) {
		    printWarning("Element's " + primaryAttrName + " AND " + alternateAttr + " are both missing or empty", element);
		    return;
		}
		printInfo(element.getLocalName() + ": either <" + primaryAttrName + "> or <" + alternateAttr + "> is set - OK", element);
	    }
	    // An empty optional reference attr is not checked.
	    return;
	}
        // attribute set: must be element Id reference(s) (must start with #id)
	else {
	    // With "^", exactly one of the two attrs may be set.
	    if (ALT_XOR_SEPARATOR.equals(alternateType)) {
		String altValue = element.getAttribute(alternateAttr);
		if ((altValue != null) && !altValue.isEmpty()) {
		    printWarning("Element's " + primaryAttrName + " and " + alternateAttr + " are BOTH set (only 1 should be)", element);
		    return;
		}
	    }

	    // A set reference must start with "#id". Attrs that take a single reference may not hold
	    // several.
	    if (!attrValue.startsWith("#id")) {
		printWarning("Element's " + attrName + " does not start with '#id': ", element);
		return;
	    }
	    else {
		// attr does start with #id
		if (noMultiplesAllowed && attrValue.contains(" ")) {
		    printWarning("Element's " + attrName + " has >1 #id-s", element);
		    return;
		}
	    }

	    // remove '#' from beginning of attr value (starts with '#', contains id(s) separated by ' ')

	    String eid = attrValue.substring(1);
	    boolean isAttrOK = true;

	    if (eid.contains(" ")) {
		Set<String> uniqueEids = new HashSet<String>();
		// The delimiters include '#', so "id1 #id2 #id1" (the leading '#' already cut) yields id1,
		// id2, id1. The repeat is reported once after the loop, but every token is still resolved
		// by checkRefID.
		StringTokenizer stVal = new StringTokenizer(eid, "# ");
		boolean attrValueHasDups = false;
		while (stVal.hasMoreTokens()) {
		    String nextEid = stVal.nextToken();
		    if (uniqueEids.contains(nextEid)) {
			attrValueHasDups = true;
		    }

		    uniqueEids.add(nextEid);
		    // "&=" keeps isAttrOK false after the first bad id, while the loop still checks and
		    // reports every remaining id.
		    isAttrOK &= checkRefID(attrName, nextEid, expectedClass, elemMap, allStubsMap, element, attrPointsTo);	
		}
		if (attrValueHasDups) {
		    printWarning("Element's " + attrName + " has duplicate values: " + attrValue, element);
		}
	    }
	    else {
		isAttrOK = checkRefID(attrName, eid, expectedClass, elemMap, allStubsMap, element, attrPointsTo);	
	    }

	    // A dependent rule is checked regardless of isAttrOK; the OK message appears only without
	    // one.
	    if (ALT_IF_SEPARATOR.equals(alternateType)) {
		checkDependentAttr(element, null, attrName, attrValue, attrReqValue, alternateAttr, altAttrValue, origStr);
	    }
	    else if (isAttrOK) {
		String tmp = isRequired ? "req'd " : "";
		printInfo(element.getLocalName() + " " + tmp + "Ref attr <" + attrName + "> is OK.", element);
	    }
	}
    }

    /**
     * Checks if element ID (referenced GSIdentity node) is valid (exists in elemMap) and validates reference type.
     *
     * @param	attrName	name of the attr of an instance object
     * @param	idStr		the id string, without the '#' prefix 
     * @param	expectedClass	the names of the allowed classes of the referenced obj; null -> any class
     * @param	elemMap		a map of all object-types in current scope
     * @param	allStubsMap	a map of stub elemIds vs the classes they stand in for
     * @param	element		the class instance to be tested
     * @param	attrPointsTo	the expected class(es), for messages
     * 
     */

    private static boolean checkRefID(String attrName, String idStr, Set<String> expectedClass, Map<String, String> elemMap,
	Map<String, String> allStubsMap, Element element, String attrPointsTo) {

	if ((elemMap == null) || (idStr == null)) {
	    return false;
	}

	String foundClass = elemMap.get(idStr);
	if (foundClass == null) {
	    printWarning("Element's " + attrName + " is invalid (" + idStr + " not found): ", element);
	    return false;
	}

        // if the found class is not one of the expected classes, then it's an error

	if ((expectedClass != null) && !expectedClass.contains(foundClass)) {
	    // A stub matches when the class recorded for it in allStubsMap (object_class or
	    // TargetTcEntClass) is one of the expected classes.
	    if (TC_STUB_CLASS_NAME.equals(foundClass) || TCE_STUB_CLASS_NAME.equals(foundClass)) {
		// it was a stub, so get the "real" class of the thing that it stands in for
		String realClassName = allStubsMap.get(idStr);
		if ((realClassName != null) && expectedClass.contains(realClassName)) {
		    return true;
		}
	    }

	    SortedSet<String> sortedExpectedClasses = new TreeSet<String>();
	    sortedExpectedClasses.addAll(expectedClass);

	    String msg = "Element's " + attrName + " points to " + foundClass + ", but should point to " + attrPointsTo
		+ " or a sub-class: ";

	    // At most 11 names are shown: the sorted set is cut to its first 11 and the 11th is
	    // replaced by "...". So 15 expected classes print as 10 names followed by "...".
	    if (sortedExpectedClasses.size() > 11) {
		while (sortedExpectedClasses.size() > 11) {
		    sortedExpectedClasses.remove(sortedExpectedClasses.last());
		}
		String[] sortedArray = sortedExpectedClasses.toArray( new String[0] );
		sortedArray[10] = "...";
		printWarning(msg + arrayToString(sortedArray, 11), element);
	    }
	    else {
		printWarning(msg + sortedExpectedClasses, element);
	    }
	    return false;
	}

	return true;
    }

    /**
     * Checks if instance has an attribute not defined anywhere for its class
     * 
     * @param	element			current element to check
     * @param	definedClassAttrs	all the defined attrs in the class' (and its parent classes) schema entries
     * @param	userIgnores		a list of attrs to ignore
     * 
     */

    private static void checkClassAttrs(Element element, Map<String, SchemaParser.AttributeInfo> definedClassAttrs, List<String> userIgnores) {
	if ((element == null) || (definedClassAttrs == null)) {
	    return;
	}

	NamedNodeMap attributes = element.getAttributes();

	for (int idx = 0, length = attributes.getLength(); idx < length; idx++) {
	    Attr attr = ((Attr) attributes.item(idx));
	    String attrName = attr.getName();
	    if (!userIgnores.contains(attrName) && !definedClassAttrs.containsKey(attrName)) {
		printWarning("Invalid attr found: " + attrName, element);
	    }
	}
    }

    /**
     * Checks an element attr's value vs its required pattern, if any
     * 
     * @param	attrName		name of the attr (GSID.-prefixed for GS Identity attrs)
     * @param	classAttrPattern	an attr pattern string, if rules[] specifies pattern
     * @param	element			the class instance to be tested
     * @param	allAttrPatterns		a map of attr name / pattern pairs applying to any objects in the model
     * 
     */

    private static void checkAttrPattern(String attrName, String classAttrPattern, Element element, Map<String, String> allAttrPatterns) {

	if ((element == null) || (attrName == null)) {
	    return;
	}

	String attrValue = null;

	// GSID.-prefixed names are read from the identity element, with the prefix removed.
	if (attrName.startsWith("GSI") && attrName.contains(".")) {
	    Element gsidElem = getGSIDElem(element);
	    if (gsidElem != null) {
		attrValue = gsidElem.getAttribute(attrName.replaceAll("GSID.", ""));
	    }
	}
	else {
	    attrValue = element.getAttribute(attrName);
	}

	// Absent or empty values are not pattern-checked; required attributes are handled by
	// checkRequiredAttr.
	if ((attrValue == null) || attrValue.isEmpty()) {
	    return;
	}
	
	// get the pattern string that applies to attrName 

	String attrPatternStr = classAttrPattern;

	// A pattern given for the class attr in the rules wins over the global pattern for that attr
	// name.
	if ((attrPatternStr == null) && (allAttrPatterns != null)) {
	    attrPatternStr = allAttrPatterns.get(attrName);
	}

	// Compile and use regular expression

	if (attrPatternStr == null) {
	    return;
	}

	Matcher attrMatcher = null;

	try {
	    Pattern attrPattern = Pattern.compile(attrPatternStr);
	    attrMatcher = attrPattern.matcher(attrValue);
	} catch (PatternSyntaxException ex) {
	    printWarning("Attribute <" + attrName + ">: invalid Pattern: " + ex, element);
	    return;
	}

	// matches() requires the whole value to fit the pattern, not just a part of it.
	if (attrMatcher.matches())	{
	    printInfo("Attribute <" + attrName + "> matches expected pattern: " + attrPatternStr + " - OK", element);
	}
	else {
	    printWarning("Attribute <" + attrName + ">: value '" + attrValue  + "' does NOT match expected pattern: " + attrPatternStr, element);
	}
    }

    /**
     * Checks a required element attr: it must be set, or match the required value, or an alternate attr must be set.
     * 
     * @param	attrName		name of the (required) attribute to test
     * @param	attrType		the attribute's type
     * @param	attrReqVal		the required attr value, if any
     * @param	mayBeEmpty		if true, the attr may be present with an empty value
     * @param	element			the class instance to be tested
     * @param	alternateAttr		name of alternate attribute
     * @param	alternateType		|, ^, :
     * @param	origStr			before-processing attr string from rules file
     * 
     */

    private static void checkRequiredAttr(String attrName, String attrType, String attrReqVal, boolean mayBeEmpty, Element element, 
	String alternateAttr, String alternateType, String origStr) {

	if ((element == null) || (attrName == null)) {
	    return;
	}

	String altAttrReqVal = null; 

	if ((alternateAttr != null) && (alternateAttr.contains(ALT_EQ_SEPARATOR))) {
	    altAttrReqVal = alternateAttr.substring(alternateAttr.indexOf(ALT_EQ_SEPARATOR)+1);
	    alternateAttr = alternateAttr.substring(0, alternateAttr.indexOf(ALT_EQ_SEPARATOR));
	}

	Element gsidElem = null;

	// A GSID. attr on an element without an identity is not checked.
	if (attrName.startsWith("GSID.")) {
	    gsidElem = getGSIDElem(element);
	    if (gsidElem == null) {
		return;
	    }
	}

	String attrValue = (gsidElem == null) ? element.getAttribute(attrName) : gsidElem.getAttribute(attrName.replaceAll("GSID.", ""));
	boolean elemHasAttr = (gsidElem == null) ? element.hasAttribute(attrName) : gsidElem.hasAttribute(attrName.replaceAll("GSID.", ""));

	String className = element.getLocalName();

	// A present but empty attribute that may be empty becomes " ", so every later "is set" test
	// treats it as set; an absent attribute is not affected.
	if (mayBeEmpty && elemHasAttr && attrValue.isEmpty()) {
	    attrValue = " ";
	}

	// A dependent rule is checked entirely by checkDependentAttr.
	if (ALT_IF_SEPARATOR.equals(alternateType)) {
	    checkDependentAttr(element, gsidElem, attrName, attrValue, attrReqVal, alternateAttr, altAttrReqVal, origStr);
	    return;
	}
	else if ((attrReqVal != null) && !attrReqVal.isEmpty()) {
	    // With a required value, the attr must equal it exactly.
	    if ((attrValue != null) && !attrValue.isEmpty()) {
		if (!attrValue.equals(attrReqVal)) {
		    printWarning("Element's " + attrName  + " value is <" + attrValue + ">; expected value is <" + attrReqVal + ">", element);
		}
		else {
		    printInfo(className + " <" + attrName + "> value matches expected value [" + attrReqVal + "] - OK", element);
		}
	    }
	    else {
		printWarning("Element's " + attrName  + " is missing or empty", element);
	    }
	    return;
	}
	else {
	    if (SUBELEMENT_TYPE.equals(attrType)) {
		checkforSubElem(attrName, element, alternateType);
		return;
	    }
	    else if ((attrValue != null) && !attrValue.isEmpty()) {
		// With "^", both attrs being set is reported.
		if (ALT_XOR_SEPARATOR.equals(alternateType)) {
		    String altValue = (gsidElem == null) ? element.getAttribute(alternateAttr) : gsidElem.getAttribute(alternateAttr.replaceAll("GSID.", ""));
		    if ((altValue != null) && !altValue.isEmpty()) {
			printWarning("Element's " + attrName + " and " + alternateAttr + " are BOTH set (only 1 should be)", element);
		    }
		}
		else if (!attrName.equals("elemId")) {
		    // A set elemId is not logged.
		    printInfo(className + " req'd attr <" + attrName + "> is set - OK.", element);
		}
		return;
	    }
	    else {
		// primary attr is missing/empty; check alternate...

		if (alternateAttr == null) {
		    printWarning("Element's " + attrName  + " is missing or empty", element);
		}
		else {
		    attrValue = (gsidElem == null) ? element.getAttribute(alternateAttr) : gsidElem.getAttribute(alternateAttr.replaceAll("GSID.", ""));
		    if ((attrValue != null) && !attrValue.isEmpty()) {
			printInfo(className + ": either <" + attrName + "> or <" + alternateAttr + "> is set - OK", element);
		    }
		    else {
			printWarning("Element's " + attrName + " AND " + alternateAttr + " are both missing or empty", element);
		    }
		}
	    }
	}
    }

    /**
     * Checks the text_flag attribute of the ImanFiles in a Dataset's ref_list - must be either 8192 (binary file) or 4096 (text file)
     *
     * @param	element			Dataset class object
     * @param	textOnly		if true, the ImanFiles must have the text flag set
     * @param	elemMap			map of all objects in model
     * @param	imanFilesMap		map of elem ids and text flags of all ImanFile objects in model
     * 
     */

    private static void checkTextFlagAttr(Element element, boolean textOnly, Map<String, String> elemMap, Map<String, String> imanFilesMap) {
	
	if (element == null) { 
	    return;
	}

	// instance of a subclass of Dataset; iterate over its ref_list(s)

	String refs = element.getAttribute(REF_LIST_ATTR_NAME);

	if (refs.startsWith("#")) {
	    refs = refs.substring(1);
	}

	StringTokenizer refList = new StringTokenizer(refs, "# ");
	
	while (refList.hasMoreTokens()) {
	    String nextRef = refList.nextToken();

	    String refClass = elemMap.get(nextRef);

	    if ((refClass != null) && refClass.equals(TC_IMANFILE_CLASS_NAME)) {

		// ImanFiles without a text_flag are not checked.
		if (!imanFilesMap.containsKey(nextRef)) {
		    continue;
		}

		String textFlag = imanFilesMap.get(nextRef);
		// Text-only datasets need 4096 on their ImanFiles, all others need 8192.
		if (textOnly) {
		    if (textFlag.equals("4096")) {
			continue;
		    }
		    printWarning("Element's associated ImanFile has invalid text_flag value - required to be '4096': ", element);
		}
		else {
		    if (textFlag.equals("8192")) {
			continue;
		    }
		    printWarning("Element's associated ImanFile has invalid text_flag value - required to be '8192': ", element);
		}
		// Only the first ImanFile with a wrong flag is reported for each dataset.
		return;
	    }
	}
	// Also logged when the ref_list holds no ImanFile.
	printInfo(element.getLocalName() + "'s ImanFile's text_flag attr is OK.", element);
    }

    /**
     * logs a warning message with the element's id, and counts it
     * 
     * @param	msg		message to print
     * @param	element		the element the message is about; may be null
     * 
     */

    private static void printWarning(String msg, Element element) {

	// Warnings are logged at logLevel_ rather than at WARNING, so -logLevel sets the level they
	// appear at. Every call counts toward warningLimit_.
	MapperLog.getLogger().log(logLevel_,
	    fileName_ + ": " + getElemId(element) + (element != null ? " ("  + element.getLocalName() + ")" : "") +
	    "\n         " + msg);
	warningCtr_++;
    }

    /**
     * logs an informational message with the element's id
     * 
     * @param	msg		message to print
     * @param	element		the element the message is about; may be null
     * 
     */

    private static void printInfo(String msg, Element element) {

	MapperLog.getLogger().log(Level.INFO,
	     "INFO:" + fileName_ + ":" + getElemId(element) + ": " + msg);
    }

    /**
     * prints simple progress message 
     * 
     * @param	i		number of objects validated so far
     * @param	startTime	start time in milliseconds
     * 
     */

    private static void printProgress(int i, long startTime) {
	System.out.println(" progress: " + i + " objects validated; time spent=" + (System.currentTimeMillis() - startTime) + " ms.");
	System.out.flush();
    }

    /**
     * Get the id of an element, if any (elemId attribute of the GS Identity subelem, or of the element itself)
     * 
     * @param	element		the instance to get the id for
     * 
     * Returns	a string containing the element's id, or an empty string.
     */

    private static String getElemId(Element element) {
	String idStr = "";

	if (element == null) {
	    return idStr;
	}

	Element gsid = element;
	Element unprefixedIdentity = GSIdentityUtil.getUnprefixedIdentityElement(element);
	Element tceIdentity = GSIdentityUtil.getTceIdentityElement(element);
	// The identity's elemId is used only when exactly one kind of identity element exists and it
	// has an elemId. Otherwise the element's own elemId is used, or "" when absent.
	if (unprefixedIdentity != null && tceIdentity == null && unprefixedIdentity.hasAttribute("elemId")) {
	    gsid = unprefixedIdentity;
	}
	else if (tceIdentity != null && unprefixedIdentity == null && tceIdentity.hasAttribute("elemId")) {
	    gsid = tceIdentity;
	}

	idStr = gsid.getAttribute("elemId");
	return idStr;
    }

    /**
     * Reads the given input file and builds an XML Document
     *
     * @param	fileName	input file name
     * @param	msg	        message to display to command line if XML reading error
     *
     * @return	input file XML Document
     */

    public static Document readInputFile(String fileName, String msg) {
	Document inputDoc = null;

	try {
	    inputDoc = XMLUtil.readXmlFile(fileName);	
	}
	catch (Exception ex) {
	    System.err.println("ERROR: failed to read " + msg);
	    System.err.println(ex.getMessage());
	    return null;
	}

	if ((inputDoc == null) || (inputDoc.getDocumentElement() == null)) {
	    System.err.println("ERROR: empty " + msg + " - no elements");
	    return null;
	}

	return inputDoc;
    }

    /**
     * checks that the key attribute values of the element are unique among elements of the same class
     * 
     * @param	element		the instance to be tested
     * @param	keyAttrsByClass	a map of key attr lists for each class
     * @param	keyList	        the unique list of class key values
     * @param	allClassesMap	map of all classes in the schema
     * 
     */

    private static void checkKeyAttrs(Element element, Map<String, List<String>> keyAttrsByClass, 
	Set<String> keyList, Map<String, SchemaParser.ElementInfo> allClassesMap) {

	if ((allClassesMap == null) || (element == null) || (keyAttrsByClass == null)) {
	    return;
	}

	if (keyList == null) {
	    keyList = new HashSet<String>();
	}

	String elemClass = element.getLocalName();

	Element gsidElem = null; // looked up on the first GSID. key attr
	StringBuffer sb = null;
	Set<String> allKeyAttrs = new HashSet<String>();


	for (Map.Entry<String, List<String>> entry : keyAttrsByClass.entrySet()) {

	    if (SchemaParser.isASubclassOf(elemClass, entry.getKey(), allClassesMap)) {
		List<String> keyAttrs = entry.getValue();

		allKeyAttrs.addAll(keyAttrs);

		// The key string starts with the element's own class, so equal values in different
		// concrete classes never collide. E.g. keys [item_id, object_name] with values A1 and Bolt
		// give "Item:A1,Bolt,". An absent attribute adds an empty field.
		if (sb == null) {
		    // only create this, if/when we need it
		    sb = new StringBuffer();
		    sb.append(elemClass + ":");
		}

		Iterator<String> iter = keyAttrs.iterator();

		while (iter.hasNext()) {
		    String attrName = iter.next();

		    if (attrName.startsWith("GSID.") && (gsidElem == null)) {
			gsidElem = getGSIDElem(element);
			if (gsidElem == null) {
			    return;
			}
		    }

		    String attrValue = (gsidElem == null) ? element.getAttribute(attrName) : gsidElem.getAttribute(attrName.replaceAll("GSID.", ""));

		    sb.append(attrValue + ",");
		}
	    }
	}
	if (sb != null) {
	    String classKey = sb.toString();

	    // The first element with a given key is kept. Only later ones with the same key string are
	    // reported, and the message drops the trailing comma.
	    if (keyList.contains(classKey)) {
		printWarning("Duplicate Key " + allKeyAttrs.toString() + ": " + 
		    classKey.substring(0, classKey.length()-1), element);
	    }
	    else {
		printInfo(elemClass + " Key attribute(s) are OK (are unique).", element);
		keyList.add(classKey);
	    }
	}
    }

    /**
     * checks if all required relation classes are present in the relations list for the element
     * 
     * @param	element		the instance to be tested
     * @param	reqRelClassMap	map of relations indexed by class name
     * @param	allClassesMap	map of all classes in map with their superclass name (if any)
     * @param	allRelsList	list of all relations present in source
     * @param	allElemsMap	map of all elemIds vs. classNames present in source
     * 
     */

    private static void checkRequiredRelatedClasses(Element element, Map<String, MapperRulesReader.RelatedClassInfo> reqRelClassMap, 
	Map<String, SchemaParser.ElementInfo> allClassesMap, List<String> allRelsList, Map<String, String> allElemsMap) {


	if ((reqRelClassMap == null) || (allClassesMap == null) || (element == null)) {
	    return;
	}

	String gsIdElemid = getElemId(element);
	if (gsIdElemid == null) {
	    return;
	}

	// go through all classes and see what relations they should have in the model
	for (Map.Entry<String, MapperRulesReader.RelatedClassInfo> relClasses : reqRelClassMap.entrySet()) {
	    String classNam = relClasses.getKey();
	    MapperRulesReader.RelatedClassInfo relInfo = relClasses.getValue();

	    if (!SchemaParser.isASubclassOf(element.getLocalName(), classNam, allClassesMap)) {
		continue;
	    }
	    List<String> myGRMs = relInfo.getAllGRMs();
	    List<String> myRelatedClasses = relInfo.getAllRelatedClasses();

	    Iterator<String> iterR = myGRMs.iterator(); // List of relation names
	    Iterator<String> iterC = myRelatedClasses.iterator(); // List of other side
	    // getAllGRMs and getAllRelatedClasses are walked in step, so the n-th relation name pairs
	    // with the n-th other-side class.
	    while (iterR.hasNext()) {
		String relRelationName = iterR.next();
		String relClassName = iterC.next();

		// "A|B" lists alternatives. The relation counts as present if any listed class matches,
		// first exactly and then through subclasses.
		if (relClassName.contains("|")) {
		    // check each one; relation is only missing if all are missing
		    String origRelClassName = relClassName;
		    boolean otherSideClassIsFound = false;
		    StringTokenizer classes = new StringTokenizer(relClassName, "|");
		    String matchedObjs = null;

		    while (classes.hasMoreTokens() && !otherSideClassIsFound) {
			String nextClass = classes.nextToken();
			String expectedRelInfo = gsIdElemid + ":" + relRelationName + ":" + nextClass;
			if (allRelsList.contains(expectedRelInfo) || checkReqRelClassesMatch(gsIdElemid, classNam, relRelationName, nextClass, allRelsList, allElemsMap, allClassesMap)) {
			    otherSideClassIsFound = true;
			    matchedObjs = relRelationName + ":" + nextClass;
			}
		    }

		    if (otherSideClassIsFound) {
			printInfo(element.getLocalName() + " Expected Related obj [" + matchedObjs + "] present.", element);
		    }
		    else {
			printWarning("Object is missing expected Relation and/or other side of Relation: " 
			    + gsIdElemid + ":" + relRelationName + ":" + origRelClassName, element);
		    }
		}
		else {
		    // single other side class
		    String expectedRelInfo = gsIdElemid + ":" + relRelationName + ":" + relClassName;
		    String matchedObjs = null;

		    // if no exact match, try a match on subclasses

		    if (allRelsList.contains(expectedRelInfo) || 
			checkReqRelClassesMatch(gsIdElemid, classNam, relRelationName, relClassName, allRelsList, allElemsMap, allClassesMap)) {

			matchedObjs = relRelationName + ":" + relClassName;
		    }

		    if (matchedObjs != null) {
			printInfo(element.getLocalName() + " Expected Related obj [" + matchedObjs + "] present.", element);
		    }
		    else {
			printWarning("Object is missing expected Relation and/or other side of Relation: " 
			    + expectedRelInfo, element);
		    }
		}
	    }
	}
    }

    /**
     * Checks a reference attr whose value is a plain id (without '#'), before mapping
     * 
     * @param	attrName	name of the reference attr of an instance object
     * @param	isRequired	true -> attr is required
     * @param	otherSide	the classes that the attr value should point to; null -> any
     * @param	elemMap		map of all objects in the model
     * @param	allStubsMap	a map of stub elemIds vs the classes they stand in for
     * @param	element		the class instance to be tested
     * @param	attrPointsTo	the expected class(es), for messages
     * 
     */

    private static void checkOBIDReferenceAttr(String attrName, boolean isRequired, Set<String> otherSide, Map<String, String> elemMap, 
	Map<String, String> allStubsMap, Element element, String attrPointsTo) {

	if ((element == null) || (attrName == null) || (elemMap == null)) {
	    return;
	}

	// Before mapping the value is a plain id, used directly as the key into elemMap.
	String attrValue = element.getAttribute(attrName);

	if ((attrValue != null) && !attrValue.isEmpty()) {

            // Make sure the attr value is a key
	    String foundClass = elemMap.get(attrValue);

	    if (foundClass == null) {
		printWarning("Element's " + attrName  + " is invalid (" + attrValue + " not found): ", element);
	    }
	    else if (checkRefID(attrName, attrValue, otherSide, elemMap, allStubsMap, element, attrPointsTo)) {
		printInfo(element.getLocalName() + " Required Ref attr <" + attrName + "> is OK.", element);
	    }
	}
	else if (isRequired) {
	    printWarning("Element's " + attrName  + " is missing or empty", element);
	}
    }

    /**
     * checks if instance is of one of the given classes, with an optional attr condition per class
     * 
     * @param	e		the instance to be checked
     * @param	classList	a list of classes (with conditional attrs) to check against
     * @param	allClassesMap	map of class objs in scope/model
     * 
     */

    private static boolean elementMeetsConditions(Element e,	List<String> classList, Map<String, SchemaParser.ElementInfo> allClassesMap) {

	if ((e == null) || (allClassesMap == null) || (classList == null)) {
	    return false;
	}

	Iterator<String> iter = classList.iterator();

	while (iter.hasNext()) {
	    String nextClass = iter.next();
	    // For "Class:expr" entries, the condition is evaluated before the class test, and entries
	    // whose condition fails are skipped.
	    if (nextClass.contains(":")) {

		// class with a conditional attr expression

		if (!evaluateAttrExpression(e, nextClass.substring(nextClass.indexOf(":")+1))) {
		    continue;
		}
		nextClass = nextClass.substring(0, nextClass.indexOf(":"));
	    }

	    if (SchemaParser.isASubclassOf(e.getLocalName(), nextClass, allClassesMap)) {
		return true;
	    }
	}

	return false;
    }

    /**
     * checks that for a given items_tag, all objects either have structure_revisions set or not set
     * 
     * @param	element		the class instance to be checked
     * @param	structureRevItems	map of items_tag and the "has structure revisions" status
     * 
     */

    private static void checkStructureRevConsistency(Element element,	Map<String, Boolean> structureRevItems) {

	if ((element == null) || (structureRevItems == null)) {
	    return;
	}

	// Stubs are skipped.
	if (TC_STUB_CLASS_NAME.equals(element.getLocalName())) {
	    return;
	}

	String itemsTagValue = element.getAttribute(ITEMS_TAG_ATTR_NAME);
	if ((itemsTagValue == null) || itemsTagValue.isEmpty()) {
	    return;
	}

	// An absent structure_revisions counts as not set.
	boolean objHasStrucRev = !element.getAttribute(STRUCTURE_REVISIONS_ATTR_NAME).isEmpty();

	// The first object seen for an items_tag fixes the expected state; later ones must match it.
	if (structureRevItems.containsKey(itemsTagValue)) {
	    boolean prevObjHasStrucRev = structureRevItems.get(itemsTagValue);
	    
	    if (objHasStrucRev != prevObjHasStrucRev) {
		printWarning(STRUCTURE_REVISIONS_ATTR_NAME + " does not match previous object with items_tag = " + itemsTagValue, element);
		return;
	    }
	}
	else {	
	    structureRevItems.put(itemsTagValue, objHasStrucRev);
	}
	printInfo(element.getLocalName() + 
	    " structure_revisions value consistent with other elements with items_tag = " + itemsTagValue, element);
    }

    /**
     * checks that an element's TcFactor depth is valid relative to the TcFactors of the elements it references
     * 
     * @param	element		the instance to be tested
     * @param	elemFactorMap	for all elements, the factor id and depth
     * @param	TCERefAttrs	the list of all ref attr names
     * 
     */

    private static void checkFactorDepth(Element element, Map<String, String[]> elemFactorMap,	List<String> TCERefAttrs) {
	if ((element == null) || (TCERefAttrs == null) || (elemFactorMap == null)) {
	    return;
	}

	Element gsIDElement = null;
	String gsIdElemid = null;
	String elemFactorId = null;
	String elemDepthStr = null;
	int elemDepth = -1;
	String[] elemInfo = null;
	String[] refInfo = null;

	// get its Identity elemId, Factor and depth; then compare with each referenced obj

 	Iterator<String> iter = TCERefAttrs.iterator();

	while (iter.hasNext()) {
	    String refAttrName = iter.next();

	    String refAttrValue = element.getAttribute(refAttrName);
	    if ((refAttrValue == null) || refAttrValue.isEmpty()) {
		continue;
	    }

	    if (refAttrValue.startsWith("#id")) {
		refAttrValue = refAttrValue.substring(1);
	    }

	    // The element's own factor info is looked up on the first non-empty reference attr and
	    // reused for the remaining attrs.
	    if (elemFactorId == null) {
		gsIDElement = getGSIDElem(element);
		if (gsIDElement == null) {
		    return;
		}
		gsIdElemid = gsIDElement.getAttribute("elemId");
		if (gsIdElemid == null) {
		    return;
		}

		elemInfo = elemFactorMap.get(gsIdElemid);

		if (elemInfo != null) {
		    elemFactorId = elemInfo[0];
		    elemDepthStr = elemInfo[1];
		    elemDepth = Integer.parseInt(elemDepthStr);
		}
	    }

            // Get the reference Factor info

	    refInfo = elemFactorMap.get(refAttrValue);

	    if (refInfo != null) {
		String refFactorId = refInfo[0];
		String refDepthStr = refInfo[1];
		int refDepth = Integer.parseInt(refDepthStr);

		// A reference is accepted within the same factor, or into another factor of lower depth.
		// E.g. an element at depth 1 pointing into another factor at depth 1 or 2 is reported; one
		// pointing to depth 0 is not.
		if ((elemDepth <= refDepth) && !refFactorId.equals(elemFactorId)) {
		    printWarning("Object's TcFactor depth is invalid, relative to " + refAttrName + " element's TcFactor", element);
		    return;
		}
	    }
	}
	if (elemFactorId != null) {
	    printInfo(element.getLocalName() + " Reference attrs, relative to factor depth, are OK", gsIDElement);
	}
    }

    /**
     * get the classes on the other side of a reference attribute
     * 
     * @param	attrNam		the reference attr
     * @param	attrPointsTo	if not null, the base class(es) ('|'-separated) from the rules
     * @param	refAttrs	a map of attr name-class pairs, which specifies the expected class for each given attr
     * @param	allClassesMap	map of all classes/relations in scope
     * 
     */

    private static Set<String> getOtherSideClasses(String attrNam, String attrPointsTo, Map<String, String> refAttrs, 
	Map<String, SchemaParser.ElementInfo> allClassesMap) {

	if ((attrNam == null) || (allClassesMap == null)) {
	    return null;
	}
	Set<String> ss = null;

	// look first in rules[] [i.e. attrPointsTo], and then in refAttrs[] for a list of base classes

	if (attrPointsTo != null) {
	    // The target given in the rules is used first; the refAttrs entry only applies when that
	    // yields nothing.
	    ss =  getClasses(attrNam, attrPointsTo, null, allClassesMap);
	    if (ss != null) {
		return ss;
	    }
	}
	ss =  getClasses(attrNam, null, refAttrs, allClassesMap);

	return ss;
    }

    /**
     * get the given base class(es) and all their subclasses
     * 
     * @param	attrNam		the reference attr
     * @param	attrVal		the base class(es), '|'-separated; if null, refAttrs is used
     * @param	refAttrs	a map of attr name-class pairs, which specifies the expected class for each given attr
     * @param	allClassesMap	map of all classes/relations in scope
     * 
     */

    private static Set<String> getClasses(String attrNam, String attrVal, Map<String, String> refAttrs,
	Map<String, SchemaParser.ElementInfo> allClassesMap) {

	if ((attrVal == null) && (refAttrs == null)) {
	    return null;
	}

	String otherSideClass = (attrVal != null) ? attrVal : refAttrs.get(attrNam);

	if (otherSideClass == null) {
	    return null;
	}

	Set<String> otherSides = null;
	
	// "Item|Dataset" gives the union of both classes' subclasses. A null result means checkRefID
	// accepts any class.
	if (otherSideClass.contains("|")) {
	    Set<String> tmpClassSet = null;
	    StringTokenizer classes = new StringTokenizer(otherSideClass, "|");
	    while (classes.hasMoreTokens()) {
		tmpClassSet =  SchemaParser.getSubClasses(classes.nextToken(), allClassesMap);
		if ((tmpClassSet != null) && (tmpClassSet.size() > 0)) {
		    if (otherSides == null) {
			otherSides = new HashSet<String>();
		    }
		    otherSides.addAll(tmpClassSet);
		}
	    }
	}
	else {
	    otherSides =  SchemaParser.getSubClasses(otherSideClass, allClassesMap);
	}

	return otherSides;
    }

    /**
     * checks if element is in TcFactor object
     * 
     * @param	element		the instance to be tested
     * 
     */

    private static void checkIsInFactor(Element element) {
	Element parentElem = (Element) element.getParentNode();
	if (parentElem != null) {
	    // Called only after a TcFactor has been seen; every recorded top-level element must be its
	    // direct child.
	    if (!parentElem.getLocalName().equals("TcFactor")) {
		printWarning("element parent is NOT TcFactor", element);
	    }
	}
	else {
	    printWarning("NO PARENT FOR element", element);
	}
    }

    /**
     * attr value must be integer-parse-able 
     * 
     * @param	attrValue	the value to test; if null, the element's attr value is used
     * @param	attrName	name of the attribute to test
     * @param	element		the class instance to be tested
     * 
     */

    private static boolean checkIntegerValue(String attrValue, String attrName, Element element) {

	String attrVal = attrValue;
	if (attrVal == null) {
	    // With no explicit value, the element's attribute is read. An absent or empty attribute
	    // passes, because required attributes are checked elsewhere.
	    if ((element == null) || (attrName == null)) {
		return true;
	    }
	    attrVal = element.getAttribute(attrName);
	    if ((attrVal == null) || attrVal.isEmpty()) {
		return true;
	    }
	}

	// Integer.parseInt allows only the 32-bit range, so "2147483648" and "1.0" are both reported.
	try {
	    Integer.parseInt(attrVal);
	} catch (NumberFormatException e) {
	    printWarning(attrName + " not an integer: <" + attrVal + ">", element);
	    return false;
	}
	if (element != null) {
	    printInfo(element.getLocalName() + " <" + attrName + "> is a valid integer - OK.", element);
	}
	return true;
    }

    /**
     * attr value must be double-parse-able 
     * 
     * @param	attrName	name of the attribute to test
     * @param	element		the class instance to be tested
     * 
     */

    private static void checkDoubleValue(String attrName, Element element) {
	if ((element == null) || (attrName == null)) {
	    return;
	}

	String attrVal = element.getAttribute(attrName);
	if ((attrVal == null) || attrVal.isEmpty()) {
	    return;
	}

	try {
	    Double.parseDouble(attrVal);
	} catch (NumberFormatException e) {
	    printWarning(attrName + " not a floating-point number: <" + attrVal + ">", element);
	    return;
	}
	printInfo(element.getLocalName() + " <" + attrName + "> is a valid floating-point number - OK.", element);
    }

    /**
     * attr value must be a list of one or more integer-parse-able values
     * 
     * @param	attrName	name of the attribute to test
     * @param	attrSep		the list separator
     * @param	element		the class instance to be tested
     * 
     */

    private static void checkIntListValue(String attrName, String attrSep, Element element) {

	if ((element == null) || (attrName == null)) {
	    return;
	}

	String attrVal = element.getAttribute(attrName);
	if ((attrVal == null) || attrVal.isEmpty()) {
	    return;
	}

	// validation is either a list of integers or one integer

	if ((attrSep != null) && attrVal.contains(attrSep)) {
	    // Each token is checked on its own, so every bad one gets its own warning; runs of
	    // separators collapse.
	    StringTokenizer ints = new StringTokenizer(attrVal, attrSep);
	    while (ints.hasMoreTokens()) {
		checkIntegerValue(ints.nextToken(), attrName, element);
	    }
	}
	else {
	    checkIntegerValue(attrVal, attrName, element);
	}
    }

    /**
     * attr value must follow date pattern
     * 
     * @param	attrName	name of the attribute to test
     * @param	element		the class instance to be tested
     * 
     */

    private static void checkDateValue(String attrName, Element element) {
	if (datePattern == null) {
	    datePattern = new HashMap<String, String>();
	}

	// The pattern is registered under the attr name in a shared map so checkAttrPattern finds it
	// as the global pattern; no class pattern is passed.
	datePattern.put(attrName, TCE_DATE_PATTERN);
	checkAttrPattern(attrName, null, element, datePattern);
    }

    /**
     * attr value must follow date-time pattern
     * 
     * @param	attrName	name of the attribute to test
     * @param	element		the class instance to be tested
     * 
     */

    private static void checkDateTimeValue(String attrName, Element element) {

	if (dateTimePattern == null) {
	    dateTimePattern = new HashMap<String, String>();
	}

	dateTimePattern.put(attrName, TC_DATETIME_PATTERN);

	checkAttrPattern(attrName, null, element, dateTimePattern);
    }

    /**
     * attr value must be a bool-like value
     * 
     * @param	attrName	name of the attribute to test
     * @param	validValues	'|'-delimited string of valid values
     * @param	element		the class instance to be tested
     * 
     */

    private static void checkBooleanValue(String attrName, String validValues, Element element) {
	if ((element == null) || (attrName == null)) {
	    return;
	}

	String attrVal = element.getAttribute(attrName);
	if ((attrVal == null) || attrVal.isEmpty()) {
	    return;
	}

	// The comparison ignores case, so "TRUE" matches "|true|" and "y" matches "|Y|".
	if (validValues.toLowerCase().contains("|" + attrVal.toLowerCase() + "|")) {
	    return;
	}

	// The outer bars are stripped for the message: "|true|false|" shows as "true|false".
	printWarning(attrName + " not a boolean: <" + attrVal + ">; expecting " + validValues.substring(1, validValues.length()-1), element);
    }

    /**
     * checks if a required sub-element is present (once) and has at least one value
     * 
     * @param	attrName		sub-element name to test
     * @param	element			the class instance to be tested
     * @param	subSubElementName	the name of the expected child element of the sub-element
     * 
     */

    private static void checkforSubElem(String attrName, Element element, String subSubElementName) {

	if (subSubElementName == null) {
	    return;
	}

	String dispAttrName = "<" + attrName + ">";

	// getElementsByTagName searches all descendants by qualified name. The bare name is tried
	// first, then "tce:".
	NodeList attrNodes = element.getElementsByTagName(attrName);
	if ((attrNodes == null) || (attrNodes.getLength() == 0)) {
	    attrNodes = element.getElementsByTagName("tce:" + attrName);
	}

	if (attrNodes != null) {
	    int iLength= attrNodes.getLength();
	    if (iLength == 0) {
		printWarning("Missing or empty required sub-element: " + dispAttrName, element);
		return;
	    }
	    else if (iLength > 1) {
		// Exactly one such sub-element is expected, and it must hold at least one child of the
		// expected name.
		printWarning("Duplicate sub-elements: " + dispAttrName + "; only ONE is expected", element);
		return;
	    }

	    Element listElem = (Element)attrNodes.item(0);

	    NodeList valueNodes = listElem.getElementsByTagName(subSubElementName);
	    if ((valueNodes == null) || (valueNodes.getLength() == 0)) {
		valueNodes = listElem.getElementsByTagName("tce:" + subSubElementName);
	    }

	    if ((valueNodes != null) && (valueNodes.getLength() != 0)) {
		printInfo(element.getLocalName() + " req'd sub-element " + dispAttrName + " is set - OK.", element);
		return;
	    }
	    printWarning("Required sub-element " + dispAttrName + " is empty; at least one value is expected", element);
	}
	else {
	    printWarning("Missing or empty required sub-element: " + dispAttrName, element);
	}
    }

    /**
     * checks if instance has direct sub-elements not defined for its class
     * 
     * @param	element			current element to check
     * @param	nsPrefix		namespace prefix ("tce:")
     * @param	definedClassAttrs	all the defined attrs in the class' (and its parent classes) schema entries
     * 
     */

    private static void checkSubElems(Element element, String nsPrefix, Map<String, SchemaParser.AttributeInfo> definedClassAttrs) {
	if (definedClassAttrs == null) {
	    return;
	}

	// validate it if the element has any sub-elements

	NodeList attrNodes = element.getElementsByTagName("*");

	// "*" matches all descendants. Fewer than two means there is at most one sub-element, such as
	// the identity, and nothing to check.
	if (attrNodes.getLength() < 2) {
	    return;
	}

	for (int nlx = 0, length = attrNodes.getLength(); nlx < length; nlx++) {
	    Element subElem = (Element) attrNodes.item(nlx);

	    String subElemName = subElem.getLocalName();

	    if (subElemName.startsWith(nsPrefix)) {
		subElemName = subElemName.substring(nsPrefix.length());
	    }

	    if (subElemName.equals("GSIdentity")) {
		continue;
	    }

	    Element parentElem = (Element) subElem.getParentNode();
	    // Deeper descendants are skipped here; only direct children are checked.
	    if (parentElem != element) {
		// only direct sub-elements are checked
		continue;
	    }

	    // validate sub-element name; no checking here of its children or value (if any)

	    SchemaParser.AttributeInfo attrInfo = null;

	    if (definedClassAttrs.containsKey(subElemName)) {
		attrInfo = definedClassAttrs.get(subElemName);
	    }

	    if (attrInfo == null) {
		printWarning("Invalid sub-element attr found: " + subElemName, element);
	    }
	    else {
		// the subElem name is defined - but is it defined as a sub-element ?
		String attrType = attrInfo.getType();
		if ((attrType != null) && !attrType.equals(SUBELEMENT_TYPE)) {
		    printWarning("Invalid sub-element attr found: " + subElemName + "; expecting type <" 
			+ attrType + ">", element);
		}
	    }
	}
    }

    /**
     * looks for a relation of the source object whose source, relation and target classes are
     * subclasses of the given classes
     * 
     * @return		flag set if match found
     * 
     */
    private static boolean checkReqRelClassesMatch(String gsIdElemid, String sourceClass, String relationClass, String targetClass,
	List<String> allRelsList, Map<String, String> allElemsMap, Map<String, SchemaParser.ElementInfo> allClassesMap) {

	boolean matchFound = false;

	if ((allRelsList == null) || (allElemsMap == null) || (allClassesMap == null)) {
	    return matchFound;
	}

	Iterator<String> iter = allRelsList.iterator();

	while (iter.hasNext()) {
	    String possibleReqRel = iter.next();

	    if ((possibleReqRel == null) || possibleReqRel.isEmpty()) {
		continue;
	    }

	    // Entries read "srcId:relation:targetClass". The relation is the text between the first
	    // and the last ':'.
	    String possibleSrcId = possibleReqRel.substring(0, possibleReqRel.indexOf(':'));

	    if ((possibleSrcId != null) && gsIdElemid.equals(possibleSrcId)) {
		// get the class name for the 2 ends and the relation and see if they are matches for the passed-in values
		String possibleSrcClass = allElemsMap.get(possibleSrcId);
		String possibleTrgClass = possibleReqRel.substring(possibleReqRel.lastIndexOf(':')+1);
		String possibleRelClass = possibleReqRel.substring(possibleReqRel.indexOf(':')+1, possibleReqRel.lastIndexOf(':'));

		if ((possibleSrcClass != null) && (possibleTrgClass != null) && (possibleRelClass != null) &&
		    SchemaParser.isASubclassOf(possibleSrcClass, sourceClass, allClassesMap) &&
		    SchemaParser.isASubclassOf(possibleTrgClass, targetClass, allClassesMap) &&
		    SchemaParser.isASubclassOf(possibleRelClass, relationClass, allClassesMap)) {

		    matchFound = true;
		    break;
		}
	    }
	}

	return matchFound;
    }

    /**
     * checks the attr value based on its type - delegates to integer, double, etc validators
     *
     * @param	attrName	name of the attr of an instance object
     * @param	attrType	the attr's type
     * @param	element		the class instance to be tested
     * @param	booleanValues	'|'-delimited string of valid boolean values
     * 
     */

    private static void checkAttrDatatype(String attrName, String attrType, Element element, String booleanValues) {

	// Types are matched by suffix, so qualified names ending in "int", "double" and so on match.
	// Unknown types are not checked.
	if (attrType == null) {
	    return;
	}

	// check data type (won't do anything, if datatype is not known/specified)

	if (attrType.endsWith(TC_INT_TYPE) || attrType.endsWith(TCE_INT_TYPE)) {
	    // uses XSD basic type 'int' = 32-bits
	    checkIntegerValue(null, attrName, element);
	}
	else if (attrType.endsWith(DATETIME_TYPE)) {
	    checkDateTimeValue(attrName, element);
	}
	else if (attrType.endsWith(TC_INTLIST_TYPE)) {
	    checkIntListValue(attrName, " ", element);
	}
	else if (attrType.endsWith(BOOLEAN_TYPE)) {
	    checkBooleanValue(attrName, booleanValues, element);
	}
	else if (attrType.endsWith(TC_DOUBLE_TYPE) || attrType.endsWith(TCE_FLOAT_TYPE)) {
	    checkDoubleValue(attrName, element);
	}
	else if (attrType.endsWith(TCE_DATE_TYPE)) {
	    checkDateValue(attrName, element);
	}
    }

    /**
     * Checks if an instance's class is an abstract class
     * 
     * @param	e		the class instance to be tested
     * @param	allClassesMap	all the defined classes in the model map
     * 
     */

    private static void checkIfAbstractClass(Element e,	Map<String, SchemaParser.ElementInfo> allClassesMap) {
	if ((e == null) || (allClassesMap == null)) {
	    return;
	}

	SchemaParser.ElementInfo ei = allClassesMap.get(e.getLocalName());
	if (ei == null) {
	    return;
	}

	if (ei.isAbstract()) {
	    printWarning("Element is an instance of an Abstract class!", e);
	}
	else {
	    printInfo("Element is an instance of a persistent class - OK", e);	
	}
    }

    private static void checkLabelAndSplit(Element gsIdentity, Set<String> labelsAndSplitTokens, Element element) {
	// The first occurrence of a label and split_token combination is recorded. Later elements with
	// the same combination are reported.
	String labelAndSplit = gsIdentity.getAttribute("label") + gsIdentity.getAttribute("split_token");
	if (labelsAndSplitTokens.contains(labelAndSplit)) {
	    printWarning("Element's GSIdentity.label + GSIdentity.split_token is not unique", element);
	}
	else {
	    labelsAndSplitTokens.add(labelAndSplit);
	}
    }

    /**
     * anyURI and idref hold one reference, uriReferenceList and idrefs may hold several.
     */
    public static boolean isReferenceAttr(String attrType) {
	if (attrType == null) {
	    return false;
	}
	return attrType.contains("anyURI") || attrType.contains("uriReferenceList") ||
	    attrType.equalsIgnoreCase(XML_IDREF) || attrType.equalsIgnoreCase(XML_IDREFS);
    }

    /**
     * True only for types that may hold a single reference.
     */
    public static boolean isSingleRefAttr(String attrType) {
	if (attrType == null) {
	    return false;
	}
	return attrType.contains("anyURI") || attrType.equalsIgnoreCase(XML_IDREF);
    }

    /**
     * The unprefixed identity is preferred; the tce identity is used only when there is none.
     */
    private static Element getGSIDElem(Element element) {
	Element gsIDElement = GSIdentityUtil.getUnprefixedIdentityElement(element);
	if (gsIDElement == null) {
	    gsIDElement = GSIdentityUtil.getTceIdentityElement(element);
	}
	return gsIDElement;
    }

    /**
     * checks an attr that depends on another attr (rule "X:Y"), with optional required values on both sides;
     * a trailing '!' on the alternate attr means its value must NOT equal the required value
     */

    private static void checkDependentAttr(Element element, Element gsidElem, String attrName, String attrValue, String attrReqVal, 
	String alternateAttr, String altAttrReqValue, String origStr) {

	if (alternateAttr == null) {
	   return;  
	}

	boolean altIsNotEq = false;

	String altAttr = alternateAttr.replaceAll("GSID.", "");
	// A trailing '!' on the dependent attr inverts the test of its value.
	if (altAttr.endsWith("!")) {
	    altIsNotEq = true;
	    altAttr = altAttr.replaceAll("!", "");
	}

	String infoStr = element.getLocalName() + ": attributes [" + attrName + ", " + altAttr + "] match expected values"; 
	String warnStr = element.getLocalName() + ": attributes [" + attrName + ", " + altAttr + "] do NOT match expected values: " + origStr; 

	String altAttrVal = (gsidElem == null) ? element.getAttribute(altAttr) : gsidElem.getAttribute(altAttr);

	boolean xIsSet = (attrValue != null) && !attrValue.isEmpty();
	boolean yIsSet = (altAttrVal != null) && !altAttrVal.isEmpty();
	boolean xHasExpectedVal = true;
	boolean yHasExpectedVal = true;

	// "$" on both required values means the two attributes must hold the same value, whatever it
	// is.
	if ((attrReqVal != null) && (altAttrReqValue != null) &&
	    (attrReqVal.startsWith("$")) && altAttrReqValue.startsWith("$")) {

	    if (attrValue.equals(altAttrVal)) {
		printInfo(infoStr, element);
	    }
	    else {
		printWarning(warnStr, element);
	    }
	    return;
	}

	if (attrReqVal != null) {
	    xHasExpectedVal = attrReqVal.equals(attrValue);
	}

	if (altAttrReqValue != null) {
	    if (altIsNotEq) {
		yHasExpectedVal = !altAttrReqValue.equals(altAttrVal);
	    }
	    else {
		yHasExpectedVal = altAttrReqValue.equals(altAttrVal);
	    }
	}

	// With only Y's value given, report when Y holds it (or, with '!', holds something else) while
	// X is unset.
	if ((altAttrReqValue != null) && (attrReqVal == null)) {
	    if (!xIsSet && yIsSet && yHasExpectedVal) {
		printWarning(warnStr, element);
	    }
	    else {
		printInfo(infoStr, element);
	    }
	}
	else if ((altAttrReqValue != null) && (attrReqVal != null)) {
	    // With both values given, report when Y has its expected value and X does not have its
	    // own.
	    if (yHasExpectedVal && !xHasExpectedVal) {
		printWarning(warnStr, element); 
	    }
	    else {
		printInfo(infoStr, element);
	    }
	}
	else if (yIsSet && !xIsSet) {
	    // With no required values the rule is "if Y is set, X must be set".
	    printWarning("Element's <" + altAttr + "> attr is set but <" + attrName + "> is NOT set.", element); 
	}
	else {
	    printInfo(element.getLocalName() + " <" + altAttr + "> attr is set and <" + attrName + "> is also set - OK.", element);     
	}
    }

    /** compares ref_names vs. ref_types of a dataset element with the dataset's valid "name/type" combinations;
     *    if both are lists, each name token is paired with the next type token
     * 
     */

    private static void checkRefNamesRefTypes(Element e, TemplateParser.DatasetInfo ds, List<String> userIgnores) {

	if ((e == null) || (ds == null)) {
	    return;
	}

	String tcListSepChar = MapperRulesReader.getTcListSeparator(); 
	String refNames = e.getAttribute(REF_NAMES_ATTR_NAME);
	String refTypes = e.getAttribute(REF_TYPES_ATTR_NAME);
	boolean isInvalidRef = false;

	List<String> expectedRefNames = ds.getAllFileRefValues();

	// Names may be separated by the TC list separator or by spaces, types only by spaces. E.g.
	// names "a b" with types "T1 T2" must give "a/T1" and "b/T2" in the dataset's list. Pairing
	// stops at the shorter list and at the first invalid pair.
	if ((refNames.contains(" ") || refNames.contains(tcListSepChar)) && refTypes.contains(" ")) {
	    // check name vs. type lists; (name + "/" + type) must be a valid combo
	    String sepChars = tcListSepChar + " ";
	    StringTokenizer stName = new StringTokenizer(refNames, sepChars);
	    StringTokenizer stType = new StringTokenizer(refTypes, " ");

	    // if the lists are not the same size, compare up to the smallest size

	    while (stName.hasMoreTokens() && stType.hasMoreTokens()) {
		String nextName = stName.nextToken();

		if (userIgnores.contains(nextName)) {
		    continue;
		}

		if (!expectedRefNames.contains(nextName + "/" + stType.nextToken())) {
		    isInvalidRef = true;
		    break;
		}

	    }
	}
	else {
	    // A single name and type must form one valid "name/type" combination.
	    if (!expectedRefNames.contains(refNames + "/" + refTypes)) {
		isInvalidRef = true;
	    }
	}

	if (isInvalidRef) {
	    printWarning("invalid ref_names (" + refNames + ") or ref_types (" + refTypes  + ");\n  expecting " + expectedRefNames, e);
	}
	else {
	    printInfo(elemClassName_ + " ref_names, ref_types are OK", e);     
	}
    }

    /**
     * Copies attributes of referenced elements onto e, following the merge rules for e's class.
     */
    private static void checkForMergeObjects(Element e, Map<String, SchemaParser.ElementInfo> allClassesMap, Element docElem) {
	if (e == null) {
	    return;
	}

	Map<String, List<String>> mergeObjectsByClass = MapperRulesReader.getMergeObjectsByClassMap();

	String elemClass = e.getLocalName();

	// Unconditional entries are merged first and conditional ones second. When both write the same
	// prefixed name, setAttribute leaves the value from the conditional merge.
	for (Map.Entry<String, List<String>> entry : mergeObjectsByClass.entrySet()) {
	    // check unconditional classes first
	    String k = entry.getKey();
	    if (k.contains(":") || !SchemaParser.isASubclassOf(elemClass, k, allClassesMap)) {
		continue;
	    }
	    doMerge(e, entry.getValue(), allClassesMap, docElem);
	}

	for (Map.Entry<String, List<String>> entry : mergeObjectsByClass.entrySet()) {
	    // check classes with conditions second
	    String k = entry.getKey();
	    if (!k.contains(":") || !evaluateAttrExpression(e, k.substring(k.indexOf(":")+1))) {
		continue;
	    }

	    k = k.substring(0, k.indexOf(":"));
	    if (SchemaParser.isASubclassOf(elemClass, k, allClassesMap)) {
		doMerge(e, entry.getValue(), allClassesMap, docElem);
	    }
	}
    }

    // mergeList holds pairs of: reference attr on the target element, prefix for the copied attributes

    private static void doMerge(Element targetElem, List<String> mergeList, Map<String, SchemaParser.ElementInfo> allClassesMap, Element docElem) {
	if ((targetElem == null) || (mergeList == null)) {
	    return;
	}

	Iterator<String> iter = mergeList.iterator();

	// process attr list in pairs: attrName, attrPrefix

	while (iter.hasNext()) {
	    String mergeAttr = iter.next();
	    String mergePrefix = null;

	    // The list is read in pairs of reference attr and prefix. A trailing attr without a prefix
	    // ends the loop.
	    if (iter.hasNext()) {
		mergePrefix = iter.next();
	    }

	    if (mergePrefix == null) {
		break;
	    }

	    if (targetElem.hasAttribute(mergeAttr)) {
		String attrValue = targetElem.getAttribute(mergeAttr);
		if (!attrValue.startsWith("#id")) {
		    continue;
		}
		attrValue = attrValue.substring(1);
		// attr's value is a "#"-prefixed element id, so find the element that has it

		List<Element> allGSIDs = XMLUtil.getElementsByTagName(docElem, "GSIdentity");
		// Every GSIdentity in the document is searched for each merge. Attributes are copied from
		// the parent of each identity with the matching elemId.
		for (Element gsIdentity : allGSIDs) {
		    if (!gsIdentity.getAttribute("elemId").equals(attrValue)) {
			continue;
		    }
		    Element parentElem = (Element) gsIdentity.getParentNode();

		    copyLikeAttributes(parentElem, targetElem, mergePrefix + ".", allClassesMap);
		}
	    }
	}
    }

    // copy the source element's schema attributes that are set onto the target element, as [prefix] + attr name

    private static void copyLikeAttributes(Element sourceElem, Element targetElem, String attrPrefix, Map<String, SchemaParser.ElementInfo> allClassesMap) {

	if ((sourceElem == null) || (targetElem == null)) {
	    return;
	}

	Map<String, SchemaParser.AttributeInfo> attrsMap = SchemaParser.getAllAttrs(sourceElem.getLocalName(), allClassesMap);
	if (attrsMap == null) {
	    return;
	}

	String ap = (attrPrefix == null) ? "" : attrPrefix;

	Iterator<Map.Entry<String, SchemaParser.AttributeInfo>> iter = attrsMap.entrySet().iterator(); 
	while (iter.hasNext()) {
	    String attrNam = iter.next().getKey();

	    // Only schema attrs that are set on the source are copied, each as "<prefix>.<name>".
	    if (sourceElem.hasAttribute(attrNam)) {
		targetElem.setAttribute(ap + attrNam, sourceElem.getAttribute(attrNam));
	    }
	}
    }

    /**
     * Checks e's mapped attributes against the source element that has the same identity label.
     */
    private static void validateAttrs(Element e, Document sourceDoc, Map<String, SchemaParser.ElementInfo> allClassesMap) {
	if ((sourceDoc == null) || (e == null)) {
	    return;
	}

	List<String> mappedAttrList = MapperRulesReader.getMappedAttrList();
	if ((mappedAttrList == null) || (mappedAttrList.size() == 0)) {
	    return;
	}

        // get label, to get source object
	Element ge = getGSIDElem(e);
	String gsIdLabel = (ge == null) ? null : ge.getAttribute("label");
	if ((gsIdLabel == null) || gsIdLabel.isEmpty()) {
	    return;
	}

	// build the map of source elements by label once

	if (allSourceElemsMap_.size() == 0) {

	    // The label map is built on first use and kept for later elements; validateTCEtoTC clears
	    // it at the start of each run. When two source elements share a label, the later one wins.
	    Element sd = sourceDoc.getDocumentElement(); // top of doc

	    List<Element> allElems = XMLUtil.getElementsByTagName(sd, null); // all elems

	    for (Element se : allElems) {
		Element g = getGSIDElem(se);
		String s = (g == null) ? null : g.getAttribute("label");
		if ((s == null) || s.isEmpty()) {
		    continue;
		}
		allSourceElemsMap_.put(s, se);
	    }
	}

	Set<String> attrSet = null;

	boolean stillCheckingRules = true;

	// Each pass takes the first matching rule whose target attr is not yet in attrSet, so each
	// target attr is checked against one rule only. The loop ends when no unused rule matches, or
	// when the source element is missing.
	while (stillCheckingRules) {

	    String[] ruleParts = findMatchingRule(e, mappedAttrList, allClassesMap, attrSet);

	    if (ruleParts == null) {
		break;
	    }

	    Element se = allSourceElemsMap_.get(gsIdLabel);
	    if (se == null) {
		printWarning("found GSID.label=" + gsIdLabel + " in target but not in source!", e);
		break;
	    }

	    if (attrSet == null) {
		attrSet = new HashSet<String>();
	    }

	    attrSet.add(ruleParts[1]);

	    // now that we have the rule for this target obj, validate the indicated attr
	    //   rule format: class|target-attr|source-expression
	    
	    evaluateAttr(e, ruleParts[1], se, ruleParts[2], "[" + ruleParts[0] + "." + ruleParts[1] + "=" + ruleParts[2] + "]");
	}
    }
    
    private static void evaluateAttr(Element te, String tAttr, Element se, String sourceExpr, String ruleStr) {

	if ((te == null) || (se == null)) {
	    return;
	}

	String passStr = elemClassName_ + " target attr matches rule: " + ruleStr;

	// "*", quoted or not, accepts any target value.
	if (sourceExpr.equals("*") || sourceExpr.equals("\"*\"")) {
	    printInfo(passStr, te);
	    return;
	}

	//   if a token is enclosed in "'s, then it's meant to be the value
	//   if a token is not enclosed, then it's an attr of the source obj

	StringBuffer sb = new StringBuffer();
	// The source expression is split on spaces and '+'. Quoted tokens are literals, other tokens
	// name source attributes, and the parts are concatenated. E.g. item_id + "-" + rev with
	// item_id "A1" and rev "B" gives "A1-B".
	StringTokenizer st = new StringTokenizer(sourceExpr, " +");
	while (st.hasMoreTokens()) {
	    String s = st.nextToken();
	    if (s.startsWith("\"")) {
		s = s.replaceAll("\"", "");
	    }
	    else {
		s = se.getAttribute(s);
	    }
	    sb.append(s);
	}

	String sAttrVal = sb.toString();
	String tAttrVal = te.getAttribute(tAttr);

	if (tAttrVal.equals(sAttrVal)) {
	    printInfo(passStr, te);
	}
	else {
	    printWarning("Rule=" + ruleStr + ", target=" + tAttrVal + "; but source=" + sAttrVal, te);
	}
    }
    
    /**
     * Returns the first rule that fits e's class and condition and whose target attr has not yet
     * been checked, or null.
     */
    private static String[] findMatchingRule(Element e, List<String> mappedAttrList, Map<String, SchemaParser.ElementInfo> allClassesMap, Set<String> attrSet) {

	if ((e == null) || (mappedAttrList == null) || (allClassesMap == null)) {
	    return null;
	}

	Iterator<String> iter = mappedAttrList.iterator();
	while (iter.hasNext()) {
	    String s = iter.next();
	    // Rules read "class|target-attr|source-expression". The class may carry a ":condition"
	    // that the element has to meet.
	    String[] ruleParts = s.split("\\|");
	    if (ruleParts[0].isEmpty() || ruleParts[1].isEmpty() || ruleParts[2].isEmpty()) {
		continue;
	    }

	    if (attrSet != null) {
		if (attrSet.contains(ruleParts[1])) { // already did it
		    continue;
		}
	    }

	    String className = ruleParts[0];
	    if (className.contains(":")) {
		// class with a conditional attr expression
		if (!evaluateAttrExpression(e, className.substring(className.indexOf(":")+1))) {
		    continue;
		}
		className = className.substring(0, className.indexOf(":"));
	    }

	    if (!SchemaParser.isASubclassOf(e.getLocalName(), className, allClassesMap)) {
		continue;
	    }

	    return ruleParts;
	}
	return null;
    }

    /**
     * An empty or null expression is always met. A GSID. expression on an element without an
     * identity is never met.
     */
    private static boolean evaluateAttrExpression(Element e, String attrExp) {

	if ((e == null) || (attrExp == null) || attrExp.isEmpty()) {
	    return true;
	}

	Element gsidElem = null;

	if (attrExp.startsWith("GSID.")) {
	    gsidElem = getGSIDElem(e);
	    if (gsidElem == null) {
		return false;
	    }
	}

	String attrName = attrExp;
	String attrReqVal = null;
	boolean isEq = true;

	// "a=v" requires equality, and "a!=v" inequality (the split on '=' leaves "a!"). A bare name
	// only requires a non-empty value.
	if (attrExp.contains("=")) {
	    String[] parts = attrExp.split("=");
	    attrName = parts[0];
	    attrReqVal = parts[1];
	    if (attrName.endsWith("!")) {
		attrName = attrName.substring(0, attrName.length()-1);
		isEq = false;
	    }
	}

	String attrValue = (gsidElem == null) ? e.getAttribute(attrName) : gsidElem.getAttribute(attrName.replaceAll("GSID.", ""));

	if (attrReqVal != null) {
	    return (attrValue.equals(attrReqVal) == isEq);
	}

	return ((attrValue != null) && !attrValue.isEmpty());
    }

    /**
     * sz must not exceed the array length.
     */
    private static String arrayToString(String[] ss, int sz) {
        // formats the first sz entries of the array as a list
	StringBuffer sb = new StringBuffer("[");
	for (int i = 0; i < sz-1; i++) {
	    sb.append(ss[i] + ", ");
	}
	sb.append(ss[sz-1] + "]");
	return sb.toString();
    }

    /**
     * Returns the rule-file variable, or null when it is not defined.
     */
    private static String getRefattrsVariable(String varName) {
	Map<String, String> varsMap = MapperRulesReader.getVarsMap();
	if ((varsMap != null) && (varName != null) && varsMap.containsKey(varName)) {
	    return varsMap.get(varName);
	}
	return null;
    }

    private static void printSummary(Map<String, SchemaParser.ElementInfo> allClassesMap) {
	if (allClassesCount_.size() > 0) {
	    System.out.println(" Class count summary:");
	    List<String> removeClasses = new ArrayList<String>();
	    // Each requested class lists its subclasses' counts and a total. Those entries are then
	    // removed, so "Others" lists only classes not shown in any group.
	    if (summaryClasses_ != null) {
		Iterator<String> iter = summaryClasses_.iterator();
		while (iter.hasNext()) {
		    String className = iter.next();
		    System.out.println("\n" + className + " classes:");
		    int idx = 0;
		    removeClasses.clear();
		    for (Map.Entry<String, Integer> e : allClassesCount_.entrySet()) {
			String s = e.getKey();
			if (SchemaParser.isASubclassOf(s, className, allClassesMap)) {
			    System.out.format("%28s %d\n", s, e.getValue());
			    idx +=  e.getValue();
			    removeClasses.add(s);
			    if (TC_DATASET_CLASS_NAME.equals(className)) {
				printTypeSummary(allDatasetsCount_);
			    }
			    else if (TC_IMANRELATION_CLASS_NAME.equals(className)) {
				printTypeSummary(allImanRelationsCount_);
			    }
			}
		    }

		    Iterator<String> i = removeClasses.iterator();
		    while (i.hasNext()) {
			allClassesCount_.remove(i.next());
		    }
		    System.out.format("%28s %d\n", "Total " + className + " count:", idx);
		}
		System.out.println("\nOthers:");
	    }
	    for (Map.Entry<String, Integer> e : allClassesCount_.entrySet()) {
		String s = e.getKey();
		System.out.format("%28s %d\n", s, e.getValue());
		if (TC_DATASET_CLASS_NAME.equals(s)) {
		    printTypeSummary(allDatasetsCount_);
		}
		else if (TC_IMANRELATION_CLASS_NAME.equals(s)) {
		    printTypeSummary(allImanRelationsCount_);
		}
	    }
	}
    }
    private static void printTypeSummary(Map<String, Integer> subTypeMap) {
	for (Map.Entry<String, Integer> e : subTypeMap.entrySet()) {
	    // The "(" prefix and ")" suffix show the sub-type counts in parentheses.
	    System.out.format("  %28s %d)\n", "(" + e.getKey(), e.getValue());
	}
    }

    /**
     * Affects the level of later warnings and of the final summary.
     */
    public static void setWarningMsgLevel(Level warningLevel) {
	logLevel_ = warningLevel;
    }

    /**
     * The count from the last validation run, without the warning-limit message.
     */
    public static int getWarningCounter() {
	return warningCtr_;
    }

}
