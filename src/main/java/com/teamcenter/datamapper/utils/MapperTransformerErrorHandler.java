package com.teamcenter.datamapper.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

/**
 * An error listener that logs errors that could occur during an XSLT transformation.
 *
 */
public class MapperTransformerErrorHandler implements ErrorListener {
	private Logger logger_;

    /**
     * The logger is used on every report, so it must not be null.
     */
    public MapperTransformerErrorHandler(Logger logger) {
        logger_ = logger;
    }
    @Override
    public void warning(TransformerException exception) {
        // ignore the warning issued when running an XSLT 1.0 stylesheet on an XSLT 2.0 processor
    	if(!"Running an XSLT 1.0 stylesheet with an XSLT 2.0 processor".equals(exception.getMessage())) {
    		logger_.log(Level.WARNING, exception.getMessage(), exception);
    	}
    }

    @Override
    public void error(TransformerException exception) throws TransformerException {
        // Rethrowing ends the transformation, and the caller gets the exception.
        logger_.log(Level.SEVERE, exception.getMessage(), exception);
        // We want to throw the error, as this will give a good indication of
        // what problem actually is.
        throw exception;
    }

    @Override
    public void fatalError(TransformerException exception) throws TransformerException {
        logger_.log(Level.SEVERE, exception.getMessage(), exception);
        throw exception;
    }
}
