package com.teamcenter.datamapper.mapperengine;

import com.teamcenter.datamapper.utils.MapperLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.Level;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Builds a tree of factor translators by parent name. Each parent's result documents are then
 * merged into the matching child documents, top down.
 */
public class InheritanceMerger
{		
		
	class MyTreeNode<T>
	{
		T content;
		MyTreeNode<T> parent;
		List<MyTreeNode<T>> children;

		MyTreeNode(T content, MyTreeNode<T> parent)
		{
			this.content = content;
			this.parent = parent;
			this.children = new ArrayList<MyTreeNode<T>>();
			// The constructor registers the node with its parent, so the tree is built just by
			// creating nodes.
			if (parent != null) parent.getChildNodes().add(this);
		}
		T getContent()
		{
			return this.content;
		}
		List<MyTreeNode<T>> getChildNodes()
		{
			return this.children;
		}
		List<T> getSubNodeContent()
		{
			List<T> res = new ArrayList<T>();
			res.add(getContent());
			for(MyTreeNode<T> child:children)
				res.addAll(child.getSubNodeContent());
			return res;
		}
	}
	Comparator<Node> comparator;
	public InheritanceMerger(final Comparator<Node> comparator) {
		this.comparator = comparator;
	}
	
	private MyTreeNode<FactorTranslator> buildTranslatorInheritanceTree( Collection<FactorTranslator> translators ) throws InvalidControlFileException
	{
		// The root holds null content. translatorMerge returns early on a null source, so
		// top-level factors receive no merge.
		MyTreeNode<FactorTranslator> rootNode = new MyTreeNode<FactorTranslator>(null, null);
		HashMap<String, MyTreeNode<FactorTranslator>> indexedTranslators = new HashMap<String, MyTreeNode<FactorTranslator>>();
		
		// Each pass attaches the translators whose parent is already placed, so any input order
		// works. For example, with input C(parent B), B(parent A), A, the passes attach A, then B,
		// then C. A pass that attaches nothing, whether from an unknown parent name or a cycle,
		// throws.
		while( ! translators.isEmpty() )
		{
			List<FactorTranslator> remainingTranslators = new ArrayList<FactorTranslator>();
			for(FactorTranslator translator : translators)
			{
				String parentName = translator.getFactor().getParentName();
				MyTreeNode<FactorTranslator> parentTreeNode = indexedTranslators.get(parentName);
				if(parentName == null || parentTreeNode != null)
					indexedTranslators.put(translator.getFactor().getName(), new MyTreeNode<FactorTranslator>(translator, parentName == null? rootNode : parentTreeNode));
				else
					remainingTranslators.add(translator);				
			}
			// If there is a factor that is referenced with a parent name that does not exist, the whole process has to stop
			if(remainingTranslators.size() == translators.size())
			{
				StringBuffer remainingFactorNames = new StringBuffer();
				for(FactorTranslator ft:remainingTranslators)
					remainingFactorNames.append(ft.getFactor().getParentName()+ ", ");
				throw new InvalidControlFileException("The Control-File is corrupt. One or more of the following Factors is referenced as a parent but it does not exist: "+remainingFactorNames);
			}	
			translators = remainingTranslators;
		}
		return rootNode;
		
	}
	/**
	 * Collapses parent factor into child factors if the child and parent were scoped by the same source element.
	 * 
	 * This ensures, that definitions already existing in the parent-factor do not occurs twice in the child-factor. If there would be an existing property in a 
	 * a predecessor factor, there would be two values for this property: One from the parent and one from the child.
	 * 
	 * 
	 * @param translators
	 * @throws MapperException 
	 */
	public void collapseParentsIntoChildren( Collection<FactorTranslator> translators ) throws MapperException
	{
		MyTreeNode<FactorTranslator> rootNode = buildTranslatorInheritanceTree( translators );
		collapseRecursively( rootNode );
	}	
	
	private void collapseRecursively( MyTreeNode<FactorTranslator> root ) throws InvalidDataException
	{
		for(MyTreeNode<FactorTranslator> child:root.getChildNodes())
		{
			// The parent is merged into the child before recursing, so grandchildren receive data
			// that already includes the grandparent's.
			translatorMerge( root.getContent(), child.getContent() );
			collapseRecursively(child);
		}
	}		
	
