package com.teamcenter.datamapper.mapperengine;

import com.teamcenter.datamapper.config.SystemConfig;
import com.teamcenter.datamapper.utils.Registry;

/**
 * The <code>Filter</code> class stores the data that will be used to
 * determine the behavior that the <code>FactorReader</code> should
 * have for each <code>Factor</code> it is reading from the
 * control file. The data that the <code>Filter</code> contains helps
 * the <code>FactorReader</code> determine which of the Source Document nodes
 * should be mapped to a particular Master Document node and what attributes
 * should be mapped from the Source Document node to the Master Document
 * node.
 * <p>The <code>Filter</code> is comprised of two key pieces of data. 
 * This first piece of data is the primary attribute defined for the filter.
 * The primary attribute holds the identity of the attribute which should
 * be read from the Source Document for an element.  The second piece of data 
 * is the secondary XPath that is used to take the primary attribute from the 
 * Source Document element and apply it to a node found in the Master Document
 * to determine the parent node in the Master Document that the Source
 * Document element should be a child of. 
 * 
 */
public class Filter
{
	/** Name of the resource bundle used by Filter */
	private static final Registry REGISTRY =
		Registry.getRegistry("com.teamcenter.datamapper.mapperengine.mapperengine");

	// Access to xml tags and attributes for Filters in the controlFile
	static final String ELEMENT_NAME = REGISTRY.getString("filterElemName");
	/**
	 * The control-file tag and attribute names are read from the registry once, when the class
	 * loads. toString writes a subset of these names back out.
	 */
	static final String ID_ATTR = REGISTRY.getString("filterId");
	static final String PARENT_ATTR = REGISTRY.getString("filterParentClause");
	static final String MULTIPLE_ATTR = REGISTRY.getString("filterIsMultiple");
	static final String PRIMARY_IS_MULTIPLE_ATTR =
		REGISTRY.getString("filterPrimaryIsMultiple");
	static final String SECONDARY_IS_MULTIPLE_ATTR =
		REGISTRY.getString("filterSecondaryIsMultiple");
	static final String DELIM_ATTR = REGISTRY.getString("filterDelimeter");
	static final String PRIMARY_DELIM_ATTR =
		REGISTRY.getString("filterPrimaryDelimeter");
	static final String SECONDARY_DELIM_ATTR =
		REGISTRY.getString("filterSecondaryDelimeter");
	static final String REQUIRED_ATTR =
		REGISTRY.getString("filterIsRequired");
	static final String PRIMARY_ATTR =
		REGISTRY.getString("filterPrimaryAttr");
	static final String PRIMARY_XPATH_ATTR =
		REGISTRY.getString("filterPrimaryXPath");
	static final String SECONDARY_XPATH_ATTR =
		REGISTRY.getString("filterSecondaryXPath");

	
	private int filterId_;
	private int parentId_;
	private boolean primaryContainsMultipleRefs_;
	private boolean secondaryContainsMultipleRefs_;
	/**
	 * Both delimiters default to a single space. getXPath appends the secondary delimiter into the
	 * Master Document lookup expression.
	 */
	private String primaryDelimeter_ = " ";
	private String secondaryDelimeter_ = " ";
	/**
	 * These fields start as empty strings, not null, so getSecondaryAttribute and getXPath can run
	 * before the setters are called.
	 */
	private String primaryAttr_ = "";
	private String secondaryXPath_ = "";
	private boolean isRequired_;
	/**
	 * This stays null until it is set. With gsIdentityIndirectionInSource enabled, the prefix is
	 * concatenated into the XPath, and a null prefix would be inserted as the text "null".
	 */
	private String gsIdentityNamespacePrefix_;
	
	/**
	 * Returns the Primary Attribute in the Source Document that will 
	 * used to evaluate if an XML elements in the Source Document
	 * should be mapped to an XML element in the Master Document.
	 * 
	 * @return primary attribute name
	 */
	public String getPrimaryAttribute()
	{
		return this.primaryAttr_;
	}
	
	/**
	 * Set the primary attribute to use for Source Document element filtering.
	 * 
	 * @param attr -	The primary attribute.
	 */
	public void setPrimaryAttribute( String attr )
	{
		this.primaryAttr_ = attr;
	}
	
