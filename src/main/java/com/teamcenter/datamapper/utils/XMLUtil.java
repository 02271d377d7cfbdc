package com.teamcenter.datamapper.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.TransformerFactoryImpl;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.xml.sax.SAXException;

/**
 * Compilation of static convenience functions for use with XML and DOM. Methods are included
 * for creating XML documents, element nodes, comment nodes, processing instruction nodes,
 * and loading and writing documents to files.
 * 
 */
public final class XMLUtil
{
    /**
     * Holds only static members; it cannot be instantiated.
     */
    private XMLUtil()
    {
    }

    /**
     * This is the default indent amount when writing XML documents.
     */
    private static final int INDENT_AMOUNT = 4;

    /**
     * This is the document builder that is reused when creating a 
     * <code>Document</code> object.
     */
    private static DocumentBuilder                     DOC_BUILDER   = null;
    static
    {
        try
        {
            // Create the document builder factory, the builder for a document from
            // a factory, set the error handler and make sure that namespaces are
            // being used
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Without namespace awareness, getLocalName returns null on parsed elements.
            // TemplateParser matches element names through getLocalName.
            factory.setNamespaceAware(true);
            // Do not resolve external entities or load external DTDs
            setFeatureQuietly(factory, "http://xml.org/sax/features/external-general-entities", false);
            // Each feature is tried on its own and skipped if unknown, so a parser that lacks one
            // still gets the others.
            setFeatureQuietly(factory, "http://xml.org/sax/features/external-parameter-entities", false);
            setFeatureQuietly(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // This single builder serves every parse and new document. It is guarded by
            // synchronizing on itself.
            DOC_BUILDER = factory.newDocumentBuilder();
            // Parse warnings and errors are routed to the mapper log.
            DOC_BUILDER.setErrorHandler(new MapperParserErrorHandler(MapperLog.getLogger()));
        }
        catch (ParserConfigurationException ex)
        {
            // A failure here fails class initialization, so every later use of XMLUtil throws
            // NoClassDefFoundError.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Sets a parser feature, ignoring parsers that do not support it.
     */
    private static void setFeatureQuietly(DocumentBuilderFactory factory, String feature, boolean value)
    {
        try
        {
            // An unsupported feature throws ParserConfigurationException, which is ignored;
            // nothing records which features took effect.
            factory.setFeature(feature, value);
        }
        catch (ParserConfigurationException ex)
        {
            // feature not supported by this parser
        }
    }

    /**
     * Creates a new <code>Document</code> object.
     * 
     * @return The new <code>Document</code>
     * 
     * @exception ParserConfigurationException
     *              if the convenience method cannot use a default configuration
     */
    public static Document createDocument() throws ParserConfigurationException
    {
        // Create a new document. Because the DOC_BUILDER is not thread safe, it is
        // synchronized on when creating the new document
        synchronized (DOC_BUILDER)
        {
            return DOC_BUILDER.newDocument();
        }
    }
    /**
     * Creates a new <code>Document</code> object from the stream provided by the <code>filename</code> parameter.
     * 
     * @param filename The name of the file to read the document from. [i]
     * 
     * @return The new <code>Document</code> object.
     * 
     * @exception ParserConfigurationException
     *             if the convenience method cannot use a default configuration
     * 
     * @exception IOException
     *             if error occurs while reading the stream
     * 
     * @exception SAXException
     *             if there is a SAX related parsing error
     */
    public static Document createDocument(String filename) throws ParserConfigurationException,
            IOException, SAXException
    {
        try (FileInputStream in = new FileInputStream(filename))
        {
            return createDocument(in);
        }
    }

    /**
     * Creates a new <code>Document</code> object from the stream provided by the <code>inputStream</code> parameter.
     * 
     * @param inputStream The stream to read the document from. [i]
     * 
     * @return The new <code>Document</code> object.
     * 
     * @exception ParserConfigurationException
     *             if the convenience method cannot use a default configuration
     * 
     * @exception IOException
     *             if error occurs while reading the stream
     * 
     * @exception SAXException
     *             if there is a SAX related parsing error
     */
    public static Document createDocument(InputStream inputStream) throws ParserConfigurationException,
            IOException, SAXException
    {
        // Create a new document. Because the DOC_BUILDER is not thread safe, it is
        // synchronized on when creating the new document
        synchronized (DOC_BUILDER)
        {
            // The shared lock is held for the whole read, so concurrent parses run one at a time.
            return DOC_BUILDER.parse(inputStream);
        }
    }

    /**
     * Creates a new <code>ProcessingInstruction</code> object and attached it as
     * a child of node provided as a paramter <code>node</code>.
     * 
     * @param document The document that is the owner of the created <code>ProcessingInstruction</code> object [i]
     * @param node The node to which this processing instruction is to be the child [i]
     * @param target The target of the created processing instruction.  For 
     *        example, the target for the processing directive 
     *        <code>&lt;?target data?&gt;</code> is the string, "target". [i]
     * @param data The data of the created processing instruction. For example, 
     *        the data for the processing directive 
     *        <code>&lt;?target data?&gt;</code> is the string, "data". [i]
     * 
     * @return The new <code>ProcessingInstruction</code>
     */
    public static ProcessingInstruction createProcessingInstruction(Document document, Node node, String target,
            String data)
    {
        ProcessingInstruction pi = document.createProcessingInstruction(target, data);
        // With a null node the instruction stays unattached, though it is still owned by document.
        // createComment and createElement follow the same rule.
        if (node != null)
        {
            node.appendChild(pi);
        }
        return pi;
    }

    /**
     * Creates a new <code>Comment</code> object and attaches it as a child of 
     * node provided as parameter <code>node</code>.
     * 
     * @param document The document that is the owner of the created 
     * 		  <code>Comment</code> object [i]
     * @param node The node to which the <code>Comment</code> object is to 
     * 		   be the child [o]
     * @param data The data to place in the <code>Comment</code> object [i]
     * 
     * @return The new comment object
     */
    public static Comment createComment(Document document, Node node, String data)
    {
        Comment comment = document.createComment(data);
        if (node != null)
        {
            node.appendChild(comment);
        }
        return comment;
    }

    /**
     * Creates a new <code>Element</code> object and attaches it as a child node of 
     * node provided as parameter <code>node</code>.
     * 
     * @param document The document that is the owner of the created 
     *		  <code>Element</code> object [i]
     * @param node The node to which the created element is to be the child [o]
     * @param name The name of the created element [i]
     * @param attributes Zero or more name/value pairs to be attached to the element [i/o]
     * 
     * @return The new element object
     */
    public static Element createElement(Document document, Node node, String name, Map<String, Object> attributes)
    {
        // Elements made here have no namespace, so getLocalName returns null for them, unlike
        // parsed elements.
        Element element = document.createElement(name);
        // add attributes
        if (attributes != null)
        {
            for (Map.Entry<String, Object> entry : attributes.entrySet())
            {
                Object object = entry.getValue();
                // Null values are skipped rather than written as empty attributes. Other values
                // are written via toString.
                if (object != null)
                {
                    element.setAttribute(entry.getKey(), object.toString());
                }
            }
        }
        if (node != null)
        {
            node.appendChild(element);
        }
        return element;
    }

    /**
     * This convenience function loads the XML document contained in the file specified by the
     * filename parameter. The filename can either be a full path or a relative path.
     * 
     * @param filename The filename
     * 
     * @return The <code>Document</code> for the file.
     * 
     * @exception javax.xml.parsers.ParserConfigurationException If the file can not be properly parse for an XML doc
     * @exception java.io.IOException If the file can not be read.
     * @exception SAXException If the file can not be parse for an XML doc.
     */
    public static Document readXmlFile(String filename) throws ParserConfigurationException, 
        IOException, SAXException
    {
        return createDocument(filename);
    }

    /**
     * This method writes the XML document specified by the document parameter to
     * the output stream specified by the outputStream parameter.
     * 
     * @param document The document to write. [i]
     * @param outputStream The output stream to write to. [i]
     * 
     * @exception TransformerException
     *                when any errors are encountered during the document write
     * @exception IOException
     *                if the utf-8 writer cannot be created
     */
    public static void writeXmlFile(Document document, OutputStream outputStream) throws TransformerException,
            IOException
    {
        // Create the document with namespace loader source and stream result
        Source source = new DOMSource(document);
        // Output is encoded as UTF-8 whatever the platform default is.
        OutputStreamWriter osw = new OutputStreamWriter(outputStream, "utf-8");
        Result result = new StreamResult(osw);

        // Create the transformer
        Transformer transformer = getTransformer();

        // Write the document
        transformer.transform(source, result);
    }
    
    /**
     * This method writes the XML document specified by the document parameter to
     * the file specified by the filename paraemter.
     * 
     * @param document The document to write. [i]
     * @param filename The name of the file to write the document to. [i]
     * 
     * @exception TransformerException
     *                when any errors are encountered during the document write
     * @exception IOException
     *                if the file cannot be created or written
     */
    public static void writeXmlFile(Document document, String filename) throws TransformerException,
            IOException
    {
        // when the document is null, create the file only
        if (document != null && document.getDocumentElement() != null)
        {
            // Both branches call FileUtil.createFile, but content is written only in this one.
            File file = FileUtil.createFile(filename);
            try (FileOutputStream fos = new FileOutputStream(file))
            {
                writeXmlFile(document, fos);
            }
        }
        else
        {
            // Reached for a null document or one without a root element.
            FileUtil.createFile(filename);
        }

    }

    /**
     * A new factory and transformer are built on every call. Callers may change output properties,
     * as nodeToString does, without affecting one another.
     */
    private static Transformer getTransformer() throws TransformerConfigurationException
    {
        // Use Saxon
        TransformerFactory factory = new TransformerFactoryImpl();
        // Saxon's factory is constructed directly, which bypasses the JAXP factory lookup.
        ErrorListener factoryListener = new MapperTransformerErrorHandler(MapperLog.getLogger());
        factory.setErrorListener(factoryListener);
        
        // Make the output indented so that the files can easily be viewed be a user
        // Some platforms use "indent-number" or "indent-amount", so both are tried
        // and failures are ignored
        try 
        {
            // Either indent setting may be rejected. Each sits in its own try block, so one
            // failing does not skip the other.
            factory.setAttribute("indent-number", new Integer(INDENT_AMOUNT)); // Saxon
        }
        catch (Exception e)
        {
            // Do Nothing just failover
        }
        // Create the transformer once the factory attribute is set
        Transformer transformer = factory.newTransformer();
        try 
        {
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", 
                    String.valueOf(INDENT_AMOUNT)); // Apache and Others
        }
        catch (Exception e)
        {
            // Do Nothing just failover
        }
        // Set outside the try blocks, so indenting is requested even if both size settings fail.
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        ErrorListener transformerListener = new MapperTransformerErrorHandler(MapperLog.getLogger());
        // Errors raised during a transform go to this listener, which is separate from the
        // factory's.
        transformer.setErrorListener(transformerListener);
        
        return transformer;
    }
    
    /**
     * Utility method to merge the provided XML document in to another xml document. The
     * children of the secondaryDoc's top-level nodes are appended to the root element of the primaryDoc.
     * 
     * @param primaryDoc The primary doc where elements are to be added/merged in to
     * @param secondaryDoc The secondary doc which will merge into the primaryDoc
     * @return primaryDoc where in the secondaryDoc has be merged into it.
     */
    public static Document mergeDocuments(Document primaryDoc, Document secondaryDoc)
    {
        Node rootelement = primaryDoc.getDocumentElement();
        // Copies the children of each top-level node of secondaryDoc. The secondary root element
        // itself is not copied, only its contents.
        NodeList nodesSec = secondaryDoc.getChildNodes();
        int nodeLenSec = nodesSec.getLength();
        for (int i = 0; i<nodeLenSec; i ++)
        {
            NodeList childNodes = nodesSec.item(i).getChildNodes();
            int numChild = childNodes.getLength();
            for (int j = 0; j < numChild; j++)
            {
                // A deep import copies each subtree into primaryDoc; secondaryDoc keeps its own
                // nodes.
                rootelement.appendChild(primaryDoc.importNode(childNodes.item(j),true));                
            }
        }
        return primaryDoc;
    }
    
    
    /**
     * Converts the document contents to a string.
     * 
     * @param doc The XML document to convert to a String
     * @return The contents of the XML doc as a string
     */
    public static String getStringFromDocument(Document doc)
    {
        try
        {
            StringWriter writer = new StringWriter();
            // The default output keeps the XML declaration, unlike nodeToString.
            getTransformer().transform(new DOMSource(doc), new StreamResult(writer));
            return writer.toString();
        }
        catch (TransformerException trex)
        {
            MapperLog.getLogger().log(Level.SEVERE, 
                    "Failed to transform document to string due to " + trex.getMessage());
            trex.printStackTrace();
            // On failure the error is logged and printed, and null is returned.
            return null;
        }
    }
    
    /**
     * Returns an inputStream from the document d, given as input.
     * 
     * @param d The XML document to convert to a input stream
     * @return An InputStream holding the contents of d.
     */
    public static InputStream getInputStreamFromDocument(Document d) throws TransformerException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        getTransformer().transform(new DOMSource(d), new StreamResult(baos));
        // The whole serialized document is held in memory before the stream is returned.
        return new ByteArrayInputStream(baos.toByteArray());
    }
    
    /**
     * Converts document node into xml string.
     * 
     * @param node The node to convert.
     * 
     * @return A string of the node's contents.
     */
    public static String nodeToString(Node node)
    {
        try
        {
            Transformer idTransform = getTransformer();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // No XML declaration is written, so the result holds only the node's markup.
            idTransform.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            idTransform.transform(new DOMSource(node), new StreamResult(baos));
            return(baos.toString(StandardCharsets.UTF_8));
        }
        catch (TransformerException trex)
        {
            MapperLog.getLogger().log(Level.SEVERE, 
                    "Failed to transform DOM node to a String due to " + trex.getMessage());
            trex.printStackTrace();
            return null;
        }
    }

    /**
     * Sets the given prefix on all elements of the document.
     * 
     * @param document XML document object
     * @param prefix The prefix prepend to all xml element in the named document
     */
    public static void setPrefixOnAllElements(Document document, String prefix)
    {
        // The list is live, but setPrefix adds and removes no elements, so the length read once
        // stays valid.
        NodeList nodelist = document.getElementsByTagName("*");
        int index = 0;
        for (int length = nodelist.getLength(); index < length; index++)
        {
            Element element = (Element) nodelist.item(index);
            // setPrefix needs a namespace URI on the element. An element without one raises a
            // DOMException.
            element.setPrefix(prefix);
        }
    }

    
    /**
     * Returns the child element with matching name of a element.
     * 
     * @param name The tag name 
     * @param element The parent element
     * 
     * @return The first element with matching name 
     */
    public static Element getNamedChildElement(String name, Element element)
    {
        // Searches all descendants, not just direct children, and returns the first match in
        // document order.
        NodeList nodeList = element.getElementsByTagName(name);
        if (nodeList == null || nodeList.getLength() < 1)
        {
            return null;
        }
        return (Element)nodeList.item(0);
    }

    /**
     * Returns a list of elements with matching name, starting at the document element.
     *          
     * @param d The docuemnt to search for elements.
     * @param name The tag name
     * @return A list of elements with a matching name
     */
    public static List<Element> getElementsByTagName(Document d, String name)
    {
        List<Element> retVal = new ArrayList<Element>();
        // Starts at the document element itself, so the root can be part of the result.
        XMLUtil.getElementsByTagName(d.getDocumentElement(), name, retVal);
        return retVal;
    }
    
    
    /**
     * Returns a list of descendant elements with matching name
     * @param e Root element for the search
     * @param name A name or null for any tag name
     * @return A list of elements with a matching name
     */
    public static List<Element> getElementsByTagName(Element e, String name)
    {
        List<Element> retVal = new ArrayList<Element>();
        // Starts at the first child, so e itself is never matched, only its descendants.
        XMLUtil.getElementsByTagName(e.getFirstChild(), name, retVal);
        return retVal;
    }
    
    /**
     * Helper that walks a node, its following siblings and all their descendants
     * @param n Node to start at
     * @param name A name or null for any tag name
     * @param matchedElems Running array list of matched element found in the traversal
     */
    private static void getElementsByTagName(Node n, String name, List<Element> matchedElems)
    {
        while (n != null)
        {
            if (n instanceof Element)
            {
                // getNodeName is the qualified name, so a prefixed element matches only when name
                // includes the prefix. A null name matches every element.
                if (name == null || name.equals(n.getNodeName()))
                {
                    matchedElems.add((Element)n);
                }
            }
            Node firstChild = n.getFirstChild();
            // Recursion goes one level per nesting depth; siblings are handled by the loop.
            XMLUtil.getElementsByTagName(firstChild, name, matchedElems);
            n = n.getNextSibling();
        }
    }

}
