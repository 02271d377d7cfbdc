package com.teamcenter.datamapper.mapperengine;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Utility class to simplify the generation of unique local identifiers.
 */
public class IdentityManager {
	private int nextId_;

	/**
	 * @param masterDoc	Generate a unique id greater than any id found in this master document.
	 *
	 * @param identityAttribute The attribute that contains the identity.
	 * @param identityPattern The pattern of a valid local id; its first group holds the number.
	 */
	public IdentityManager(final Document masterDoc, final String identityAttribute, final String identityPattern) {
		// getElementsByTagName returns only descendants, so an id on the document element itself
		// is not considered.
		final NodeList allSubElements = masterDoc.getDocumentElement().getElementsByTagName("*");
		final Pattern p = Pattern.compile(identityPattern);
		int maxId = 0;
		for(int nlx = 0, length = allSubElements.getLength(); nlx < length; nlx++) {
			Element element = (Element) allSubElements.item(nlx);
			String elemId = element.getAttribute(identityAttribute);
			Matcher m = p.matcher(elemId);
			// find() accepts a match anywhere in the value. Group 1 must hold digits that fit in
			// an int, or parseInt throws. A missing attribute reads as "" and is skipped when the
			// pattern does not match it.
			if(m.find()) {
				maxId = Math.max(maxId, Integer.parseInt(m.group(1)));
			}
		}
		// If nothing matches, numbering starts at 1. If the highest id is 7, the first call
		// returns 8.
		nextId_ = maxId + 1;
	}

	public IdentityManager(final int nextId) {
		nextId_ = nextId;
	}

	public int getNextId() {
		// Post-increment returns the current id and then advances, so no id is returned twice by
		// one manager.
		return nextId_++;
	}
}
