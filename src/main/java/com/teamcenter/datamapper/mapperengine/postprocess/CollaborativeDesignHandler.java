package com.teamcenter.datamapper.mapperengine.postprocess;

import com.teamcenter.datamapper.config.SystemConfig;
import com.teamcenter.datamapper.mapperengine.MapperEngineManager;
import com.teamcenter.datamapper.mapperengine.extension.MapperEngineExtension;
import com.teamcenter.datamapper.utils.MapperLog;
import com.teamcenter.datamapper.utils.XMLUtil;

import java.util.List;
import java.util.logging.Level;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This postprocessor is used for Catia export, to send the Cpd0CollaborativeDesign to the right place.
 *
 */
public class CollaborativeDesignHandler extends MapperEngineExtension
{
    private static final String TCFACTOR_CLASS = "TcFactor";
    private static final String CODES_CLASS = "Cpd0CollaborativeDesign";
    private static final String SCPHY_CLASS = "Ptn0SchemePhysical";
    private static final String DEITE_CLASS = "Cpd0DesignItemInstance";
    private static final String DENOM_CLASS = "Cpd0DENomenclature";

	private SystemConfig targetConfig_;

    /**
     * Fixed at false. When true, a snapshot is written to BEFORE-CDHandler.xml in the working
     * directory before any change.
     */
    private boolean debug_ = false;
    @Override
    public void controlFileReader(Document controlFile, MapperEngineManager mapperEngineManager) {
		this.targetConfig_	=	mapperEngineManager.getTargetConfig();
    }

	@Override
    public Document postProcessing(Document inputDoc, Document resultDoc) {

		//
		// Only do post-processing when:
		// 1. result Doc exists and is not empty
		// 2. targetConfig_ has property 'CollaborativeDesignHandler' set to true.
		//
		if (resultDoc != null && resultDoc.getDocumentElement() != null)
		{
			// Off unless the target config sets CollaborativeDesignHandler.
			if (targetConfig_.getProperty("CollaborativeDesignHandler",false))
			{
				if (debug_)
				{
					try
					{
						XMLUtil.writeXmlFile(resultDoc, "BEFORE-CDHandler.xml");
					}
					catch (Exception ex)
					{
						// A failed debug write is reported but does not stop the processing.
						System.err.println("failed to write BEFORE-CDHandler.xml");
					}
				}
				long start = System.currentTimeMillis();

				fixRootElem(resultDoc.getDocumentElement());
                moveCDIfNecessary(resultDoc.getDocumentElement());
					
                MapperLog.getLogger().log(Level.INFO, "Timed post-processor: CollaborativeDesignHandler took " + (System.currentTimeMillis() - start) + " milli-seconds.");
			}
		}

        return resultDoc;

    }

	/**
	 * In the result doc, fix the root element.
	 *
	 * @param docElem root element of the result doc.
     */
	private void fixRootElem(Element docElem) {
        docElem.setAttribute("format", "low_level");
        // Set as a plain attribute, this only changes how the root is serialized. The namespace
        // URIs of existing DOM nodes stay as they are.
        docElem.setAttribute("xmlns", "http://www.tcxml.org/Schemas/TCXMLSchema" ); // namespace URI
        docElem.removeAttribute("xmlns:ns0");
        docElem.removeAttribute("xmlns:n");
        docElem.removeAttribute("xmlns:xsi");
	}

	/**
	 * In the result doc, move
     * Cpd0CollaborativeDesign, Cpd0DesignItemInstance, Ptn0SchemePhysical, Cpd0DENomenclature
     * from the n-th factor (n > 1) to the 1st factor.
     * if the 1st factor already has Cpd0CollaborativeDesign, then do nothing.
     *
	 * @param docElem root element of the result doc.
     */
    private void moveCDIfNecessary(Element docElem) {
        Element firstFactor = null;
        // The companion references are reset per factor, so only companions of the factor that
        // holds the CollaborativeDesign are moved with it.
        Element CoDesElem = null;
        Element ScPhyElem = null;
        Element DeIteElem = null;
        Element DENomElem = null;
        int idx = 1;
	    List<Element> allElems = XMLUtil.getElementsByTagName(docElem, TCFACTOR_CLASS);
        for (Element element : allElems) // for each factor
        {
            if (firstFactor == null)
                firstFactor = element;
            ScPhyElem = DeIteElem = DENomElem = null;
            NodeList allSubElems = element.getChildNodes();
            int length = allSubElems.getLength();
            for (int nlx = 0; nlx < length; nlx++) {
                if (!(allSubElems.item(nlx) instanceof Element)) { continue; }
                Element subElem = (Element) allSubElems.item(nlx);
                // Matching is by local name, so prefixes do not matter. Elements created without
                // namespaces have a null local name and never match.
                String elemClass = subElem.getLocalName();
                if (CODES_CLASS.equals(elemClass))
                    CoDesElem = subElem;
                else if (SCPHY_CLASS.equals(elemClass))
                    ScPhyElem = subElem;
                else if (DEITE_CLASS.equals(elemClass))
                    DeIteElem = subElem;
                else if (DENOM_CLASS.equals(elemClass))
                    DENomElem = subElem;
            }
            if (CoDesElem != null) {
                if (idx == 1) {
                    if (debug_)
                        System.out.println("CollaborativeDesign already present in first factor.");
                }
                else {
                    // move to 1st factor.
                    firstFactor.getParentNode().insertBefore(CoDesElem, firstFactor);
                    if (ScPhyElem != null)
                        firstFactor.getParentNode().insertBefore(ScPhyElem, firstFactor);
                    if (DeIteElem != null)
                        firstFactor.getParentNode().insertBefore(DeIteElem, firstFactor);
                    if (DENomElem != null)
                        firstFactor.getParentNode().insertBefore(DENomElem, firstFactor);
                    if (debug_)
                        System.out.println("CD, etc. moved to 1st factor, from " + idx + "-th factor");
                }
                // Stops at the first factor holding a CollaborativeDesign, so any in later factors
                // are left where they are.
                return;
            }
            idx++;
        }
    }

}
