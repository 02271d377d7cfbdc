package com.teamcenter.datamapper.mapperengine.extension;

import com.teamcenter.datamapper.mapperengine.MapperEngineManager;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Class enforces well-defined extension points defined in the Mapper Engine runtime.
 *
 */

public interface MapperEngineExtensionPoint
{

    /**
     * Called before document specific options are loaded from the control document.
     * Allows a plugin to set up its specified options each time the mapper engine must
     * process a document. (Highly useful if multiple data sources require different plugins
     * and different sets of options settings respectively.)
     * 
     * @param aCtlDoc - control document specified by the operator
     * @param aMapperEngine - the mapper engine processing the document
     */
    public abstract void controlFileReader(Document aCtlDoc, MapperEngineManager aMapperEngine);

    /**
     * Called after the result document has been generated and before it is passed to the 
     * DocumentWriter to generate the target file.
     * 
     * Method allows manipulation of the 'resultDoc' which can perform source specific 
     * operations such as generating return statements that are not generated explicitly 
     * from data in the result elements of the source document. 
     * 
     * @param sourceDoc
     * @param resultDoc
     * @return the result document
     */
    public abstract Document postProcessing(Document sourceDoc, Document resultDoc);

    /**
     * Called after Mapper Engine transformation of scoped markup
     * and before it is passed to the DocumentBuilder.
     * 
     * Method allows manipulation of the nodes being copied to the 'resultDoc'.
     * 
     * This is accomplished through using the contextual 'factor' node being processed to determine
     * different placement of the nodes currently being copied.
     * 
     * @param scopedDoc, partialTransformDoc, factor
     * @return Document with nodes potentially remapped to different locations.
     */
    public abstract Document transformDocument(Document scopedDoc, Document partialTransformDoc, Node factor);

}
