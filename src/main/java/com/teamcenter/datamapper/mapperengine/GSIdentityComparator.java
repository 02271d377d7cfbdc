package com.teamcenter.datamapper.mapperengine;

import java.util.Comparator;

import org.w3c.dom.Node;

/**
 * Compares two nodes by the label, split_token and system attributes of their GSIdentity child element.
 *
 */
public class GSIdentityComparator implements Comparator<Node>
{
    /**
     * InheritanceMerger uses this comparator as a TreeMap key order, so a result of 0 makes two
     * nodes the same key and merges them.
     */
    @Override
    public int compare(final Node n1, final Node n2) {
    	// If it's a reference, we just compare on attrName.
    	// We cannot be sure if it's an intra-file or an inter-file reference
    	// and we'ld rather keep both nodes.
        if("Reference".equals(getLocalNodeName(n1)) && "Reference".equals(getLocalNodeName(n2))) {
        	// Both Reference nodes must have an attrName attribute. getNamedItem returns null
        	// otherwise, and the call fails.
        	return n1.getAttributes().getNamedItem("attrName").getNodeValue().compareTo(n2.getAttributes().getNamedItem("attrName").getNodeValue());
        }
        
        // Starting at the first child means only direct children are searched for GSIdentity, not
        // deeper descendants.
        final Node gsId1 = findSubGsId(n1.getFirstChild());
        final Node gsId2 = findSubGsId(n2.getFirstChild());
        if(gsId1 != null && gsId2 != null) {
            // A label or system present on only one side counts as equal. A missing split_token
            // sorts before a present one.
            final int labelComp = compAttr("label", gsId1, gsId2, true);
            final int stComp = compAttr("split_token", gsId1, gsId2, false);
            return labelComp != 0 ? labelComp
                    : stComp != 0 ? stComp
                            : compAttr("system", gsId1, gsId2, true);
        } else {
        	// We've come here if
        	// Both n1 and n2 has no GSIdentity. => We can just compare the nodeName
        	// Or
        	// One and just one node has a GSIdentity element.

        	if(gsId1 == null && gsId2 == null) {
        		// The qualified node name is compared, so different prefixes make otherwise equal
        		// names differ.
        		return n1.getNodeName().compareTo(n2.getNodeName());
        	} else if (gsId1 == null) {
        		// n1 sorts before n2.
        		return -1;
        	} else {
        		// gsId2 == null
        		return 1;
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

	/**
     * Compare the attribute <attrName> of two GSIdentity nodes.
     * @param s	{@link String} The name of the attribute to compare.
     * @param gsid1
     * @param gsid2
     * @param isOneAbsentConsideredSame
     * @return the comparison result of the attribute values.
     */
    private int compAttr(final String s, final Node gsid1, final Node gsid2, final boolean isOneAbsentConsideredSame) {
        final Node attrNode1 = gsid1.getAttributes().getNamedItem(s);
        final Node attrNode2 = gsid2.getAttributes().getNamedItem(s);
        if(attrNode1 == null && attrNode2 == null) {
            return 0; // Both nodes are missing the attribute => They are equal as long as the other attributes are equal.
        } else if(attrNode1 == null || attrNode2 == null) {
            return isOneAbsentConsideredSame ? 0 : (attrNode1 == null ? -1 : 1); // Only one node has the attribute.
        } else {
            return attrNode1.getNodeValue().compareTo(attrNode2.getNodeValue());
        }
    }

    /**
     * Walks the following siblings until it finds a GSIdentity element or it runs out of nodes.
     * @param n the node to start from.
     * @return the GSIdentity node or <code>null</code> if none was found.
     */
    private Node findSubGsId(final Node n) {
        if(n == null) {
            return null;
        } else
            if("GSIdentity".equals(getLocalNodeName(n))) {
                return n;
            } else {
                return findSubGsId(n.getNextSibling());
            }
    }
}
