package com.teamcenter.datamapper.utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This is a utility class that parses data from a template-based IAM file. This is also utility for
 * converting legacy "refAttrs" data to the new "name, format" style metadata provided in the
 * templates.
 * 
 */
public class TemplateParser
{
    public static final String TC_TMPL_TYPE_NAME           = "typeName";
    public static final String TC_TMPL_DATASET             = "TcDataset";
    public static final String TC_TMPL_DATASET_REF         = "TcDatasetReference";
    public static final String TC_TMPL_DATASET_REF_INFO    = "TcDatasetReferenceInfo";
    public static final String TC_TMPL_NAME                = "name";
    public static final String TC_TMPL_FORMAT              = "format";

    public static final String TC_TEXT_FORMAT              = "Text";

    private static final String OUTPUT_FILE_ARG            = "-out=";

    /**
     * Command line program for extracting data from specified template.
     * 
     * @param args Command line arguments: the template file (required) and -out=output-file (optional)
     * @throws Exception On errors
     */
    public static void main(String[] args) throws Exception
    {
        String templateFileName = null;
        String outputFilename = null;
        if (args.length == 0)
        {
            System.err.println("usage: TemplateParser [-out=output-file] template-file");
            System.exit(-1);
        }
        // process args:
        for (String arg : args)
        {
            // Any argument starting with -out= names the output file. Every other argument is
            // taken as the template, so when several are given the last one wins.
            if (arg.startsWith(OUTPUT_FILE_ARG))
            {
                // Everything after the first '=' is kept, so "-out=a=b" yields the file name
                // "a=b".
                outputFilename = arg.substring(arg.indexOf('=') + 1);
            }
            else
            {
                templateFileName = arg;
            }
        }

        // parse the template XML doc:
        Document templateDoc = null;
        try
        {
            // Any read or parse failure gets this one fixed message and exit status -1; the
            // exception detail is not printed.
            templateDoc = XMLUtil.readXmlFile(templateFileName);
        }
        catch (Exception ex)
        {
            System.err.println("ERROR: failed to read template file");
            System.exit(-1);
        }

        // deal with empty xml doc
        if (null == templateDoc || null == templateDoc.getDocumentElement())
        {
            // A document with no root element has nothing to walk, so the run stops before
            // parseTemplates.
            System.err.println("ERROR: empty template file - no elements");
            System.exit(-1);
        }

        // parse the template and load ref info into a map
        Map<String, DatasetInfo> allDatasetsMap = parseTemplates(templateDoc);

        // either write data out to a file, or just dump to screen (default)
        if (null != outputFilename)
        {
            // Writing a file replaces the screen dump. On false, writeOutputFile has already
            // printed the error, so only the exit status is set here.
            boolean wroteOutputFile = writeOutputFile(outputFilename, allDatasetsMap);
            if (! wroteOutputFile)
            {
                System.exit(-1);
            }
        }
        else
        {
            // print to screen 
            System.out.println("Dataset info from " + templateFileName + ":");
            // Screen mode reports only these fixed dataset type names.
            DatasetInfo mswordInfo = allDatasetsMap.get("MSWord");
            if (mswordInfo != null)
            {
                System.out.println("> MSWord: ref info = " + mswordInfo.getAllRefValues());
                System.out.println("> MSWord: FILE ref info = " + mswordInfo.getAllFileRefValues());
            }
            DatasetInfo excelInfo = allDatasetsMap.get("MSExcel");
            if (excelInfo != null)
            {
                System.out.println("> MSExcel: ref info = " + excelInfo.getAllRefValues());
                System.out.println("> MSExcel: FILE ref info = " + excelInfo.getAllFileRefValues());
            }
            DatasetInfo proAsmInfo = allDatasetsMap.get("ProAsm");
            if (proAsmInfo != null)
            {
                System.out.println("> ProAsm: FILE ref info = " + proAsmInfo.getAllFileRefValues());
            }
            else
            {
                System.out.println(" ProAsm not found in: " + templateFileName);
            }

        }
    }

