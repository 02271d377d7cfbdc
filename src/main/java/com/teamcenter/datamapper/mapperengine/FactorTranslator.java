/*
 * Runs one factor against an input document on its own thread. translate logs a banner and asks
 * the factor for its scoped data. For each master element it then builds the scoped document,
 * applies the factor's stylesheet, passes the result through the extension-point class loader and
 * collects it in resultDocs_. Callers start the translators, call waitForThreads, then read
 * getResultDocs. completed_ is set only when run returns without an exception.
 */
package com.teamcenter.datamapper.mapperengine;

import com.teamcenter.datamapper.utils.MapperLog;
import com.teamcenter.datamapper.utils.XMLUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FactorTranslator extends Thread {
	Factor factor_;
	Document inputDoc_;
	/**
	 * Shared by translate and getResultDocs. Each translate call appends to the same list instead
	 * of starting a new one.
	 */
	List<Document> resultDocs_ = new ArrayList<Document>();
	MapperEngineManager mapperManager_;
	boolean completed_ = false;

	public FactorTranslator(Factor factor,Document inputDoc, MapperEngineManager manager)
	{
		factor_ = factor;
		inputDoc_ = inputDoc;
		mapperManager_ = manager;
	}

	@Override
	public void run()
	{
		try {
			translate();
		} catch (Exception ex) {
			MapperLog.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
			// Rethrowing ends the thread with completed_ still false. Any results added before the
			// failure stay in resultDocs_.
			throw new RuntimeException(ex);
		}
		completed_ = true;
	}

	List<Document> translate() throws Exception
    {
        String factorName = factor_.getName();
		MapperLog.getLogger().log(Level.INFO,MapperEngineManager.REGISTRY.getString("lineStr"));
        String msg = "  "+MapperEngineManager.REGISTRY.getString("factorStr")+" "+factorName;
		MapperLog.getLogger().log(Level.INFO,msg);
        MapperLog.getLogger().log(Level.INFO,MapperEngineManager.REGISTRY.getString("lineStr"));

		try {
			Map<Element, Set<Element>> scopedData = factor_.getScopedData(inputDoc_);
			if (scopedData.size()==0){
				msg=MapperEngineManager.REGISTRY.getString("noScopedDoc")+" "+factorName;
				MapperLog.getLogger().log(Level.INFO,msg);
				msg="    "+MapperEngineManager.REGISTRY.getString("checkFile");
				MapperLog.getLogger().log(Level.INFO,msg);
			}
			else{
				msg="    "+scopedData.size()+ " "+ MapperEngineManager.REGISTRY.getString("foundScopedDoc");
				MapperLog.getLogger().log(Level.INFO,msg);
				MapperLog.getLogger().log(Level.INFO," ");
			}

			for (Map.Entry<Element, Set<Element>> scopingEntry : scopedData.entrySet()) {
				Element thisMasterElement = scopingEntry.getKey();
				Set<Element> scopedNodes = scopingEntry.getValue();
				ScopedFactor scopedFactor = factor_.getOneScopedFactor(inputDoc_,thisMasterElement, scopedNodes);
				Document scopedDoc = scopedFactor.getScopedDoc();
				if(mapperManager_.isDebugEnabled())
				{
					// Debug copies are named by sub factor id, so two scoped factors with the same
					// id overwrite each other's file.
					XMLUtil.writeXmlFile(scopedDoc, mapperManager_.getDebugDir()+"/subscoped_"+ scopedFactor.getSubFactorId() + ".xml");
				}
				Document transformedDoc = factor_.transform(scopedFactor);
				transformedDoc.getDocumentElement().removeAttribute("xsi:schemaLocation");
				// The extension point gets the scoped input, the stylesheet output and the first
				// transformation document, and its return value replaces the transformed document.
				transformedDoc = mapperManager_.getExtensionPointClassLoader().transformDocument(scopedDoc, transformedDoc, factor_.getTransformation().get(0));
				if(mapperManager_.isDebugEnabled())
				{
					XMLUtil.writeXmlFile(transformedDoc, mapperManager_.getDebugDir()+"/Transferredsubscoped_"+ scopedFactor.getSubFactorId() + ".xml");
				}
				resultDocs_.add(transformedDoc);
				// Drops the map's reference to the finished scoped set while keeping the entry, so
				// the map size is unchanged during iteration.
				scopingEntry.setValue(null);// marked for gc
			}
		} catch (ScopedDataException exScp) {
			MapperLog.getLogger().log(Level.SEVERE, exScp.getMessage(),
					exScp);
			throw exScp;
		}
		return resultDocs_;
	}

	public List<Document> getResultDocs(){
		return resultDocs_;
	}

	/**
	 * Waits for each translator in collection order, polling join in 100 ms steps until the thread
	 * is no longer alive. Interruptions and other exceptions are swallowed, so this returns only
	 * after every thread has ended, whether it succeeded or failed.
	 */
	public static void waitForThreads(Collection<FactorTranslator> translators) {
		for(FactorTranslator translator: translators) {
			while(translator.isAlive()) try {
				translator.join(100); // wait for thread to complete.
			} catch(Exception ex) {
				// ignore
			}
		}
	}
	public Factor getFactor() {
		return factor_;
	}
}