	/**
	 * Get the attribute name defined in the secondaryXPath.
	 * 
	 * @return attribute name in the secondaryXPath
	 */
	public String getSecondaryAttribute()
	{
		// If there isn't an @ or there is but it is not the last item
		// in the XPath then there is no secondary attribute
		int indx = this.getSecondaryXPath().lastIndexOf( '@' );
		
		String derived = "";
		// An @ counts as the secondary attribute only if it comes after the last ]. For example,
		// "Part[@type='x']/@puid" yields "puid", while "Part[@puid]" yields "". With neither
		// character present, both indexes are -1 and the result is "".
		if( indx > this.getSecondaryXPath().lastIndexOf( ']' ) )
		{
			// There is a secondary attribute
			derived = this.getSecondaryXPath().substring( indx+1 );
		}
		
		return derived;
	}
	
	/**
	 * Returns the ID value for this filter. This value is defined in
	 * the Map Controller File.
	 * 
	 * @return value of filter ID
	 */
	public int getFilterId()
	{
		return this.filterId_;
	}
	
	/**
	 * Set the map control file filter ID for the filter.
	 * 
	 * @param filterId -	the ID value for the filter.
	 */
	public void setFilterId( int filterId )
	{
		this.filterId_ = filterId;
	}
	
	/**
	 *  Returns the delimiter used on the Source Document to separate
	 * multiple data values stored in a single attribute in the
	 * Source Document.
	 * <p>For example if "Node X" in the Source Document has a primary
	 * attribute, "attr1" that contains multiple data values 
	 * <p>UUID_1\r\nUUID_2
	 * <p>Then the "\r\n" is the delimiter used
	 * to separate the two values and this term should be returned
	 * by this function.
	 * 
	 * @return primary delimiter
	 */
	public String getPrimaryDelimeter()
	{
		return this.primaryDelimeter_;
	}
	
	/**
	 * Set the delimiter used to separate multiple data values in the
	 * Source Document attribute feeding this Filter()
	 * 
	 * @param delimeter
	 */
	public void setPrimaryDelimeter( String delimeter )
	{
		this.primaryDelimeter_ = delimeter;
	}
	
	/**
	 * Returns the delimiter used on the Master Document to separate
	 * multiple data values stored in a single attribute in the
	 * Master Document.
	 * <p>For example if "Node X" in the Master Document has a secondary
	 * attribute, "attr1" that contains multiple data values 
	 * <p>UUID_1\r\nUUID_2
	 * <p>Then the "\r\n" is the delimiter used
	 * to separate the two values and this term should be returned
	 * by this function.
	 * 
	 * @return secondary delimiter
	 */
	public String getSecondaryDelimeter()
	{
		return this.secondaryDelimeter_;
	}
	
	/**
	 * Set the delimiter used to separate multiple data values in the
	 * Master Document attribute feeding this Filter()
	 * 
	 * @param delimeter
	 */
	public void setSecondaryDelimeter( String delimeter )
	{
		this.secondaryDelimeter_ = delimeter;
	}
	
	/**
	 * Returns <i>true</i> if the primary attribute is a reference
	 * attribute that contains multiple reference values.
	 * 
	 * @return contains multiple refs flag
	 */
	public boolean primaryAttributeIsMultipleReference()
	{
		return this.primaryContainsMultipleRefs_;
	}
	
	/**
	 * Returns <i>true</i> if the secondary attribute is a reference
	 * attribute that contains multiple reference values.
	 * 
	 * @return contains multiple refs flag
	 */
	public boolean secondaryAttributeIsMultipleReference()
	{
		return this.secondaryContainsMultipleRefs_;
	}
	
	public void setPrimaryContainsMultipleReferences( boolean multipleRef )
	{
		this.primaryContainsMultipleRefs_ = multipleRef;
	}
	
	public void setSecondaryContainsMultipleReferences( boolean multipleRef )
	{
		this.secondaryContainsMultipleRefs_ = multipleRef;
	}
	
	/**
	 * Returns the parent ID for this filter. This value is defined in
	 * the Map Controller File.
	 * 
	 * @return parent Filter id.
	 */
	public int getParentId()
	{
		return this.parentId_;
	}
	