	void translatorMerge( FactorTranslator source, FactorTranslator target )  throws InvalidDataException
	{
		// In inheritance we have to deal With both intra-file references for documents that have been factored and inter-file references
		// for documents that were already in the mapped document. 
		// But both intra and inter file references contain the factor name and only the combination of factorName and factorId is the correct primary key.
		if(source == null)
			return;
		
		HashMap<String, Document> sourceDocs = new HashMap<String, Document>();
		for(Document d:source.getResultDocs())
		{
			// Every result document must contain a TcFactor element, otherwise the getAttribute
			// call fails on null.
			Element tcFactorElem = (Element)d.getElementsByTagNameNS("*", "TcFactor").item(0);
			String factorId = tcFactorElem.getAttribute("factorId");
			String factorName = tcFactorElem.getAttribute("name");
			
			// Check for correct factorIds
			if(factorId.length() == 0 || factorName.length() == 0 || !factorId.startsWith(factorName))
				throw new InvalidDataException("The Factor "+source.getFactor().getName()+
						"assigned TcFactor.factorId='"+factorId+"' and TcFactor.name='"+factorName+"', at least one of these assignments are invalid.");

			// factorId is the name, one separator character, then the element id. For example,
			// name "Part" with factorId "Part_12" gives "12". A factorId equal to the name throws
			// StringIndexOutOfBoundsException.
			final String matchedRootElemid = factorId.substring(factorName.length()+1);	
			// It should not happen that a factor assigns the same reference twice
			if(sourceDocs.put(matchedRootElemid, d) != null)
				MapperLog.getLogger().log(Level.SEVERE, "Factor {0} scoped more than one instance with factorId={1}. " +
						"This is not allowed. Please analyze input file and Factor filtering rules.", new String[]{source.factor_.getName(), factorId} );
		}
		
		Iterator<Document> i = target.getResultDocs().iterator();
		while(i.hasNext())
		{
			Element trgFactorElem = (Element)i.next().getElementsByTagNameNS("*", "TcFactor").item(0);
			String factorId = trgFactorElem.getAttribute("factorId");
			String factorName = trgFactorElem.getAttribute("name");		
			if(factorId.length() == 0 || factorName.length() == 0 || !factorId.startsWith(factorName))
				throw new InvalidDataException("The Factor "+target.getFactor().getName()+
						"assigned TcFactor.factorId='"+factorId+"' and TcFactor.name='"+factorName+"', at least one of these assignments are invalid.");
					
			final String matchedRootElemid = factorId.substring(factorName.length()+1);		
			// Removing the match means a parent document is merged into only one child document.
			// Through the rebuild below, later sibling factors see only the documents that were
			// not taken.
			Document srcDoc = sourceDocs.remove(matchedRootElemid);
			if(srcDoc == null)
			{
				MapperLog.getLogger().log(Level.WARNING, "The child factor {0} filtering rules scoped a set of data but its parent factor did not. " +
						"This is not allowed. The scoped data will be discarded. The filtering rules of {0} should be corrected.", factorName  );
				// Requires that getResultDocs returns a modifiable collection.
				i.remove();
			}
			else
				nodeMerge( srcDoc.getElementsByTagNameNS("*", "TcFactor").item(0), trgFactorElem );
		}	
		// Keep only the source documents that no child factor has taken over
		source.getResultDocs().clear();
		// The remaining documents are stored in HashMap order, not their original order.
		source.getResultDocs().addAll(sourceDocs.values());
	}
	
    void nodeMerge( Node source, Node target ) throws InvalidDataException {
        // Keys use the comparator. When target children compare equal, the last one stored is the
        // one merged into.
        final TreeMap<Node, Node> targetChildNodes = new TreeMap<Node, Node>(comparator);
		// Collect the immediate children of the target node
		for(int i = 0; i < target.getChildNodes().getLength(); i++) {
			Node targetChildNode = target.getChildNodes().item(i);
			if(targetChildNode instanceof Element) {
				targetChildNodes.put(targetChildNode, targetChildNode);
			}
		}
		
		// And compare them to the source-nodes
		for(int i = 0; i < source.getChildNodes().getLength(); i++) {
			Node srcChild = source.getChildNodes().item(i);
			if(srcChild instanceof Element) {
			    
				Node trgChild = targetChildNodes.get(srcChild);

				if( trgChild == null ) {
					// There is no node with the same label, split_token and system
					// => It is a new record that we can copy over.
					Node clonedSrcChild = target.getOwnerDocument().importNode( srcChild, true );
					target.appendChild( clonedSrcChild );
				} else {
					// A matched Reference is left as it is, with no attribute fill and no
					// recursion.
					if(!"Reference".equals(getLocalNodeName(trgChild))) {
						// Both target and source node exist => The target node stays. We just add all attributes that are not in the target node.
						for(int attrIndex = 0; attrIndex < srcChild.getAttributes().getLength(); attrIndex++) {
							final String srcAttrName = srcChild.getAttributes().item(attrIndex).getNodeName();
							// An attribute the target already has keeps its value. Only missing
							// attributes are copied over.
							if(trgChild.getAttributes().getNamedItem(srcAttrName) == null) {
								((Element)trgChild).setAttribute(srcAttrName, srcChild.getAttributes().item(attrIndex).getNodeValue());
							}
						}
						
						// Continue with the merge one level further down on the hierarchy
						nodeMerge( srcChild, trgChild );
					}
				}
			}
		}
    }
    
    /**
     * Extracts a node's local name
     * @param n	the node to extract the name from.
     * @return	the name.
     */
    private String getLocalNodeName(final Node n ) {
    	final int i = n.getNodeName().indexOf(':');
    	return i == -1 ? n.getNodeName() : n.getNodeName().substring(i+1);
	}
}
