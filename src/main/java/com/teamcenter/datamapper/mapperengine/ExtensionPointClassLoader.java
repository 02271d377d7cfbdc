package com.teamcenter.datamapper.mapperengine;

import com.teamcenter.datamapper.mapperengine.extension.MapperEngineExtensionPoint;
import com.teamcenter.datamapper.utils.Registry;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Runs the configured extensions at each hook: internal ones always before user ones, each list in
 * its configured order.
 */
public final class ExtensionPointClassLoader
{

    /**
     * Stays null until load() finds a list; while null the hooks skip it.
     */
    private MapperEngineExtensionPoint[] userExtensions_ = null;
    
    private MapperEngineExtensionPoint[] internalExtensions_ = null;

    private static final Registry REGISTRY = Registry.getRegistry("com.teamcenter.datamapper.mapperengine.mapperengine");

    /**
     * Constructor for ExtensionPointClassLoader.
     */
    public ExtensionPointClassLoader()
    {
    }

    /**
     * Loads the implementer classes from mapperengine.properties file.
     */
    public void load()
    {
    	// Must run before the hooks; until then both arrays are null and every hook leaves its
    	// input unchanged.
    	String internalExtensionClassList = REGISTRY.getString("internalExtensionClasses");
     
        // A null value, or one equal to the key name, means the list is not configured.
        if (internalExtensionClassList != null && !internalExtensionClassList.equals("internalExtensionClasses"))
        	internalExtensions_ = parseExtensionAndLoadClasses(internalExtensionClassList);
        
        String userExtensionClassList = REGISTRY.getString("userExtensionClasses");
        
        if (userExtensionClassList != null && !userExtensionClassList.equals("userExtensionClasses"))
            userExtensions_ = parseExtensionAndLoadClasses(userExtensionClassList);        
    }

    public void controlFileReader(Document controlFile,
            MapperEngineManager mapperEngineManager)
    {
    	if (internalExtensions_ != null)
    	{
	        for (int inx = 0; inx < internalExtensions_.length; inx++)
	        {
	        	internalExtensions_[inx].controlFileReader(controlFile, mapperEngineManager);
	        }        		        		    		
    	}
        
    	if (userExtensions_ != null)
    	{
	        for (int inx = 0; inx < userExtensions_.length; inx++)
	        {
	            userExtensions_[inx].controlFileReader(controlFile, mapperEngineManager);
	        }        		        		    		
    	}        	
    }

    public Document postProcessing(Document inputDom, Document resultDom)
    {
    	
    	if (internalExtensions_ != null)
    	{
	        for (int inx = 0; inx < internalExtensions_.length; inx++)
	        {
	            // Chained: each extension gets the previous one's result, and whatever it returns,
	            // null included, is passed on.
	            resultDom = internalExtensions_[inx].postProcessing(inputDom, resultDom);
	        }   
    	}
    	if (userExtensions_ != null)
    	{
	        for (int inx = 0; inx < userExtensions_.length; inx++)
	        {
	            resultDom = userExtensions_[inx].postProcessing(inputDom, resultDom);
	        }
        }
        return resultDom;
    }

    public Document transformDocument(Document scopedDoc, Document partialTransformedDoc, Node factor)
    {
    	if (internalExtensions_ != null)
    	{
	    	for (MapperEngineExtensionPoint internalExtension : internalExtensions_)    	
			{
	            // Same chaining as postProcessing: every extension sees the document produced by
	            // the one before it.
	            partialTransformedDoc = internalExtension.transformDocument(scopedDoc, partialTransformedDoc, factor);
	        }
    	}
        if (userExtensions_ != null)
        {
	        for (MapperEngineExtensionPoint userExtension : userExtensions_)
	    	{
	            partialTransformedDoc = userExtension.transformDocument(scopedDoc, partialTransformedDoc, factor);
	        }       
        }    
        
        return partialTransformedDoc;
    }

    /**
     * Splits the semicolon separated class list and instantiates each extension class.
     */
    private static MapperEngineExtensionPoint[] parseExtensionAndLoadClasses(String classList)
    {
        // A blank list gives an empty array rather than null.
        classList = classList.trim();
		//proceed only if the length is more than 0 : i.e. ; list is present     
        if (classList.length() > 0)
        {
            // Entries are trimmed, so " A ; B " gives class names "A" and "B".
            String[] classNames = classList.split(";");
            MapperEngineExtensionPoint[] extensions = new MapperEngineExtensionPoint[classNames.length];
            
            for (int i = 0; i < classNames.length; i++)
            {
                classNames[i] = classNames[i].trim();
                // Each class is created with no constructor arguments.
                extensions[i] = (MapperEngineExtensionPoint) REGISTRY.newInstanceFor(classNames[i], new Object[0]);
            }
            
            return extensions;
        }
        
        return new MapperEngineExtensionPoint[0];
    }
}
