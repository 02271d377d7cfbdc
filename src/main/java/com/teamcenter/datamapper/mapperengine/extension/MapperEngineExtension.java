package com.teamcenter.datamapper.mapperengine.extension;

import com.teamcenter.datamapper.mapperengine.MapperEngineManager;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Default base for extension point implementations. postProcessing and transformDocument
 * return the given result document unchanged; controlFileReader must be implemented.
 * Use as a base class for implementations only concerned with processing in a few extension points.
 */
public abstract class MapperEngineExtension implements MapperEngineExtensionPoint
{

    /* (non-Javadoc)
     * @see com.teamcenter.datamapper.mapperengine.extension.MapperEngineExtensionPoint#controlFileReader(org.w3c.dom.Document, com.teamcenter.datamapper.mapperengine.MapperEngineManager)
     */
    @Override
    abstract public void controlFileReader(Document aCtlDoc, MapperEngineManager aMapperEngine);

    /* (non-Javadoc)
     * @see com.teamcenter.datamapper.mapperengine.extension.MapperEngineExtensionPoint#postProcessing(org.w3c.dom.Document, org.w3c.dom.Document)
     */
    @Override
    public Document postProcessing(Document aSourceDoc, Document aResultDoc)
    {
        // The result document is returned as given, and the source document is not read. An
        // extension that does not override this leaves post-processing unchanged.
        return aResultDoc;
    }

    /* (non-Javadoc)
     * @see com.teamcenter.datamapper.mapperengine.extension.MapperEngineExtensionPoint#transformDocument(org.w3c.dom.Document, org.w3c.dom.Document, org.w3c.dom.Node)
     */
    @Override
    public Document transformDocument(Document aScopedDoc, Document aPartialTransformedDoc, Node aFactor)
    {
        // The partly transformed document is passed through, and the scoped document and factor
        // are ignored. Overriding this is the only way to move nodes.
        return aPartialTransformedDoc;
    }

}
