package com.teamcenter.datamapper.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SchemaParser {

    private static final String TYPESUFFIX_ARG = "-typeSuffix=";

    public static final String NAMESPACE_URI = "http://www.w3.org/2001/XMLSchema";

    // XSD nodes

    public static final String XSD_ABSTRACT = "abstract";
    public static final String XSD_COMPLEX_TYPE = "complexType";
    public static final String XSD_COMPLEX_CONTENT = "complexContent";
    public static final String XSD_ELEMENT = "element";
    public static final String XSD_EXTENSION = "extension";
    public static final String XSD_BASE = "base";
    public static final String XSD_ATTRIBUTE = "attribute";

    private static final String XSD_MINOCCURS = "minOccurs";

    public static final String XSD_NAME = "name";
    public static final String XSD_USE = "use";
    public static final String XSD_TYPE = "type";

    private static final String XSD_PARENT_FACTOR = "parentFactor";
    private static final String XSD_REF = "ref";
    public static final String XSD_REQUIRED = "required";
    public static final String XSD_SEQUENCE = "sequence";

    public static final String TC_REFERENCE_TAG = "anyURI";
    public static final String TC_REF_LIST_TAG = "uriReferenceList";

    public static final String FACTOR_ELEM_NAME = "TcFactor";

    public static final String SUBELEMENT_TYPE = "subelement";

    public static final String ATTR_KEY_FIELD_SEPARATOR = ":";
    public static final String ATTR_DELIMS = "|^=:";

    /**
     * This map is keyed by attribute name only and shared by every parseSchema call. It is never
     * cleared here, so the last type written for a name wins across classes and across calls.
     */
    private static Map<String, String> allAttrTypes = new HashMap<String, String>();

    private static final Set<String> NODES_TO_SKIP = new HashSet<String>(Arrays.asList("GSIdentity", FACTOR_ELEM_NAME,
            "Header", "TransferFormula", "OptionSet", "Option", "SessionOptions", "TransferMode", "Reason",
            "TraverseRootRefs"));

    private static final Set<String> FACTOR_NODES_TO_SKIP = new HashSet<String>(Arrays.asList(FACTOR_ELEM_NAME,
            "userData"));

    private static final Set<String> LOGIC_NODES = new HashSet<String>(Arrays.asList("for-each", "if"));

    /**
     * A class found in the schema or control file, with its attributes keyed by name and the names
     * of its direct children.
     */
    public static class ElementInfo {
        /**
         * Name of the element
         */
        public String className_;

        /**
         * Parent to this element
         */
        public String parentName_;

        /**
         * Abstract class
         */
        public boolean isAbstract_;

        /**
         * List of attributes and their types which are part of this element
         */
        Map<String, AttributeInfo> attribNameToInfoMap_ = new HashMap<String, AttributeInfo>();
        /**
         * List of child classes
         */
        List<String> childClasses_ = new ArrayList<String>();

        // ============================= Constructors

        public ElementInfo(String elementName, String parentName) {
            className_ = elementName;
            parentName_ = parentName;
            isAbstract_ = false;
            // Lists to hold this elements attributes.
            attribNameToInfoMap_ = new HashMap<String, AttributeInfo>();
            childClasses_ = new ArrayList<String>();
        }

        // ============================= CLASS METHODS =============================

        /**
         * Returns a Map of all attributes belonging to this Element
         * 
         * @return Map of attribute name to AttributeInfo
         */
        public Map<String, AttributeInfo> getAllAttributes() {
            // Returns the live map, so changes by callers affect this element.
            return attribNameToInfoMap_;
        }

        /**
         * Returns a List of all child classes belonging to this Element
         * 
         * @return List of child class names
         */
        public List<String> getAllChildClasses() {
            return childClasses_;
        }

        /**
         * Returns a AttributeInfo object associated with the attrName string passed in
         * @param attributeName
         * @return AttributeInfo specified by attributeName
         */
        public AttributeInfo getAttributeInfo(String attributeName) {
            return attribNameToInfoMap_.get(attributeName);
        }

        /**
         * Returns CLASS_NAME associated with this Element
         * 
         * @return String representing class name
         */
        public String getClassName() {
            return className_;
        }

        /**
         * Returns the parent Class associated with this Element
         * 
         * @return String representing the parent class name
         */
        public String getParent() {
            return parentName_;
        }

        /**
         * Returns isAbstract status associated with this Element
         * 
         * @return boolean representing whether this element is an abstract class or not
         */
        public boolean isAbstract() {
            return isAbstract_;
        }

        /**
         * Setter method to set the parent Class to this Element
         */
        public void setParent(String newParent) {
            parentName_ = newParent;
        }

        /**
         * Setter method to set isAbstract status for this Element
         */
        public void setIsAbstract(boolean isAbstract) {
            isAbstract_ = isAbstract;
        }

        /**
         * Adds a AttributeInfo for a specific attribute within an Element
         * @param attrName
         * @param attrType
         * @param attrIsReq
         */
        public void addAttributeInfo(String attrName, String attrType, boolean attrIsReq) {
            AttributeInfo newAttr = new AttributeInfo(attrName, attrType, attrIsReq);
            // Replaces any existing entry with the same name.
            attribNameToInfoMap_.put(attrName, newAttr);
        }

        /**
         * Adds a AttributeInfo for a specific attribute within an Element
         * @param attrName
         * @param attrType
         * @param attrIsReq
         * @return AttributeInfo
         */
        public AttributeInfo addAndGetAttributeInfo(String attrName, String attrType, boolean attrIsReq) {
            AttributeInfo newAttr = new AttributeInfo(attrName, attrType, attrIsReq);
            attribNameToInfoMap_.put(attrName, newAttr);
            return newAttr;
        }

        /**
         * Adds a Child CLASS to a list of all child classes within an Element
         * @param childClassName
         */
        public void addChildClass(String childClassName) {
            childClasses_.add(childClassName);
        }

        /**
         * Modify an AttributeInfo for a specific attribute within an Element
         * @param attrStr
         * @param attrType
         * @param attrIsReq
         */
        public void editAttributeInfo(String attrStr, String attrType, boolean attrIsReq) {
            // Replaces the entry rather than updating it, so pattern, pointsTo and condition are
            // reset. mayBeEmpty is true only when the name carried a "*". The type comes from the
            // argument if non-null, else the existing entry, else "Unknown".
            String newType = null;
            String attrName = attrStr;
            boolean mayBeEmpty = false;

            // Every "*" is removed, so "desc*" and "de*sc" both address "desc" and mark it as
            // possibly absent.
            if (attrName.contains("*")) {
                attrName = attrName.replaceAll("\\*", "");
                mayBeEmpty = true;
            }

            AttributeInfo oldAttr = attribNameToInfoMap_.get(attrName);

            if (attrType != null) {
                newType = attrType;
            }
            else {
                newType = (oldAttr == null) ? "Unknown" : oldAttr.getType();
            }

            AttributeInfo newAttr = new AttributeInfo(attrName, newType, attrIsReq);
            newAttr.setMayBeEmpty(mayBeEmpty);
            attribNameToInfoMap_.put(attrName, newAttr);
        }

        /**
         * Method to print all attributes in an Element to the screen in readable form
         * @param requiredAttrsOnly only consider required attributes
         */
        public void printAllAttrs(boolean requiredAttrsOnly) {
            Collection<AttributeInfo> values = attribNameToInfoMap_.values();
            for (AttributeInfo currInfo : values) {
                currInfo.printAttributeInfo(requiredAttrsOnly);
            }
        }

        /**
         * Method to print an Element to the screen in readable form
         * @param requiredAttrsOnly only consider required attributes
         */
        public void printElementInfo(boolean requiredAttrsOnly) {
            printAllAttrs(requiredAttrsOnly);
        }

    }

    /**
     * Type, required flag and the rule-file constraints for one attribute. The constraints are set
     * only by parseSchema.
     */
    public static class AttributeInfo {
        /**
         * Name of the attribute
         */
        public String attrName_;

        /**
         * Type of attribute in the Schema
         */
        public String type_;

        /**
         * Flag to indicate if attribute must have db value
         */
        public boolean isRequired_;

        /**
         * Flag to indicate if attribute can have missing value. NOTE: this refers to an attribute not included at all, not to an attribute having
         * no database value;
         */
        public boolean mayBeEmpty_ = false;

        /**
         * Regular expression which the attribute value must fit.
         */
        public String attrPattern_;

        /**
         * If not null, indicates the CLASS type for which this attribute must be a valid index
         */
        public String attrPointsTo_;

        /**
         * If not null, indicates the sub-CLASS type for which this attribute must be a valid index, based on a particular condition
         */
        public String attrPointsToCond_;

        // ==========================
        // Constructors
        // ==========================

        public AttributeInfo(String attrName, String type, boolean isRequired) {
            this.attrName_ = attrName;
            this.type_ = type;
            this.isRequired_ = isRequired;
            this.mayBeEmpty_ = false;
            this.attrPattern_ = null;
            this.attrPointsTo_ = null;
            this.attrPointsToCond_ = null;
        }

        // ============================= Class Methods =============================

        public void printAttributeInfo(boolean requiredAttrsOnly) {
            String s = showAttributeInfo(requiredAttrsOnly);
            if (s == null) {
                s = "";
            }
            System.out.println(s);
        }

        public String showAttributeInfo(boolean requiredAttrsOnly) {
            String attrInfo = ">> Attribute [" + attrName_ + "] is ";
            if (isRequired_) {
                // The match is by substring, so a prefixed type such as "xs:anyURI" also counts as
                // a reference.
                if (type_.contains(TC_REFERENCE_TAG) || type_.contains(TC_REF_LIST_TAG)) {
                    attrInfo += "a required Reference attr";
                }
                else {
                    attrInfo += "a required attr";
                }
            }
            else if (!requiredAttrsOnly) {
                if (type_.contains(TC_REFERENCE_TAG) || type_.contains(TC_REF_LIST_TAG)) {
                    attrInfo += "an optional Reference attr";
                }
                else {
                    attrInfo += "an optional attr";
                }
            }
            else {
                // An optional attribute returns null when only required ones are wanted, and
                // printAttributeInfo then prints a blank line.
                attrInfo = null;
            }

            return attrInfo;
        }

        /**
         * Return type of attribute
         * @return String
         */
        public String getType() {
            return type_;
        }

        /**
         * Return isRequired status of attribute
         * @return boolean
         */
        public boolean getRequired() {
            return isRequired_;
        }

        /**
         * Return MAYBE EMPTY status of attribute
         * @return boolean
         */
        public boolean mayBeEmpty() {
            return mayBeEmpty_;
        }

        /**
         * Setter method to set the MAYBE EMPTY status of attribute
         * @param mayBeEmpty
         */
        public void setMayBeEmpty(boolean mayBeEmpty) {
            this.mayBeEmpty_ = mayBeEmpty;
        }

        /**
         * Return pattern string that attribute must match
         * @return String
         */
        public String getAttrPattern() {
            return attrPattern_;
        }

        public void setAttrPattern(String aPattern) {
            this.attrPattern_ = aPattern;
        }

        /**
         * Return class/element that attribute must point to
         * @return String
         */
        public String getAttrPointsTo() {
            return attrPointsTo_;
        }

        public void setAttrPointsTo(String aClass) {
            this.attrPointsTo_ = aClass;
        }

        /**
         * Return class/element condition that attribute must point to based upon condition
         * @return String
         */
        public String getAttrPointsToCond() {
            return attrPointsToCond_;
        }

        public void setAttrPointsToCond(String aCond) {
            this.attrPointsToCond_ = aCond;
        }

    }

    public static void main(String[] args) throws Exception {

        String schemaFileName = null;
        String typeSuffix = null;

        if (args.length == 0) {
            System.err.println("usage: SchemaParser Schema-file [-typeSuffix=sfx]");
            System.exit(-1);
        }

        // The last argument without the option prefix is taken as the schema file. The suffix is
        // whatever follows the first "=".
        for (String arg : args) {
            if (arg.startsWith(TYPESUFFIX_ARG)) {
                typeSuffix = arg.substring(arg.indexOf('=') + 1);
            }
            else {
                schemaFileName = arg;
            }
        }

        Document schemaDoc = null;

        try {
            schemaDoc = XMLUtil.readXmlFile(schemaFileName);
        }
        catch (Exception ex) {
            System.err.println("ERROR: failed to read schema file");
            System.exit(-1);
        }

        if (schemaDoc == null || schemaDoc.getDocumentElement() == null) {
            System.err.println("ERROR: empty schema file - no elements");
            System.exit(-1);
        }

        // The parsed map is discarded; this entry point only checks that the schema parses.
        parseSchema(schemaDoc, typeSuffix);

    }

    /**
     * Parses the given schema file
     * 
     * @param schemaDoc Schema XML document to parse
     * @param typeSuffix
     * @returns HashMap containing parsed EAs with attribute and class information
     */
    public static Map<String, ElementInfo> parseSchema(Document schemaDoc, String typeSuffix) {
        Map<String, ElementInfo> elementNameToInfoMap = new HashMap<String, ElementInfo>();
        if (schemaDoc == null) {
            return elementNameToInfoMap;
        }

        int sfxLen = (typeSuffix == null) ? 0 : typeSuffix.length();

        Element schemaDocElem = schemaDoc.getDocumentElement();

        List<Element> allElems = XMLUtil.getElementsByTagName(schemaDocElem, null);

        for (Element element : allElems) {
            String elemClass = element.getLocalName();
            String elemName = element.getAttribute(XSD_NAME);

            if (NODES_TO_SKIP.contains(elemName)) {
                continue;
            }

            // The skip check uses the name before the suffix is stripped, so with suffix "T" the
            // type "GSIdentityT" is skipped as well as "GSIdentity".
            if (typeSuffix != null && elemName.equals("GSIdentity" + typeSuffix)) {
                continue;
            }

            // Only named complexType definitions become classes. A named element with an
            // "abstract" attribute only updates a class already parsed, so it takes effect only
            // when its complexType appears earlier in document order.
            if (!elemClass.equals(XSD_COMPLEX_TYPE) || !element.hasAttribute(XSD_NAME)) {
                /*
                 * Named elements carrying an "abstract" attribute set the abstract flag of an already parsed class
                 */
                if (!elemClass.equals(XSD_ELEMENT) || !element.hasAttribute(XSD_NAME) || !element.hasAttribute(XSD_ABSTRACT)) {
                    continue;
                }

                boolean isAbstract = element.getAttribute(XSD_ABSTRACT).equalsIgnoreCase("true");

                ElementInfo elemInfo = elementNameToInfoMap.get(element.getAttribute(XSD_NAME));
                if (elemInfo != null) {
                    elemInfo.setIsAbstract(isAbstract);
                }
                continue;
            }

            ElementInfo elemInfo = null;

            // Strip the "suffix" for the name of the element and parent; if needed
            if (typeSuffix != null && elemName.endsWith(typeSuffix) && elemName.length() > sfxLen) {
                elemName = elemName.substring(0, elemName.length() - sfxLen);
            }

            NodeList nodes = getNamedChildElements(XSD_COMPLEX_CONTENT, element);
            if (nodes != null && nodes.getLength() > 0) { // -- complex type has complex content
                Element contentElem = (Element) nodes.item(0);
                // There is a single complex content element
                NodeList extensions = getNamedChildElements(XSD_EXTENSION, contentElem);
                // A complexContent without an extension does not produce a class.
                if (extensions == null || extensions.getLength() <= 0) {
                    continue;
                }
                Element extensionElem = (Element) extensions.item(0);
                String base = extensionElem.getAttribute(XSD_BASE);

                // "xs:Item" gives "Item". A base without a colon is used whole, since indexOf
                // returns -1.
                String parentClass = base.substring(base.indexOf(':') + 1);

                // Strip the "suffix" for the name of the element and parent; if needed
                if (typeSuffix != null && parentClass.endsWith(typeSuffix) && parentClass.length() > sfxLen) {
                    parentClass = parentClass.substring(0, parentClass.length() - sfxLen);
                }

                // Create a data structure to hold the attributes and element class

                elemInfo = new ElementInfo(elemName, parentClass);

                /*
                 * It is possible for an extension statement to have attribute tags (hence the need for a list)
                 */

                NodeList attrs = getNamedChildElements(XSD_ATTRIBUTE, extensionElem);
                if (attrs != null && attrs.getLength() > 0) {
                    int len = attrs.getLength();
                    for (int idx = 0; idx < len; ++idx) {
                        Element attr = (Element) attrs.item(idx);
                        String attrName = attr.getAttribute(XSD_NAME);
                        String attrUse = attr.getAttribute(XSD_USE);
                        String attrType = attr.getAttribute(XSD_TYPE);

                        elemInfo.addAttributeInfo(attrName, attrType, attrUse.equals(XSD_REQUIRED));
                        allAttrTypes.put(attrName, attrType);
                    }
                }

                /*
                 * Sub-elements referenced in the sequence are collected as attributes of type "subelement"
                 */
                NodeList seqElems = getNamedChildElements(XSD_SEQUENCE, extensionElem);
                if (seqElems != null && seqElems.getLength() > 0) {
                    Element seqElem = (Element) seqElems.item(0);
                    NodeList subElems = getNamedChildElements(XSD_ELEMENT, seqElem);
                    int len = (subElems == null) ? 0 : subElems.getLength();
                    for (int idx = 0; idx < len; ++idx) {
                        Element subElem = (Element) subElems.item(idx);
                        String subElemName = subElem.getAttribute(XSD_REF);
                        if (subElemName == null || subElemName.equals("")) {
                            continue; // -- attr doesn't have a name, issue here!
                        }
                        else if (subElemName.contains(":")) { // -- strip the namespace and keep the name
                            subElemName = subElemName.substring(subElemName.indexOf(':') + 1);
                        }

                        String subElemMin = subElem.getAttribute(XSD_MINOCCURS);
                        String subElemType = SUBELEMENT_TYPE;

                        // A sub-element counts as required unless minOccurs is exactly "0". An
                        // absent minOccurs reads as "" and therefore as required.
                        elemInfo.addAttributeInfo(subElemName, subElemType, !subElemMin.equals("0"));
                        allAttrTypes.put(subElemName, subElemType);
                    }
                }
            }
            else { // -- complex type has sequence
                NodeList seqs = getNamedChildElements(XSD_SEQUENCE, element);
                if (seqs != null && seqs.getLength() > 0) { // -- complex type has sequence element
                    Element seq = (Element) seqs.item(0);
                    NodeList subElems = getNamedChildElements(XSD_ELEMENT, seq);
                    if (subElems == null || subElems.getLength() == 0) {
                        continue;
                    }
                    Element subElem = (Element) subElems.item(0);
                    String subElemName = subElem.getAttribute(XSD_REF);
                    if (subElemName == null || subElemName.equals("")) {
                        continue; // -- attr doesn't have a name, issue here!
                    }
                    else if (subElemName.contains(":")) { // -- strip the namespace and keep the name
                        subElemName = subElemName.substring(subElemName.indexOf(':') + 1);
                    }

                    // In a sequence-only type, only the first sub-element is checked. The type is
                    // kept as a class only if that reference, with the namespace stripped, is
                    // GSIdentity.
                    if (!subElemName.equals("GSIdentity")) { // -- only types whose first sub-element is GSIdentity are classes
                        continue;
                    }
                }
                else {

                    // ensure the existence of this complex type as a class (has the "elemId" property)
                    NodeList attrs = getNamedChildElements(XSD_ATTRIBUTE, element);
                    if (attrs == null || attrs.getLength() == 0) {
                        continue;
                    }
                    // Without a sequence, the type is a class only if its first attribute is named
                    // "elemId".
                    Element firstAttr = (Element) attrs.item(0);
                    String attrName = firstAttr.getAttribute(XSD_NAME);
                    if (attrName == null || !attrName.equals("elemId")) {
                        continue;
                    }
                }

                // Classes found through this branch have no parent, so they are roots of the
                // hierarchy until reparented.
                elemInfo = new ElementInfo(elemName, null);

                NodeList attrs = getNamedChildElements(XSD_ATTRIBUTE, element);
                if (attrs != null && attrs.getLength() > 0) {
                    int len = attrs.getLength();
                    for (int idx = 0; idx < len; ++idx) {
                        Element attr = (Element) attrs.item(idx);
                        String attrName = attr.getAttribute(XSD_NAME);
                        String attrUse = attr.getAttribute(XSD_USE);
                        String attrType = attr.getAttribute(XSD_TYPE);
                        elemInfo.addAttributeInfo(attrName, attrType, attrUse.equals(XSD_REQUIRED));
                        allAttrTypes.put(attrName, attrType);
                    }
                }

            }
            if (elemInfo != null) {
                elementNameToInfoMap.put(elemName, elemInfo);
            }
        }

        // Check to see if there are any classes that should be labelled as abstract based on the xml rules file for mappings.
        List<String> abstractClassList = MapperRulesReader.getAbstractClassList();
        // Only classes already present are marked abstract; unknown names are ignored.
        if (abstractClassList != null && abstractClassList.size() > 0) {
            for (String absClass : abstractClassList) {
                ElementInfo classInfo = elementNameToInfoMap.get(absClass);
                if (classInfo == null)
                    continue;
                classInfo.setIsAbstract(true);
            }
        }

        // Each insert class entry has the form "insertClass:parentClass". An insert class that does not exist yet is added
        // as an abstract class under its parent, provided the parent already exists.
        List<String> insertClassList = MapperRulesReader.getInsertClassList();
        if (insertClassList != null && insertClassList.size() > 0) {
            Iterator<String> iter = insertClassList.iterator();
            while (iter.hasNext()) {
                String nextClassPair = iter.next();
                if (!nextClassPair.contains(":"))
                    continue;
                // "A:B" inserts A under B. In "A:B:C" the parent becomes "B:C", since only the
                // first colon splits.
                String insertClass = nextClassPair.substring(0, nextClassPair.indexOf(":"));
                String parentClass = nextClassPair.substring(nextClassPair.indexOf(":") + 1);
                if (parentClass == null || insertClass == null || parentClass.length() == 0 || insertClass.length() == 0 ||
                        parentClass.equals(insertClass)) {
                    continue;
                }

                // An insert happens only when the parent exists and the class does not. Existing
                // children of the parent are not moved beneath the new class. Inserts run before
                // reparenting so that a reparent rule can target an inserted class.
                if (elementNameToInfoMap.get(parentClass) != null && elementNameToInfoMap.get(insertClass) == null) {
                    ElementInfo elemInfo = new ElementInfo(insertClass, parentClass);
                    elemInfo.setIsAbstract(true);
                    elementNameToInfoMap.put(insertClass, elemInfo);
                }
            }
        }

        // If any attributes were specified for ignore (as a single attr --> class, or series of attrs --> class)
        // update the information in the AttributeInfo - MANDATORY is set to FALSE
        Map<String, List<String>> ignoreAttrsByClassMap = MapperRulesReader.getIgnoreAttrsByClassMap();
        // If any attributes were specified as always required (as a single attr --> class, or series of attrs --> class)
        // update the information in the AttributeInfo - MANDATORY set to TRUE
        Map<String, List<String>> requireAttrsByClassMap = MapperRulesReader.getRequireAttrsByClassMap();
        // cycle through all provided attrName/pattern name/value pairs and add/update info to ElementInfo values
        // based on regular expressions available in the AttributeInfo
        Map<String, List<String>> attrPatternsByClassMap = MapperRulesReader.getAttrPatternsByClassMap();

        Map<String, List<String>> refAttrsByClassMap = MapperRulesReader.getRefAttrsByClassMap();

        if (ignoreAttrsByClassMap != null) { // there are ignoreAttrs defined
            for (Map.Entry<String, List<String>> ignoreAttrsByClass : ignoreAttrsByClassMap.entrySet()) {
                String elemName = ignoreAttrsByClass.getKey();
                ElementInfo elemInfo = elementNameToInfoMap.get(elemName);
                if (elemInfo == null) {
                    continue;
                }

                List<String> ignoreAttrs = ignoreAttrsByClass.getValue();
                Iterator<String> iter = ignoreAttrs.iterator();
                while (iter.hasNext()) {
                    String nextAttrName = iter.next();
                    // An attribute the class declares keeps its own type; any other is looked up
                    // by raw name in the shared map. On a miss, editAttributeInfo keeps the
                    // class's current type, or "Unknown".
                    String oldType = elemInfo.getAttributeInfo(nextAttrName) != null ? null
                            : allAttrTypes.get(nextAttrName);
                    elemInfo.editAttributeInfo(nextAttrName, oldType, false);

                }
            }

        }
        if (requireAttrsByClassMap != null) { // there are requireAttrs defined
            for (Map.Entry<String, List<String>> requireAttrsByClass : requireAttrsByClassMap.entrySet()) {
                String elemName = requireAttrsByClass.getKey();
                ElementInfo elemInfo = elementNameToInfoMap.get(elemName);
                if (elemInfo == null) {
                    continue;
                }

                List<String> requireAttrs = requireAttrsByClass.getValue();
                Iterator<String> iter = requireAttrs.iterator();
                while (iter.hasNext()) {
                    String nextAttrName = iter.next();
                    // Use the ATTR_DELIMS to break up string as needed
                    String oldType = null;

                    // The delimiters are returned as tokens, so the first token is always the bare
                    // attribute part before any "|", "^", "=" or ":". The rest of the entry is
                    // only tested for existence.
                    StringTokenizer st = new StringTokenizer(nextAttrName, ATTR_DELIMS, true);
                    String tmp = st.nextToken();
                    // A first token like "status[String]" gives the attribute the type String on
                    // this class, marks it required and records the type globally. Only the name
                    // "status" is returned, so oldType below already sees the new type.
                    tmp = checkResetType(tmp, true, elemInfo); // retrieve attrName (always the first token)

                    oldType = getAttrType(allAttrTypes, tmp);

                    // A qualified entry such as "status=Released" demotes the plain attribute to
                    // optional here, and the full qualified string is then added below as a
                    // separate required entry. An entry with no qualifier is simply made required.
                    if (st.hasMoreTokens()) { // -- qualified entry: the plain attribute itself is reset to optional
                        elemInfo.editAttributeInfo(tmp, oldType, false);
                    }

                    // Type brackets are removed from the whole entry before it is stored as a key.
                    // For example, "status[String]=Released" becomes the required attribute
                    // "status=Released", and "status[String]" becomes "status".
                    tmp = stripType(nextAttrName);
                    elemInfo.editAttributeInfo(tmp, oldType, true);

                }
            }
        }

        // Patterns and references are applied after the ignore and require passes.
        // editAttributeInfo replaces the whole AttributeInfo, so running those passes afterwards
        // would drop any pattern or pointsTo already set.
        if (attrPatternsByClassMap != null) { // there are attributes' values to reset
            for (Map.Entry<String, List<String>> classEntry : attrPatternsByClassMap.entrySet()) {
                String className = classEntry.getKey();
                ElementInfo classInfo = elementNameToInfoMap.get(className);
                if (classInfo == null) {
                    continue;
                }

                List<String> attrPairs = classEntry.getValue();
                // The list is flat and alternates name, value, name, value, so a list with one
                // entry is ignored. An empty name or value stops processing of the rest of this
                // class's pairs.
                if (attrPairs != null && attrPairs.size() > 1) {
                    Iterator<String> iter = attrPairs.iterator();
                    while (iter.hasNext()) {
                        String attrName = iter.next();
                        String attrVal = iter.next();
                        if (attrName == null || attrName.equals("") || attrVal == null || attrVal.equals("")) {
                            break; // stop processing this class
                        }

                        AttributeInfo attrInfo = classInfo.getAttributeInfo(attrName);
                        // The new entry is created on this class, copying type and required flag
                        // from the nearest ancestor that defines it, or "Unknown" and optional if
                        // none does. Because it lives on this class, it shadows the ancestor's
                        // entry in getAllAttrs.
                        if (attrInfo == null) { // need to add a new attr - but where do we get the data? ==> start at self, then parents
                            AttributeInfo parentAttrInfo = getAttrDefinition(attrName, className, elementNameToInfoMap);
                            if (parentAttrInfo == null) { // the attribute doesn't exist in any parent
                                attrInfo = classInfo.addAndGetAttributeInfo(attrName, "Unknown", false);
                            }
                            else {
                                attrInfo = classInfo.addAndGetAttributeInfo(attrName, parentAttrInfo.getType(), parentAttrInfo.getRequired());
                            }
                        }

                        attrInfo.setAttrPattern(attrVal);
                    }
                }
            }
        }

        if (refAttrsByClassMap != null) { // there are attributes' values to reset
            for (Map.Entry<String, List<String>> classEntry : refAttrsByClassMap.entrySet()) {
                String className = classEntry.getKey();

                String attrCond = null;
                // A key "Class:cond" applies the references to Class and stores cond on each
                // attribute. "A:B:C" uses A and B. If either side is empty, the whole key is
                // looked up unchanged as a class name.
                if (className.contains(":")) {
                    String[] nameParts = className.split(":");
                    if (nameParts.length > 1 && !nameParts[0].isEmpty() && !nameParts[1].isEmpty()) {
                        className = nameParts[0];
                        attrCond = nameParts[1];
                    }
                }
                ElementInfo classInfo = elementNameToInfoMap.get(className);
                if (classInfo == null) {
                    continue;
                }
                List<String> attrPairs = classEntry.getValue();
                if (attrPairs != null && attrPairs.size() > 1) {
                    Iterator<String> iter = attrPairs.iterator();
                    while (iter.hasNext()) {
                        String attrName = iter.next();
                        String attrVal = iter.next();
                        if (attrName == null || attrName.equals("") || attrVal == null || attrVal.equals("")) {
                            break; // stop processing this class
                        }

                        AttributeInfo attrInfo = classInfo.getAttributeInfo(attrName);
                        if (attrInfo == null) { // need to add a new attr - but where do we get the data? ==> start at self, then parents
                            AttributeInfo parentAttrInfo = getAttrDefinition(attrName, className, elementNameToInfoMap);
                            if (parentAttrInfo == null) { // the attribute doesn't exist in any parent
                                attrInfo = classInfo.addAndGetAttributeInfo(attrName, "Unknown", false);
                            }
                            else {
                                attrInfo = classInfo.addAndGetAttributeInfo(attrName, parentAttrInfo.getType(), parentAttrInfo.getRequired());
                            }
                        }

                        attrInfo.setAttrPointsTo(attrVal);
                        if (attrCond != null) {
                            attrInfo.setAttrPointsToCond(attrCond);
                        }
                    }
                }
            }
        }

        // Reset a class's parent to another class based on the mapping rules: A-->C becomes A-->B
        Map<String, String> reParentMap = MapperRulesReader.getReParentMap();
        // Reparenting happens only when both classes exist and differ. It runs before children are
        // registered, so child lists reflect the new parents.
        if (reParentMap != null && reParentMap.size() > 0) {
            for (Map.Entry<String, String> classAndNewParent : reParentMap.entrySet()) {
                String classToChange = classAndNewParent.getKey();
                String newParent = classAndNewParent.getValue();
                if (classToChange == null || newParent == null || classToChange.isEmpty() || newParent.isEmpty() ||
                        classToChange.equals(newParent)) {
                    continue;
                }

                ElementInfo elemInfo = elementNameToInfoMap.get(classToChange);
                ElementInfo parentClassInfo = elementNameToInfoMap.get(newParent);
                if (elemInfo != null && parentClassInfo != null) { // both classes must exist
                    elemInfo.setParent(newParent);
                }
            }
        }

        // Register every class as a child of its parent
        for (Map.Entry<String, ElementInfo> entry : elementNameToInfoMap.entrySet()) {
            ElementInfo nextElem = entry.getValue();
            // A root class has a null parent, and a HashMap lookup of null finds nothing, so roots
            // are skipped. Child lists are filled only here, and their order follows HashMap
            // iteration.
            ElementInfo classInfo = elementNameToInfoMap.get(nextElem.getParent());
            if (classInfo == null) {
                continue;
            }
            classInfo.addChildClass(entry.getKey()); // adds the next child of parent
        }

        return elementNameToInfoMap;
    }

    /**
     * Parses the given XSLT file (representing an ER Schema)
     * 
     * @param xsltDoc XSLT XML document to parse
     * @param parentFactorMap map for factor name -> parent factor relationship (returned)
     * @returns HashMap containing factor -> parsed EAs with attribute and class information
     */
    public static Map<String, ElementInfo> parseControlFile(Document xsltDoc, Map<String, String> parentFactorMap) {
        Map<String, ElementInfo> elementNameToFactorMap = new HashMap<String, ElementInfo>();

        ElementInfo elemInfo = null;
        Element parentElem = null;
        Element prevElem = null;
        String elemName = null;
        String parentName = "";

        int elemIdx = 1;
        int attrIdx = 1;
        int factorIdx = 0;

        String factorName = null;

        boolean debug = false;

        // Start following the (long) process to extract data elements from the supplied document.
        parentFactorMap.clear();

        // All descendants are visited in document order. The walk stops at the first "Files"
        // element, after saving the element being built.
        NodeList allSubElements = xsltDoc.getDocumentElement().getElementsByTagName("*");
        int nlx = 0;
        int length = allSubElements.getLength();
        for (; nlx < length; ++nlx) {
            Element element = (Element) allSubElements.item(nlx);
            String elemClass = element.getLocalName();
            String tmp = null;
            String elemUniqueName = null;

            if (elemClass.equals("Files")) { // -- end of TransferDef section
                if (elemInfo != null) {
                    elementNameToFactorMap.put(elemInfo.getClassName(), elemInfo);
                }
                break;
            }

            if (elemClass.equals(FACTOR_ELEM_NAME)) {

                tmp = element.getAttribute(XSD_NAME);
                if (tmp == null || tmp.equals("")) {
                    continue; // -- no factor name, ignore
                }

                // Each named TcFactor closes the element being built and resets the element and
                // attribute counters. factorIdx numbers the factors from 1.
                if (elemInfo != null) {
                    if (debug) {
                        System.out.println(" Saving element " + elemInfo.getClassName());
                        elemInfo.printElementInfo(false);
                    }
                    elementNameToFactorMap.put(elemInfo.getClassName(), elemInfo);
                }

                factorName = tmp;
                ++factorIdx;

                attrIdx = 1;
                elemIdx = 1;
                prevElem = null;
                elemInfo = null;
                elemName = null;

                // Every factor is recorded in parentFactorMap, with "" when it has no parentFactor
                // attribute. The map is cleared at the start, so it holds only this document's
                // factors.
                tmp = element.getAttribute(XSD_PARENT_FACTOR);
                if (tmp == null) {
                    tmp = "";
                }

                parentFactorMap.put(factorName, tmp);
                continue;
            }

            // we only want to see / process attribute elements
            if (!elemClass.contains(XSD_ATTRIBUTE) || !element.hasAttribute(XSD_NAME)) {
                // The local name only has to contain "attribute", so an XSLT "attribute" element
                // qualifies. Unnamed or empty-named ones are skipped.
                continue;
            }

            elemName = element.getAttribute(XSD_NAME);
            if (elemName.equals("")) {
                continue;
            }

            // Builds a name like "name:3". The counter advances for every named candidate, even
            // those skipped later, so numbers within an element can have gaps.
            elemUniqueName = elemName + ATTR_KEY_FIELD_SEPARATOR + Integer.toString(attrIdx++);

            if (debug) {
                System.out.println(" found attr " + elemUniqueName);
            }

            parentElem = (Element) element.getParentNode();
            parentName = "";

            if (parentElem != null) {
                parentName = parentElem.getLocalName();
                // Enclosing "for-each" and "if" nodes are transparent. The nearest other ancestor
                // decides how the attribute is treated.
                while (LOGIC_NODES.contains(parentName)) {
                    // -- keep going up the tree until we find an element that we can interpret
                    parentElem = (Element) parentElem.getParentNode();
                    if (parentElem == null) {
                        parentName = "";
                        break;
                    }
                    parentName = parentElem.getLocalName();
                }
                if (FACTOR_NODES_TO_SKIP.contains(parentName) || elemName.contains("schemaLocation")) {
                    continue; // -- ignore this type of entry
                }

            }
            else {
                continue; // -- nothing yet to process
            }

            if (debug) {
                System.out.println(" found element w/ unique name = " + elemUniqueName);
                System.out.println(" immediate parent is = " + parentName);
            }

            if (factorName == null) {
                System.out.println("Unknown error - no Factor name!");
                continue;
            }

            // An attribute inside a GSIdentity marks the element that holds it; a "GSID." attribute is added to that element.
            // Element names are unique within a factor but not within the entire transfer file.

            if (parentName.equals("GSIdentity")) {
                // An attribute inside GSIdentity belongs to the element that encloses the
                // GSIdentity, so the walk moves one level further up past logic nodes.
                parentElem = (Element) parentElem.getParentNode();
                if (parentElem != null) {
                    parentName = parentElem.getLocalName();
                    while (LOGIC_NODES.contains(parentName)) { // -- keep going up the tree until we find an element that we can interpret
                        parentElem = (Element) parentElem.getParentNode();
                        if (parentElem == null) {
                            parentName = "";
                            break;
                        }
                        parentName = parentElem.getLocalName();
                    }
                }
                else {
                    continue;
                }

                if (parentName.equals(FACTOR_ELEM_NAME)) {
                    System.out.println("WARNING: Factor <" + factorName + "> has a GSIdentity element that is NOT a sub-element");
                    continue;
                }

                // only need to "save" the element if this is a change in the "for-each" grouping
                ElementInfo newElem = saveElement(elemInfo, parentElem, prevElem, parentName, elemIdx, factorIdx, factorName,
                        elementNameToFactorMap, debug);

                // A new element starts only when the enclosing node differs by identity from the
                // previous one. Attributes under the same node accumulate in the same element.
                if (newElem != null) {
                    // a new element was returned, meaning we found a new element
                    elemInfo = newElem;
                    ++elemIdx; // increment to next index
                    prevElem = parentElem; // this is how we know we don't need to do anything from now on
                    // elemUniqueName was built before this reset, so this attribute keeps the
                    // number from the previous count. The next attribute of the new element starts
                    // at 1.
                    attrIdx = 1;
                }

                // find an "xsl:sequence" element below the attribute element

                boolean isHardCoded = false;

                // An apostrophe anywhere in the sequence's "select" is taken as a quoted constant,
                // and the GSID attribute is then flagged required.
                NodeList nodes = getNamedChildElementsNoNS("xsl:sequence", element);
                if (nodes != null && nodes.getLength() > 0) {
                    // A quoted literal in the "select" of the sequence means the value is a constant (hard-coded)

                    Element attrSequenceElem = (Element) nodes.item(0); // -- there should be a single sequence elem

                    // Get the value of the "select" attribute of the sequence element
                    String selectVal = attrSequenceElem.getAttribute("select");

                    if (selectVal != null && selectVal.contains("'")) {
                        isHardCoded = true;
                    }
                }

                elemInfo.addAttributeInfo("GSID." + elemUniqueName, "String", isHardCoded); // add the GSID to the ELEMENT!
                if (debug) {
                    System.out.println(" Added attribute GSID." + elemUniqueName);
                    elemInfo.printElementInfo(false);
                }
                continue;
            }

            // -- here we capture pointing-to elements
            if (parentName.equals("Reference")) {
                // Only the "attrName" child of a Reference is used. Its select value, with
                // apostrophes removed (for example "'Item'" becomes "Item"), is the referenced
                // name.
                if (!elemName.equals("attrName")) { // -- we only need the actual element name, not the attr, pointed to
                    continue;
                }
                parentElem = (Element) parentElem.getParentNode();
                if (parentElem != null) {
                    parentName = parentElem.getLocalName();
                    while (LOGIC_NODES.contains(parentName)) { // -- keep going up the tree until we find an element that we can interpret
                        parentElem = (Element) parentElem.getParentNode();
                        if (parentElem == null) {
                            parentName = "";
                            break;
                        }
                        parentName = parentElem.getLocalName();
                    }
                }
                else {
                    continue;
                }

                if (debug) {
                    System.out.println(" Reference parent is = " + parentName);
                }

                NodeList nodes = getNamedChildElementsNoNS("xsl:sequence", element);
                if (nodes != null && nodes.getLength() > 0) {
                    // The "select" of the sequence element names the referenced attribute

                    Element attrSequenceElem = (Element) nodes.item(0); // -- there should be a single sequence elem

                    // Get the value of the "select" attribute of the sequence element
                    elemName = attrSequenceElem.getAttribute("select");

                    if (elemName == null) { // -- no attr name to store, skip
                        continue;
                    }

                    if (debug) {
                        System.out.println(" Reference element is = " + elemName);
                    }

                    // Remove all apostrophes
                    elemName = elemName.replaceAll("'", "");

                    if (elemName.equals("")) {
                        continue;
                    }

                    if (elemInfo == null) { // -- if nothing previously entered, don't record this reference info
                        System.out.println("Warning - Factor <" + factorName + "> : Reference sub-element without any GSID!");
                        continue;
                    }

                    // This takes a second number from the counter, since one was already used when
                    // the attrName attribute was found.
                    elemUniqueName = elemName + ATTR_KEY_FIELD_SEPARATOR + Integer.toString(attrIdx++);
                    elemInfo.addAttributeInfo(elemUniqueName, TC_REFERENCE_TAG, false);

                    if (debug) {
                        System.out.println(" Added Reference attribute " + elemUniqueName);
                        elemInfo.printElementInfo(false);
                    }

                }
                continue;
            }

            if (parentName.equals("")) { // -- we cannot pull out a meaningful parent name from this attribute
                continue;
            }

            // If the attribute's parent is in any other element, we can safely assume it's a regular attribute, add it to current element (or new one if
            // needed)

            ElementInfo newElem = saveElement(elemInfo, parentElem, prevElem, parentName, elemIdx, factorIdx, factorName,
                    elementNameToFactorMap, debug);

            // Any other recognised parent is a plain String attribute of the current element, or
            // of a new one if the enclosing node changed.
            if (newElem != null) {
                // a new element was returned, meaning we found a new element
                elemInfo = newElem;
                ++elemIdx; // increment to next index
                prevElem = parentElem; // this is how we know we don't need to do anything from now on
                attrIdx = 1;
            }

            elemInfo.addAttributeInfo(elemUniqueName, "String", false);
            if (debug) {
                System.out.println(" Added attribute " + elemUniqueName);
                elemInfo.printElementInfo(false);
            }

        }

        // Terminate the last element entry in the map and we're done extracting info
        if (elemInfo != null) {
            elementNameToFactorMap.put(elemInfo.getClassName(), elemInfo);
        }

        return elementNameToFactorMap;
    }

    /**
     * Get all attributes associated with a given class. Search down the list of parents
     * 
     * @param className - name of the class to find
     * @param classMap - the class map
     */

    public static Map<String, AttributeInfo> getAllAttrs(String className, Map<String, ElementInfo> classMap) {
        // First get all top-down defined attrs. Then fill in with parent attrs. Don't overwrite

        SortedMap<String, AttributeInfo> classAttrs = new TreeMap<String, AttributeInfo>();

        // Sorted by attribute name. The class's own entries are added first and ancestors only
        // fill gaps, so the nearest definition wins. The values are the same AttributeInfo objects
        // held by the classes.
        if (classMap == null || classMap.size() < 1) {
            return classAttrs;
        }

        ElementInfo classInfo = classMap.get(className);
        if (classInfo == null) {
            return classAttrs;
        }

        // Add every attribute info defined in the element
        Map<String, AttributeInfo> tmpAttrs = classInfo.getAllAttributes();
        for (Map.Entry<String, AttributeInfo> entry : tmpAttrs.entrySet()) {
            classAttrs.put(entry.getKey(), entry.getValue());
        }

        ElementInfo parentInfo = classMap.get(classInfo.getParent());
        while (parentInfo != null) {
            tmpAttrs = parentInfo.getAllAttributes();
            for (Map.Entry<String, AttributeInfo> entry : tmpAttrs.entrySet()) {
                String entryKey = entry.getKey();
                if (!classAttrs.containsKey(entryKey)) {
                    classAttrs.put(entryKey, entry.getValue());
                }
            }

            parentInfo = classMap.get(parentInfo.getParent());
        }

        return classAttrs;

    }

    /**
     * Search the class and all its parent classes for an attribute definition
     * 
     * @param attrName - name of the attribute to find
     * @param className - name of the class to find
     * @param classMap - the class map
     */

    private static AttributeInfo getAttrDefinition(String attrName, String className, Map<String, ElementInfo> classMap) {
        if (attrName == null || className == null || classMap == null || classMap.size() < 1) {
            return null;
        }

        AttributeInfo ai = null;

        ElementInfo classInfo = classMap.get(className);
        if (classInfo == null) {
            return ai;
        }

        ai = classInfo.getAttributeInfo(attrName);
        if (ai != null) { // if the attribute exists, we found it!
            return ai;
        }

        // Walks up through parents and returns the first definition found, or null if the class is
        // unknown or no ancestor has the attribute.
        ElementInfo parentInfo = classMap.get(classInfo.getParent());
        while (parentInfo != null) {
            ai = parentInfo.getAttributeInfo(attrName);
            if (ai != null) {
                break;
            }
            parentInfo = classMap.get(parentInfo.getParent());
        }

        return ai;

    }

    /**
     * Reflexive: a class is its own subclass even when it is not in the map. Otherwise the parent
     * chain is followed until a name is not found.
     */
    public static boolean isASubclassOf(String className, String otherClass, Map<String, ElementInfo> classMap) {
        if (className.equals(otherClass)) {
            return true;
        }
        if (classMap == null) {
            return false;
        }
        
        String nextClass;
        ElementInfo nextInfo = classMap.get(className);
        while (nextInfo != null) {
            nextClass = nextInfo.getParent();
            if (otherClass.equals(nextClass)) {
                return true;
            }
            nextInfo = classMap.get(nextClass);
        }
       
        return false;

    }

    public static Set<String> getSubClasses(String className, Map<String, ElementInfo> classMap) {
        // always include the parent passed in and navigate all of the subclasses using a queue/linked list
        List<String> runningList = new ArrayList<String>();
        runningList.add(className);
        if (classMap == null) {
            return new HashSet<String>(runningList);
        }
        // The list grows while it is walked, giving a breadth-first traversal. The start class is
        // always included, even if unknown. The set collapses duplicates. This depends on child
        // lists filled by parseSchema.
        for (int idx = 0; idx < runningList.size(); ++idx) {
            String nextClass = runningList.get(idx);
            ElementInfo ei = classMap.get(nextClass);
            if (ei == null) {
                continue;
            }

            List<String> ls = ei.getAllChildClasses();
            runningList.addAll(ls);
        }

        return new HashSet<String>(runningList);
    }

    /*
     * Utility routine. If necessary, creates a new element key and adds it to the list. Otherwise, returns null.
     */
    private static ElementInfo saveElement(ElementInfo elemInfo, Element parentElem, Element prevElem, String parentName, int elemIdx, int factorIdx,
            String factorName, Map<String, ElementInfo> factorMap, boolean debug) {

        // Pattern: if there is no current element info, create one. If the prev and current parent elements aren't the same, save the previous
        if (elemInfo == null) {
            // The key follows the form "parent:elemIdx:factorIdx", for example "Item:2:1". The
            // factor name is stored as the parent, so getParent on these elements returns the
            // factor.
            String elemKey = buildElementKey(parentName, elemIdx, factorIdx);
            if (debug) {
                System.out.println("saveElement: Saving first element: " + elemKey);
            }
            return new ElementInfo(elemKey, factorName);

        }
        else if (parentElem != prevElem) {
            if (debug) {
                System.out.println("saveElement: Saving element: " + elemInfo.getClassName());
                elemInfo.printElementInfo(false);
            }
            // The finished element is stored under its key. A later element with the same key
            // would replace it.
            factorMap.put(elemInfo.getClassName(), elemInfo);

            String elemKey = buildElementKey(parentName, elemIdx, factorIdx);

            if (debug) {
                System.out.println("saveElement: creating new element: " + elemKey);
            }

            return new ElementInfo(elemKey, factorName);

        }
        else {
            return null;
        }
    }

    private static String buildElementKey(String keySeed, int elemIdx, int factorIdx) {
        return keySeed + ATTR_KEY_FIELD_SEPARATOR + Integer.toString(elemIdx) + ATTR_KEY_FIELD_SEPARATOR + Integer.toString(factorIdx);
    }

    /**
     * Retrieves all named descendant elements in the XML Schema namespace below the given parent
     * 
     * @param name name of child element to locate
     * @param element parent
     * @returns a list of child element nodes, or null if there are none
     */
    public static NodeList getNamedChildElements(String name, Element element) {
        // getElementsByTagNameNS searches all descendants, not just direct children, so item(0) is
        // the first match in document order anywhere below. Callers must test for null rather than
        // an empty list.
        NodeList nodeList = element.getElementsByTagNameNS(NAMESPACE_URI, name);
        return ((nodeList == null || nodeList.getLength() < 1) ? null : nodeList);
    }

    /**
     * Retrieves all named descendant elements below the given parent, ignoring namespaces
     * 
     * @param name name of child element to locate
     * @param element parent
     * @returns a list of child element nodes, or null if there are none
     */
    public static NodeList getNamedChildElementsNoNS(String name, Element element) {
        // The tag name is matched literally, prefix included, so "xsl:sequence" is found only when
        // the document uses that exact prefix. The search also covers all descendants.
        NodeList nodeList = element.getElementsByTagName(name);
        return ((nodeList == null || nodeList.getLength() < 1) ? null : nodeList);
    }

    private static String checkResetType(String attrStr, boolean isRequired, ElementInfo elemInfo) {
        // Only a token that both contains "[" and ends with "]" carries a type. "name[Type]"
        // yields the tokens "name" and "Type"; anything after the first bracket pair is ignored.
        if (attrStr.contains("[") && attrStr.endsWith("]")) {
            StringTokenizer st = new StringTokenizer(attrStr, "[]");
            String attrName = st.nextToken();
            String newType = st.nextToken();
            elemInfo.editAttributeInfo(attrName, newType, isRequired);
            putAttrType(allAttrTypes, attrName, newType);
            return attrName;
        }
        else {
            return attrStr;
        }
    }

    private static String stripType(String attrStr) {
        int i1, i2;
        String newStr = attrStr;

        // Removes text from the first "[" through the first "]", repeatedly. "a[x]=b[y]" becomes
        // "a=b".
        while (newStr.contains("[") && newStr.contains("]")) {
            i1 = newStr.indexOf("[");
            i2 = newStr.indexOf("]");
            newStr = newStr.substring(0, i1) + newStr.substring(i2 + 1);
        }

        return newStr;
    }

    private static String getAttrType(Map<String, String> attrTypesMap, String attrStr) {
        String attrName = attrStr;
        // A "*" marker is removed before lookup, so "desc*" finds the type recorded for "desc".
        if (attrName.contains("*")) {
            attrName = attrName.replaceAll("\\*", "");
        }
        return attrTypesMap.get(attrName);
    }

    private static void putAttrType(Map<String, String> attrTypesMap, String attrStr, String attrType) {
        String attrName = attrStr;
        if (attrName.contains("*")) {
            attrName = attrName.replaceAll("\\*", "");
        }
        attrTypesMap.put(attrName, attrType);
    }

}
