/*
 * Finds the GSIdentity element inside a DOM element under its unprefixed, plm: or tce: tag name,
 * and reads or writes that element's elemId attribute. Every lookup goes through
 * getNamedChildElement, so each getter returns null when no such element exists.
 */
package com.teamcenter.datamapper.utils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GSIdentityUtil {
    public static final String ELEM_ID_ATTR_NAME = "elemId";
    public static final String LABEL_ATTR_NAME = "label";
    public static final String GSID_SPLIT_TOKEN_ATTR_NAME = "split_token";
    public static final String GSID_SEED_ATTR_NAME = "suggestedIdSeed";
    public static final String GSID_SEED_OFFSET_ATTR_NAME = "suggestedSeedOffset";

    /**
     * Holds the same attribute name as GSID_SEED_ATTR_NAME.
     */
    public static final String GSID_ID_SUGGEST_SEED_ATTR_NAME = "suggestedIdSeed";

    public static final String GSID_CLASS_ATTR_NAME = "class";
    public static final String GSID_SUBLABEL_ATTR_NAME = "sublabel";
    public static final String GSID_SYSTEM_ATTR_NAME = "system";

    public static final String GSIDENTITY_ELEMENT_NAME = "GSIdentity";
    public static final String PLM_GSIDENTITY_ELEMENT_NAME = "plm:GSIdentity";
    public static final String TCE_GSIDENTITY_ELEMENT_NAME = "tce:GSIdentity";

    public static Element getNamedChildElement(final String name, final Element element) {
        // getElementsByTagName searches all descendants in document order, not only direct
        // children, and compares the full tag name, so a prefixed identity never matches the
        // unprefixed name; the first hit wins.
        final NodeList nodeList = element.getElementsByTagName(name);
        if ((nodeList == null) || (nodeList.getLength() < 1))
            return null;
        else
            return (Element) nodeList.item(0);
    }

    public static Element getUnprefixedIdentityElement(final Element element) {
        return getNamedChildElement(GSIDENTITY_ELEMENT_NAME, element);
    }

    public static Element getPlmIdentityElement(final Element element) {
        return getNamedChildElement(PLM_GSIDENTITY_ELEMENT_NAME, element);
    }

    public static Element getTceIdentityElement(final Element element) {
        return getNamedChildElement(TCE_GSIDENTITY_ELEMENT_NAME, element);
    }

    public static String getUnprefixedIdentity(final Element element) {
		final Element identityElement = getUnprefixedIdentityElement(element);
		// DOM getAttribute gives an empty string for a missing attribute, so null here means only
		// that the identity element itself is absent.
		return identityElement == null ? null : identityElement.getAttribute(ELEM_ID_ATTR_NAME);
	}

	public static String getPlmIdentity(final Element element) {
		final Element identityElement = getPlmIdentityElement(element);
		return identityElement == null ? null : identityElement.getAttribute(ELEM_ID_ATTR_NAME);
	}

	public static String getTceIdentity(final Element element) {
		final Element identityElement = getTceIdentityElement(element);
		return identityElement == null ? null : identityElement.getAttribute(ELEM_ID_ATTR_NAME);
	}

    /**
     * Writes only to the first matching descendant; when there is none the call does nothing and
     * creates no element.
     */
    public static void setUnprefixedIdentity(final Element element, final String idString) {
        final NodeList nodeList = element.getElementsByTagName(GSIDENTITY_ELEMENT_NAME);
        if ((nodeList != null) && (nodeList.getLength() >= 1)) {
            ((Element) nodeList.item(0)).setAttribute(ELEM_ID_ATTR_NAME, idString);
        }
    }
}