    /**
     * Parse the xml document by walking all of its elements.
     * 
     * @param templateDoc The xml doc for templates
     * @return A map of dataset class info keyed by dataset type name
     */
    public static Map<String, DatasetInfo> parseTemplates(Document templateDoc)
    {
        // put dataset info into a map for later retrieval
        Map<String, DatasetInfo> allDatasetsMap = new HashMap<String, DatasetInfo>();

        // get all elements recursively
        Element rootElem = templateDoc.getDocumentElement();
        // "*" matches every descendant element at any depth, in document order, so TcDataset
        // elements nested anywhere are found. The root element itself is not in the list.
        NodeList allSubElements = rootElem.getElementsByTagName("*");

        int length = allSubElements.getLength();
        for (int elementIndex = 0; elementIndex < length; elementIndex++)
        {
            // get next element:
            Element element = (Element) allSubElements.item(elementIndex);
            // The local name ignores any namespace prefix. It is only set because the shared
            // builder in XMLUtil is namespace aware.
            String elemClass = element.getLocalName();
            String elemName = element.getAttribute(TC_TMPL_TYPE_NAME);
            // parse only TcDatasets and TcDatasetReference objects
            //
            DatasetInfo elemInfo = null;
            // Only TcDataset elements start a DatasetInfo. Every other element, including the
            // references themselves, leaves elemInfo null and adds nothing to the map.
            if ((null != elemName) && (elemClass.equals(TC_TMPL_DATASET)))
            {
                elemInfo = new DatasetInfo(elemName);
                // get all ref names and formats
                NodeList nodes = element.getElementsByTagName(TC_TMPL_DATASET_REF);
                // This lookup matches the full tag name as written, prefix included, and searches
                // all descendants of the dataset element.
                if ((null != nodes) && (nodes.getLength() > 0))
                {
                    int len = nodes.getLength();
                    for (int refIndex = 0; refIndex < len; refIndex++)
                    {
                        Element refElem = (Element) nodes.item(refIndex);
                        String refName = refElem.getAttribute(TC_TMPL_NAME);
                        NodeList refInfoNodes = refElem.getElementsByTagName(TC_TMPL_DATASET_REF_INFO);
                        if ((null != refInfoNodes) && (refInfoNodes.getLength() > 0))
                        {
                            // Only the first TcDatasetReferenceInfo of each reference supplies the
                            // format; later ones are ignored, and a reference with none is
                            // skipped.
                            Element refElemInfo = (Element) refInfoNodes.item(0);
                            String refFormat = refElemInfo.getAttribute(TC_TMPL_FORMAT);
                            // addRef drops the pair if the name or the format is empty.
                            elemInfo.addRef(refName, refFormat);
                        }
                    }
                }

            }
            // append the dataset info into a map for later retrieval...
            if (null != elemInfo)
            {
                // Datasets sharing a typeName replace one another, so the one latest in document
                // order is kept.
                allDatasetsMap.put(elemName, elemInfo);
            }
        } // end for loop
        return allDatasetsMap;
    }