	/**
	 * Sets this filter's parent filter ID. This value is defined in
	 * the Map Controller File.
	 * 
	 * @param parentId the parent Filter id.
	 */
	public void setParentId( int parentId )
	{
		this.parentId_ = parentId;
	}
	
	/**
	 * Adds GSIdentity indirection to an xpathString.
	 * 
	 * @param xpathString
	 * @param sourceConfig
	 * @return xpath with included GSIdentity if that was configured.
	 */
	private String addGSIdIndirectionToXPath(final String xpathString, final SystemConfig sourceConfig ) {
		String newXpathString = xpathString;
		// Every @elemId step is redirected through a GSIdentity child. For example, with prefix
		// "gs", "Item/@elemId" becomes "Item/./gs:GSIdentity/@elemId". An @elemId at position 0 is
		// not rewritten, because the loop requires index > 0.
		if(sourceConfig.getProperty( "gsIdentityIndirectionInSource", false )) {
			int index = 0;
			index = newXpathString.lastIndexOf( "@elemId");
			// The matches are handled from the last one backwards. Each insertion only shifts text
			// after the current index, so the earlier positions that are still to be visited stay
			// valid.
			while(index > 0) {
				String part1 = newXpathString.substring( 0, index );
				String part2 = newXpathString.substring( index );
				newXpathString = part1 
						+ "./" + getGsIdentityNamespacePrefix() + ":GSIdentity/" 
						+ part2;
				// Text before index is unchanged by the insertion, so searching from index-1 finds
				// the next earlier @elemId in the new string.
				index = newXpathString.lastIndexOf( "@elemId",index-1 );
			}
		}
		return newXpathString;
	}

	/**
	 * Extracts the XPath of the master file part that this mapping is looking for.
	 * 
	 * @param sourceConfig
	 * @return The Xpath of the master file part that this mapping is looking for.
	 */
	public String getMasterXPath(final SystemConfig sourceConfig ) {
		// The attribute step is kept here, unlike in getXPath, so this path still selects the
		// attribute.
		return addGSIdIndirectionToXPath(getSecondaryXPath(), sourceConfig);
	}
	
	/**
	 * Creates the XPath that is used for lookup in the Master Document.
	 * If the attributeValue is null or empty string then the 
	 * xpath will look for any value of the secondary attribute.
	 * 
	 * @param attributeValue
	 * @param sourceConfig
	 * @return XPath
	 */
	public String getXPath(final String attributeValue, final SystemConfig sourceConfig )
	{
		// For example, with secondary XPath "Part/@puid" and value "f#ABC", the single-valued form
		// gives "Part[@puid='ABC' or @puid='#ABC']". A null or empty value gives "Part[@puid]".
		final String secAttr = getSecondaryAttribute();
		StringBuffer xpathSBuf = new StringBuffer();
		
		if( ! secAttr.equals( "" ) )
		{ 
			if( attributeValue != null  && attributeValue.length() != 0 )
			{		
				// Only the text after the first # is kept, so "a#b#c" becomes "b#c".
				String unqualifiedAttributeValue = attributeValue;
				// Strip any qualifier up to and including the # symbol
				if(attributeValue.indexOf( "#" ) >= 0) 
				{
					unqualifiedAttributeValue = 
						attributeValue.substring( attributeValue.indexOf( "#" ) + 1 );
				}

				if( ! this.secondaryAttributeIsMultipleReference() )
				{
					// Match the value with or without a leading # in the Master Document
					xpathSBuf.append( "[@" ).append( secAttr ).append("='");
					xpathSBuf.append( unqualifiedAttributeValue ).append("' or @");
					xpathSBuf.append( secAttr ).append("='#").append( unqualifiedAttributeValue ).append("']");
				} 
				else 
				{
					// concat puts the delimiter around the list so that every value in it, the first
					// and last too, has one on each side. For example, with a space delimiter,
					// "X ABC" becomes " X ABC ", which contains " ABC " but not " BC ". As in the
					// single-valued form, the value may also be listed with a leading #.
					String delimitedList = "concat('" + this.getSecondaryDelimeter() + "',@" + secAttr + ",'" + this.getSecondaryDelimeter() + "')";
					xpathSBuf.append( "[" );
						xpathSBuf.append( "contains(" ).append( delimitedList ).append( ",'" ).append( this.getSecondaryDelimeter() );
						xpathSBuf.append( unqualifiedAttributeValue ).append( this.getSecondaryDelimeter() ).append( "') or " );
						xpathSBuf.append( "contains(" ).append( delimitedList ).append( ",'" ).append( this.getSecondaryDelimeter() );
						xpathSBuf.append( "#" ).append( unqualifiedAttributeValue ).append( this.getSecondaryDelimeter() ).append( "')" );
					xpathSBuf.append( "]" );
				}
			}
			else
			{
				xpathSBuf.append( "[@" ).append( secAttr ).append( "]" );
			}
		}
				
		String str;
		// String.replace rewrites every "/@secAttr" occurrence. This turns the path from selecting
		// the attribute into selecting the element that owns it, filtered by the predicate.
		str = this.getSecondaryXPath().replace( "/@" + secAttr, xpathSBuf.toString() );

		// Now add the GSIdentity indirection if necessitated.
		str = addGSIdIndirectionToXPath(str, sourceConfig );
		
		return str;
	}

