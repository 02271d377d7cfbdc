/*
 * Turns SAX parser callbacks into log records on the logger given at construction. Each message
 * lists the line, system identifier and text of the parse exception. Warnings are only logged, so
 * parsing goes on. Errors and fatal errors are logged at SEVERE and then rethrown, which ends the
 * parse.
 */
package com.teamcenter.datamapper.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class MapperParserErrorHandler implements ErrorHandler {
    private Logger logger;

    public MapperParserErrorHandler(Logger logger) {
        this.logger = logger;
    }
    
    /**
     * Handler for SAX warnings.
     */
    @Override
    public void warning (SAXParseException exception) throws SAXException {
    	final String errorMsg = new StringBuilder("**Parsing Warning**\n")
    		.append("  Line:    ").append(exception.getLineNumber()).append("\n")
    		.append("  URI:     ").append(exception.getSystemId()).append("\n")
    		.append("  Message: ").append(exception.getMessage()).toString();
    	// The exception goes along so its stack trace reaches the log, and returning normally lets
    	// the parser continue.
    	logger.log(Level.WARNING, errorMsg, exception);
     }

     /**
      * Handler for SAX errors.
      */
    @Override
     public void error(SAXParseException exception) throws SAXException {
    	final String errorMsg = new StringBuilder("**Parsing Error**\n").append("  Line:    ").append(exception.getLineNumber()).append("\n")
    			.append("  URI:     ").append(exception.getSystemId()).append("\n").append("  Message: ").append(exception.getMessage())
    			.toString();
    	logger.log(Level.SEVERE, errorMsg, exception);
     // We want to throw the error, as this will give a good indication of
     // what problem actually is.
     throw exception;
     }

     /**
      * Handler for SAX fatal errors.
      */
     @Override
    public void fatalError(SAXParseException exception) throws SAXException {
    	final String errorMsg = new StringBuilder("**Parsing Fatal Error**\n").append("  Line:    ").append(exception.getLineNumber()).append("\n")
    			.append("  URI:     ").append(exception.getSystemId()).append("\n").append("  Message: ").append(exception.getMessage())
    			.toString();
    	logger.log(Level.SEVERE, errorMsg, exception);
         // Rethrowing the same exception hands it back to the parser's caller unchanged.
         throw exception;
     }
}