    /**
     * Write Dataset Reference output in legacy "refAttrs" format.
     * 
     * @param outputFilename The output file
     * @param allDatasetsMap The map of dataset info keyed by dataset typename
     * @return true if succesful
     */
    public static boolean writeOutputFile(String outputFilename, Map<String, DatasetInfo> allDatasetsMap)
    {
        // put keys into a sorted set for sorted iteration...
        SortedSet<String> sortedDSNames = new TreeSet<String>();
        // TreeSet sorts the names in natural String order, so the output line order is stable
        // whatever the HashMap iteration order is.
        for (Map.Entry<String, DatasetInfo> ds : allDatasetsMap.entrySet())
        {
            sortedDSNames.add(ds.getKey());
        }

        try
        {
            FileOutputStream fout = new FileOutputStream(outputFilename);

            // generate an OUTPUT line for each sorted key in our map of dataset infos
            Iterator<String> dsIter = sortedDSNames.iterator();
            while (dsIter.hasNext())
            {
                String dsName = dsIter.next();
                StringBuffer sb = new StringBuffer();
                DatasetInfo dsInfo = allDatasetsMap.get(dsName);
                List<String> allRefsList = dsInfo.getAllRefValues();
                Iterator<String> iter = allRefsList.iterator();
                while (iter.hasNext())
                {
                    String sRef = iter.next();
                    // replace the "/" with "," - yields the legacy refAttrs format list
                    sRef = sRef.replace('/', ',');
                    // Entries are joined by ", " with nothing before the first, so refs "A/Text"
                    // and "B/BINARY" give "A,Text, B,BINARY".
                    sb.append((sb.length() == 0) ? sRef : (", " + sRef));
                }
                // OUTPUT: legacy refAttrs style line
                String stmp = "DATASET_REFERENCE, " + dsName + ", " + sb.toString() + "\n";
                // Each dataset gives one line such as "DATASET_REFERENCE, MSWord, A,Text". A
                // dataset with no refs still gets a line, ending in ", ". getBytes uses the
                // platform default charset.
                fout.write(stmp.getBytes());
            } // end while loop

            fout.close();
            System.out.println("refAttrs-style output written to: " + outputFilename);
            return true;
        }
        catch (IOException ex)
        {
            // Failure is reported only through the return value; the caller decides the exit
            // status.
            System.err.println(ex.getMessage());
            return false;
        }
    }

    /**
     * A utility class used to store parsed data from template for IAM file dataset info.
     *  
     */
    public static class DatasetInfo
    {
        /**
         * The typeName is kept as className_. References are added afterwards through addRef.
         */
        public DatasetInfo(String elementName)
        {
            className_ = elementName;
        }

        /**
         * Adds dataset ref info to the lists of reference values.
         * 
         * @param refName The reference name, eg, "PDF_Reference"
         * @param refFormat The format type, eg, "Text" or "BINARY"
         */
        public void addRef(String refName, String refFormat)
        {
            // Null or empty input adds nothing to either list. This keeps refValues_ and
            // fileRefValues_ the same length, which toString relies on.
            if ((refName == null) || (refFormat == null) || refName.equals("") || refFormat.equals(""))
            {
                return;
            }

            // internal storage is a tuple like "name/format"
            refValues_.add(refName + "/" + refFormat);

            // determine whether to store this in FILE data list...
            // The implicit version for a TEXT format file is "1"...
            if (TC_TEXT_FORMAT.equalsIgnoreCase(refFormat))
            {
                // The format test ignores case, so "TEXT" or "text" also give version 1. Example:
                // name "Notes" with format "Text" gives "Notes/1"; with any other format it gives
                // "Notes/2".
                fileRefValues_.add(refName + "/1");
            }
            else
            {
                // The implicit version for other datatypes is "2"...
                fileRefValues_.add(refName + "/2");
            }

        }

        public String getClassName()
        {
            return className_;
        }

        // return all values
        public List<String> getAllRefValues()
        {
            // This returns the internal list itself, so changes made by the caller change this
            // dataset.
            return refValues_;
        }

        // return all FILE values
        public List<String> getAllFileRefValues()
        {
            return fileRefValues_;
        }

        @Override
        public String toString()
        {
            StringBuffer sb = new StringBuffer("[");
            boolean isFirst = true;
            Iterator<String> refIter = refValues_.iterator();
            // Both lists are walked in step, because addRef always appends to both; entry i of
            // each belongs to the same ref. Example output: "[Notes/Text(Notes/1),
            // Img/BINARY(Img/2)]".
            Iterator<String> fileRefIter = fileRefValues_.iterator();
            while (refIter.hasNext())
            {
                if (! isFirst)
                {
                    sb.append(", ");
                }
                isFirst = false;
                sb.append(refIter.next());
                sb.append("(");
                sb.append(fileRefIter.next());
                sb.append(")");
            }
            sb.append("]");
            return sb.toString();
        }

        public String      className_;
        List<String>       refValues_ = new ArrayList<String>();
        List<String>       fileRefValues_ = new ArrayList<String>();
    }
}