	/**
	 * Indicates if this Filter is required. If <i>true</i> then the
	 * parent Factor is a reference Factor that describes a reference that
	 * is required for a particular part of the Master Document to exist.
	 * If <i>false</i> no reference is required.
	 * 
	 * @return <i>true</i> if required, <i>false</i> if not required
	 */
	public boolean isRequired()
	{
		return this.isRequired_;
	}
	
	/**
	 * Set if this Filter is required. If <i>true</i> then the
	 * parent Factor is a reference Factor that describes a reference that
	 * is required for a particular part of the Master Document to exist.
	 * If <i>false</i> no reference is required.
	 * @param isRequired flag
	 */
	public void setRequired( boolean isRequired )
	{
		this.isRequired_ = isRequired;
	}
	
	/**
	 * Creates a <code>String</code> representation of a 
	 * <code>Filter</code> in the form of the Filter element
	 * of the Map Controller XML file.
	 * 
	 * @return String containing the Filter attributes and XPath
	 * that are specific to this Filter. 
	 */
	@Override
	public String toString()
	{
		// The delimiters and the GSIdentity prefix are not written, so this text does not carry
		// the whole filter state.
		StringBuffer sbuf = new StringBuffer( "<" );
		sbuf.append( ELEMENT_NAME ).append( " " );
		sbuf.append( ID_ATTR ).append( "=\"" );
			sbuf.append( this.getFilterId() ).append( "\" " );
		sbuf.append( PRIMARY_IS_MULTIPLE_ATTR ).append( "=\"" );
			sbuf.append( this.primaryAttributeIsMultipleReference() ).append( "\" " );
		sbuf.append( SECONDARY_IS_MULTIPLE_ATTR ).append( "=\"" );
			sbuf.append( this.secondaryAttributeIsMultipleReference() ).append( "\" " );
		sbuf.append( REQUIRED_ATTR ).append( "=\"" );
			sbuf.append( this.isRequired() ).append( "\" " );
		sbuf.append( PARENT_ATTR ).append( "=\"" );
			sbuf.append( this.getParentId() ).append( "\" " );
		sbuf.append( PRIMARY_ATTR ).append( "=\"" );
			sbuf.append( this.getPrimaryAttribute() ).append( "\" " );
		sbuf.append( SECONDARY_XPATH_ATTR ).append( "=\"" );
			sbuf.append( this.getSecondaryXPath() ).append( "\"" );
		sbuf.append( "/>" );
		
		return sbuf.toString();
	}

	/**
	 * Get secondary XPath Expression
	 * 
	 * @return Secondary XPath Expression
	 */
	public String getSecondaryXPath() {
		return secondaryXPath_;
	}

	/**
	 * Set the Filter Secondary XPath Expression.
	 * 
	 * @param secondaryXPath		// secondary XPath Expression
	 */
	public void setSecondaryXPath(String secondaryXPath) {
		this.secondaryXPath_ = secondaryXPath;
	}

	public String getGsIdentityNamespacePrefix() {
		return gsIdentityNamespacePrefix_;
	}

	public void setGsIdentityNamespacePrefix(String gsIdentityNamespacePrefix) {
		this.gsIdentityNamespacePrefix_ = gsIdentityNamespacePrefix;
	}
	
}
