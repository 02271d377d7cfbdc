/*
 * Copies top-level elements of the input document into the result document when the result has no
 * counterpart for them, after collapsing result elements that share an identity key.
 * postProcessing calls copyUnmappedElements, which indexes every result GSIdentity by label and by
 * composite key, removes later same-tag duplicates and repoints their IDREF attributes through the
 * manager's idRefMap, then, if copying is enabled, imports each unmatched input child.
 * removeEmptyFactors then drops TcFactor elements left without any child. controlFileReader must
 * run first, since it supplies the manager, the copy flag and the import key attribute name.
 */
package com.teamcenter.datamapper.mapperengine.postprocess;

import com.teamcenter.datamapper.mapperengine.DataMapper;
import com.teamcenter.datamapper.mapperengine.MapperEngineManager;
import com.teamcenter.datamapper.mapperengine.extension.MapperEngineExtension;
import com.teamcenter.datamapper.utils.GSIdentityUtil;
import com.teamcenter.datamapper.utils.MapperLog;
import com.teamcenter.datamapper.utils.Registry;
import com.teamcenter.datamapper.utils.XMLUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * post procesor to copy unmapped elements into the result document.
 *
 */
public class CopyUnMappedElements extends MapperEngineExtension {
    /**
     * When false, duplicates in the result are still collapsed, but no input element is copied,
     * and an empty result yields null.
     */
    private boolean copyUnmappedElements_ = false;
    private String factorImportKey_ = "";
    private final static Registry REGISTRY = DataMapper.REGISTRY;
    private static final String FACTOR_ELEMENT_NAME = REGISTRY.getString("factorElemName");
    private final static String LOG_LEVEL = REGISTRY.getString("MapperEngineLogLevel");
    private MapperEngineManager mapperEngineManager_;

    /**
     * @param controlFile  the control file
     * @param mapperEngineManager mapperEngineManager
     */
    @Override
    public void controlFileReader(Document controlFile, MapperEngineManager mapperEngineManager)
    {
        this.mapperEngineManager_ = mapperEngineManager;
        Element rootElement = controlFile.getDocumentElement();

        // Boolean.valueOf gives true only for "true" in any letter case, so a missing or other
        // value leaves copying off.
        this.copyUnmappedElements_ = Boolean.valueOf(rootElement
                .getAttribute(REGISTRY.getString("copyUnMappedElem"))).
                booleanValue();

        this.factorImportKey_ = rootElement
                .getAttribute(REGISTRY.getString("factorImportKey"));
    }

    /**
     *
     * @param inputDoc the source document to be post-processed
     * @param resultDoc the result document to be post-processed
     * @return the new result document
     */
    @Override
    public Document postProcessing(Document inputDoc, Document resultDoc)
    {
        resultDoc = copyUnmappedElements(inputDoc, resultDoc);
        removeEmptyFactors(resultDoc);

        return resultDoc;
    }

    /**
     *
     * @param inputDoc  the source document to be post-processed
     * @param resultDoc the result document to be post-processed
     * @return the new result document
     */
    private Document copyUnmappedElements(Document inputDoc, Document resultDoc)
    {
        // Get the mapped ID cross reference Map (referenced ID --> list of IDREF attribute nodes).
        Map<String, List<Attr>> idRefMap = mapperEngineManager_.getIdRefMap();

        // With no result root there is nothing to deduplicate; the input document itself becomes
        // the result when copying is on.
        if (resultDoc == null || resultDoc.getDocumentElement() == null) {
            return this.copyUnmappedElements_ ? inputDoc : null;
        }

        Element docElem = inputDoc.getDocumentElement();
        NodeList childlist = docElem.getChildNodes();

        if ((childlist != null) && (childlist.getLength() > 0))
        {
            Map<String, Element> labelMap = new HashMap<String, Element>();

            Map<String, Element> gsidMap  = new HashMap<String, Element>();

            // labelMap keeps the last GSIdentity seen for each label, while gsidMap keeps the
            // first element per key so it stays the master for later duplicates.
            for(Element gsIdentity: XMLUtil.getElementsByTagName(resultDoc, "GSIdentity")){
                String gsKey = getIdentityKey(gsIdentity);
                String label = gsIdentity.getAttribute("label");
                if ((label != null) && (label.length() > 0))
                  labelMap.put(label, gsIdentity);

                if ((gsKey != null) && (gsKey.length() > 0)) {
                    Element outputGsElem = gsidMap.get(gsKey);
                    // A repeated key only counts as a duplicate when both owners have the same
                    // tag; otherwise the later identity replaces the map entry. Since the key
                    // starts with the label, the duplicate's label already matches the master's in
                    // labelMap.
                    if (outputGsElem != null) {
                        Element masterElem = (Element)outputGsElem.getParentNode();
                        Element duplicateElem = (Element)gsIdentity.getParentNode();

                        if (masterElem.getTagName().equals(duplicateElem.getTagName()))
                        {
                            removeDuplicateNodeFromDoc(masterElem, duplicateElem,idRefMap);
                            // Skipping the put keeps the master as the map entry, so a third copy
                            // is also merged into it.
                            continue;
                        }
                    }
                    gsidMap.put(gsKey, gsIdentity);
                }
            }

            if (!this.copyUnmappedElements_) {
              return resultDoc;
            }

            // The factor list is taken before any import, so each copied element is inserted just
            // before the original first factor and after the ones copied earlier, keeping input
            // order.
            List<Element> factors = XMLUtil.getElementsByTagName(resultDoc, "TcFactor");
            int length = childlist.getLength();

            for (int j = 0; j < length; j++)
            {
              if (!(childlist.item(j) instanceof Element)) {
                continue;
              }
              Element element = (Element)childlist.item(j);
              String uniqueId = element.getAttribute(this.factorImportKey_);
              // An input child whose import key value equals any result label is taken as already
              // mapped.
              if (labelMap.containsKey(uniqueId)) {
                continue;
              }
              Element inputGsElem = GSIdentityUtil.getUnprefixedIdentityElement(element);
              // A child is copied when it has no identity element or its identity key is not found
              // among the result's identities.
              if ((inputGsElem == null) || (!(gsidMap.containsKey(getIdentityKey(inputGsElem)))))
              {
                if (!(factors.isEmpty())) {
                  resultDoc.getDocumentElement().insertBefore(resultDoc.importNode(element, true), factors.get(0));
                }
                else {
                  resultDoc.getDocumentElement().appendChild(resultDoc.importNode(element, true));
                }
              }
            }
            
        }
        return resultDoc;
    }
    
