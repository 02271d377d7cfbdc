/*
 * Holds one factor's id, template id, name, depth and version, all set at construction, plus a
 * document attached later; accessors return the name, the version, the depth as text and a
 * combined sub-factor id.
 */
package com.teamcenter.datamapper.mapperengine;

import org.w3c.dom.Document;

/**
 * <p>
 * The ScopedFactor class stores the scoped data for an individual factor
 * referenced in the MBOM specification.
 * 
 */
public class ScopedFactor {

	int factorId;
	String factorName;
	String factorTemplateId;
	int factorDepth;
	String factorVersion;
	
	/**
	 * Stays null until setScopedDoc is called, so getScopedDoc can return null before then.
	 */
	Document scopedDoc;
	
	/**
	 * Template id comes before name here, unlike the field order.
	 */
	public ScopedFactor (int id, String templateId, String name, int depth, String version) {
		
		this.factorId = id;
		this.factorTemplateId = templateId;
		this.factorName = name;
		this.factorDepth = depth;
		this.factorVersion = version;
	}

	
	public Document getScopedDoc () {
		return this.scopedDoc;
	}


	public String getSubFactorId() {
		// Name "A" with template id "T1" gives "A_T1"; a null part is written as "null".
		return this.factorName + "_" + this.factorTemplateId;
	}


	public void setScopedDoc(Document scopedDoc) {
		this.scopedDoc = scopedDoc;		
	}


	public String getDepth() {
		return String.valueOf (this.factorDepth);
	}


	public String getName() {
		return this.factorName;
	}
	
	public String getVersion() {
		return this.factorVersion;
	}
}
