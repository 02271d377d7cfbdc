package com.teamcenter.datamapper.config;

/**
 * Constant holder for config property names; lookups in java.util.Properties are case-sensitive,
 * so values must match exactly.
 */
public final class SystemProperties
{

    /**
     * Never instantiated; holds constants only.
     */
    private SystemProperties()
    {
    }

    public static final String GS_IDENTITY_INDIRECTION_IN_SOURCE = "gsIdentityIndirectionInSource";

    public static final String GS_IDENTITY_INDIRECTION_IN_TARGET = "gsIdentityIndirectionInTarget";

	public static final String IDEAS_CAD_OCCR_FIX_REQUIRED = "ideasCadOccrFixRequired";

	public static final String CATIA_MULTI_OCCR_FIX_REQUIRED = "catiaMultiOccrFixRequired";
		
	public static final String CATIA_MULTI_DRAWING = "catiaMultipleDrawings";
		
	public static final String NEW_ITEM_FIX_REQUIRED = "newItemFixRequired";
	
	public static final String NEW_ITEM_FIX_PRO_REQUIRED = "newItemFixProRequired";	

    public static final String PSOCCURRENCE_QTY_FIX_REQUIRED = "PSOccurrenceQtyFixRequired";
    
    public static final String NEW_ITEM_FIX_CATIA_REQUIRED = "newItemFixCatiaRequired";

    public static final String ASSMSTRC_QTY_FIX_REQUIRED = "assmStrcQtyFixRequired";
    
    public static final String GMSCROSSFACTORSETATTRS = "GMSCrossFactorSetAttrs";

    public static final String GMSCROSSFACTORGETATTRS = "GMSCrossFactorGetAttrs";


	public static final String AUTHORIZING_DOCS_HANDLER = "authorizingDocsHandler";
    
    public static final String PSALTERNATE_LIST_HANDLER = "PSAlternateListHandler";
    
    public static final String LICENSE_LIST_HANDLER = "licenseListHandler";
    
    /**
     * Same key string as ASSMSTRC_QTY_FIX_REQUIRED, so both constants read and write one property.
     */
    public static final String ASSMSTR_QTY_FIX_REQUIRED = "assmStrcQtyFixRequired";
    
    public static final String ENT_LIST_OF_VALUES_HANDLER = "entListOfValuesHandler";

	public static final String LAST_MODIFIED_DATE_FIX_REQUIRED = "lastModifiedDateFixRequired";
    
    public static final String MULTI_OCCR_FIX_REQUIRED = "multiOccrFixRequired";
    
    public static final String  PROE_DTMDLSTC_FIX_REQUIRED= "proeDtMdlStcFixRequired";
    
    public static final String VERSION_SETTING_REQUIRED = "versionSettingRequired";

	public static final String IDENTITY_ATTRIBUTE_NAME = "identityAttributeName";
    
    public static final String SHOW_FILTERING = "showFiltering";

    public static final String ELEM_COMPARATOR = "elemComparator";
    
    public static final String HEADER_HANDLER = "HeaderHandler";
    
    public static final String SHARED_MULTI_OCCURRENCE_HANDLER = "sharedMultiOccurrenceHandler";
}
