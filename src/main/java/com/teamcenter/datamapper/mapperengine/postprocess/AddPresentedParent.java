/*
 * Links child objects in the mapped result back to their parent objects, using the parent-child
 * structure of BOMLine elements in the input. readSource builds a child-label-to-parent-label map
 * from each BOMLine's identity and its list of child line ids. writeTargetClass then finds result
 * elements of one class by identity label, minus a "BL:" prefix, and sets the child's parent
 * attribute to "#" plus the parent's elemId. postProcessing runs this for two target classes after
 * clearing the shared maps, and relies on controlFileReader having stored the target configuration
 * first.
 */
package com.teamcenter.datamapper.mapperengine.postprocess;

import com.teamcenter.datamapper.config.SystemConfig;
import com.teamcenter.datamapper.mapperengine.MapperEngineManager;
import com.teamcenter.datamapper.mapperengine.extension.MapperEngineExtension;
import com.teamcenter.datamapper.utils.GSIdentityUtil;
import com.teamcenter.datamapper.utils.MapperLog;
import com.teamcenter.datamapper.utils.XMLUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AddPresentedParent extends MapperEngineExtension {

    private  static final String SOURCE_CLASS = "BOMLine";
    private  static final String PARENT_CHILD_ATTR = "bl_all_child_lines";
    /**
     * Each target class is paired with the attribute that receives its parent reference, and
     * postProcessing passes them in these pairs.
     */
    private  static final String TARGET_CLASS = "Cpd0DesignElement";
    private  static final String CHILD_PARENT_ATTR   = "cpd0presented_parent";
    private  static final String TARGET_CLASS2 = "Mdl0DefaultGeometry";
    private  static final String CHILD_PARENT_ATTR2   = "mdl0relative_to";
    
    
    /**
     * Keyed by a BOMLine's identity elemId; holds the child line ids parsed from its child-lines
     * attribute.
     */
    private Map<String, List<String>> parentChildMap_; 
    /**
     * Identity elemId to identity label for every input BOMLine that has both values, used to turn
     * child and parent ids into labels.
     */
    private Map<String, String> idLabelMap_;
    /**
     * Child label to parent label; filled by readSource and read by writeTargetClass, so it must
     * be complete before any write.
     */
    private Map<String, String> childParentMap_;
    /**
     * When set, each map insert and attribute write is printed to standard output.
     */
    private boolean debug_ = false;
    
    // Variables from configuration.
    private SystemConfig targetConfig_;

    
    public AddPresentedParent(){
        super();
        // The maps are created once and reused; postProcessing clears them on each call so nothing
        // carries over from an earlier document.
        parentChildMap_ = new HashMap<String, List<String>>(); 
        idLabelMap_ = new HashMap<String, String>();
        childParentMap_ = new HashMap<String, String>();
        
    }

    
    public void controlFileReader(Document controlFile, MapperEngineManager mapperEngineManager) {
        // postProcessing reads the addPresentedParent flag from this configuration, so this call
        // must come first.
        targetConfig_ = mapperEngineManager.getTargetConfig();
    }

    public Document postProcessing(Document inputDoc, Document resultDoc) {
        // Returns the result unchanged when there is no root to edit or the flag is off, with
        // false as its default.
        if (resultDoc == null || resultDoc.getDocumentElement() == null
                || !targetConfig_.getProperty("addPresentedParent", false)) {
            return resultDoc;
        }
        long start = System.currentTimeMillis();
        parentChildMap_.clear();
        idLabelMap_.clear();
        childParentMap_.clear();
        readSource(inputDoc.getDocumentElement());
        // Both classes share one childParentMap_, but a parent is only found among elements of the
        // same class, since each call builds its own label lookup.
        writeTargetClass(resultDoc.getDocumentElement(), TARGET_CLASS, CHILD_PARENT_ATTR, "BL:");
        writeTargetClass(resultDoc.getDocumentElement(), TARGET_CLASS2, CHILD_PARENT_ATTR2, "BL:");
        MapperLog.getLogger().log(Level.INFO, "Timed post-processor: AddPresentedParent took " 
                +  (System.currentTimeMillis() - start) + " milli-seconds.");
        return resultDoc ;
    }

   
    /**
     * Works in two passes: the first records every BOMLine's label and child ids, and the second
     * turns ids into labels. The second pass needs the whole label map because a child line can
     * come after its parent.
     */
    private void readSource(Element inputDocElem) {
        List<Element> allBOMLines = XMLUtil.getElementsByTagName(inputDocElem, SOURCE_CLASS);
        for(Element BOMLine: allBOMLines){
            Element gsIDElement = GSIdentityUtil.getUnprefixedIdentityElement(BOMLine);
            if(gsIDElement == null){
                continue;
            }
            String gsidElemid = gsIDElement.getAttribute( "elemId" );
            String gsidLabel = gsIDElement.getAttribute( "label" );
            if(gsidElemid == null || gsidElemid.equals("") || gsidLabel == null || gsidLabel.equals("")){
                continue;
            }
            idLabelMap_.put(gsidElemid, gsidLabel);
            
            if(!BOMLine.hasAttribute(PARENT_CHILD_ATTR)){
                continue;
            }
            String allChildLines = BOMLine.getAttribute(PARENT_CHILD_ATTR);
            if(allChildLines.equals("")){
                continue;
            }
            
            if(allChildLines.startsWith("#")){
                allChildLines = allChildLines.substring(1);
            }
            
            // parse child-ids into list;
            List<String> childIds = new ArrayList<String>();
            // Example: "#id5,#id7 #id9" loses its first '#', then splits on '#', space and comma
            // into id5, id7 and id9; a lone "#id5" becomes id5 through the else branch.
            if(allChildLines.contains(" ") || allChildLines.contains(",")){
                StringTokenizer st = new StringTokenizer(allChildLines, "# ,");            
                while(st.hasMoreTokens()){
                    childIds.add(st.nextToken());                
                }
            }
            else {
                // only one id in attr
                childIds.add(allChildLines);
            }
            parentChildMap_.put(gsidElemid, childIds);
            if(debug_) System.out.println(" adding to parentChildMap_: "
                    + gsidElemid + ":" + childIds);
        }
        
        // A child id with no recorded label goes in as a null key. When several parents list the
        // same child, the parent visited last in HashMap order wins.
        for(Map.Entry<String, List<String>> entry : parentChildMap_.entrySet()){
            String parentLabel = idLabelMap_.get(entry.getKey());
            List<String> childIds = entry.getValue();
            Iterator<String> iter = childIds.iterator();
            while(iter.hasNext()){
                String childLabel = idLabelMap_.get(iter.next());
                childParentMap_.put(childLabel, parentLabel);
                
                if(debug_) System.out.println(" adding to childParentMap_: "
                        + childLabel + ":" + parentLabel);
            }
        }
    }
    
    
    private void writeTargetClass(Element resultDocElem, String targetClass, String targetAttr, String gsidLabelPrefix){
        if(targetClass == null || targetAttr == null){
            return;
        }
        // Built afresh for each target class and keyed by the label with its prefix removed, so it
        // matches the BOMLine labels stored in childParentMap_.
        Map<String, String> labelIdMap = new HashMap<String, String>();  // map of target objects to their ids
        Map<String, Element> targetElemsMap = new HashMap<String, Element>();  // map of target objects to their elements
        int pfxLen = gsidLabelPrefix.length();
         
        List<Element> allTargetElements = XMLUtil.getElementsByTagName(resultDocElem, targetClass);
        for(Element targetElement: allTargetElements){
            Element gsIDElement = GSIdentityUtil.getUnprefixedIdentityElement(targetElement);
            if(gsIDElement == null){
                continue;
            }
            String gsidElemid = gsIDElement.getAttribute( "elemId" );
            String gsidLabel = gsIDElement.getAttribute( "label" );
            if(gsidElemid == null || gsidElemid.equals("") || gsidLabel == null || gsidLabel.equals("")){
                continue; 
            }
            // Example: the label "BL:A" with prefix "BL:" becomes "A"; a label without the prefix
            // is kept as is.
            if(gsidLabel.startsWith(gsidLabelPrefix)){
                gsidLabel = gsidLabel.substring(pfxLen);
            }
            labelIdMap.put(gsidLabel, gsidElemid);
            targetElemsMap.put(gsidLabel, targetElement);
            
            if(debug_) System.out.println(" adding to labelIdMap: "
                    + gsidLabel + ":" + gsidElemid);
        }
        
        // Example: if childParentMap_ holds B to A, the element labelled "BL:B" gets "#" plus A's
        // elemId, such as "#id4". Pairs whose child or parent has no element of this class are
        // skipped.
        for(Map.Entry<String, String> entry: childParentMap_.entrySet()){
            Element childElem = targetElemsMap.get(entry.getKey());
            String parentId = labelIdMap.get(entry.getValue());
            String parentElemid = "#" + parentId;
            if(childElem == null || parentId == null || parentElemid.equals("#")){ 
                continue;
            }
            childElem.setAttribute(targetAttr, parentElemid);

            if(debug_) System.out.println(" setting " + targetAttr + " on:"
                    + entry.getKey() + " to:" + parentElemid);
        }
    }
     
}