    /**
     * getFirstChild is null only when there are no child nodes at all, so a factor holding only
     * whitespace text is kept.
     */
    static void removeEmptyFactors(Document resultDoc) {
      if (resultDoc != null) {
        List<Element> factorlist = XMLUtil.getElementsByTagName(resultDoc, "TcFactor");
        for (Element factorElement : factorlist) {
          if (factorElement.getFirstChild() == null) {
            if (LOG_LEVEL.equals("3")) {
                MapperLog.getLogger().log(Level.INFO, "removing empty factor:" + XMLUtil.nodeToString(factorElement));
            }
            factorElement.getParentNode().removeChild(factorElement); }
        }
      }
    }
    
    
    /**
     * Removes the duplicate, removes its factor if that factor now has no child nodes, and
     * redirects references to the duplicate's identity toward the master's.
     */
    private void removeDuplicateNodeFromDoc(Element masterElement, Element duplicateElement,  Map<String, List<Attr>> idRefMap) {
      String gsIdReplacement = GSIdentityUtil.getUnprefixedIdentity(masterElement);
      String gsIdToReplace = GSIdentityUtil.getUnprefixedIdentity(duplicateElement);

      Node parentNode = duplicateElement.getParentNode();
      if (parentNode != null) {
        if (LOG_LEVEL.equals("3")) {
            MapperLog.getLogger().log(Level.INFO, "removing duplicate:" + XMLUtil.nodeToString(duplicateElement));
        }

        parentNode.removeChild(duplicateElement);

        if ((parentNode.getLocalName().equals(FACTOR_ELEMENT_NAME)) && 
          (parentNode.getChildNodes().getLength() == 0))
        {
          if (LOG_LEVEL.equals("3")) {
              MapperLog.getLogger().log(Level.INFO, "removing duplicate's parent:" + XMLUtil.nodeToString(duplicateElement));
          }
          parentNode.getParentNode().removeChild(parentNode);
        }

      }

      if (idRefMap.containsKey(gsIdToReplace)) {
          // The match needs "#", the id, then whitespace or the end, so "#id5" does not match
          // inside "#id57". For example, with id5 replaced by id2, "#id5 #id7" becomes "#id2
          // #id7"; $1 restores the separator.
          Pattern pattern = Pattern.compile("#" + gsIdToReplace + "(\\s|$)");

          List<Attr> idRefs = idRefMap.get(gsIdToReplace);
          for (Attr attribute : idRefs) {
              Matcher matcher = pattern.matcher(attribute.getValue());
              // replaceFirst changes only the first match in each attribute value.
              attribute.setValue(matcher.replaceFirst("#" + gsIdReplacement + "$1"));
          }
      }
    }

    /**
     * Joins label, sublabel, context and split_token. Each non-empty value after the label is
     * marked by a NUL, which no XML value holds, and a letter for its part, so that different
     * values never run together into one key. For example, "A", "", "c" and "t" give "A\0cc\0tt",
     * a label alone is its own key, and an identity with none of the four has the empty key.
     */
    private String getIdentityKey(Element gsIdentity) {
      String label = gsIdentity.getAttribute("label");
      String sublabel = gsIdentity.getAttribute("sublabel");
      String context = gsIdentity.getAttribute("context");
      String splitToken = gsIdentity.getAttribute("split_token");

      StringBuffer gsKey = new StringBuffer((label == null) ? "" : label);
      if ((sublabel != null) && (sublabel.length() > 0)) {
        gsKey.append("\0s").append(sublabel);
      }

      if ((context != null) && (context.length() > 0)) {
        gsKey.append("\0c").append(context);
      }

      if ((splitToken != null) && (splitToken.length() > 0)) {
        gsKey.append("\0t").append(splitToken);
      }

      return gsKey.toString();
    }
}
