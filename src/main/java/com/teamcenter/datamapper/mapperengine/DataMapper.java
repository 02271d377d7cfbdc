package com.teamcenter.datamapper.mapperengine;

import com.teamcenter.datamapper.config.ConfigFileResolver;
import com.teamcenter.datamapper.utils.MapperLog;
import com.teamcenter.datamapper.utils.Registry;
import com.teamcenter.datamapper.utils.XMLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;

import org.w3c.dom.Document;

/**
 * Command-line entry point and static API for running a mapping from a control file.
 */
public class DataMapper
{

    public static final Registry REGISTRY = Registry.getRegistry("com.teamcenter.datamapper.mapperengine.mapperengine");

    /**
     * Set by processCommandLineArgs and read only by main; they are static, so they persist across
     * calls.
     */
    static String inputXmlFileName_ = null;

    static String mapControlFileName_ = null;

    static String outputXmlFileName_ = null;

    static String logFileName_ = null;

    static String sourceConfigFileName_ = null;

    static String targetConfigFileName_ = null;

    static String debugDirectoryPath_ = null;

    /**
     * Stays ALL unless -logLevel= is "severe" or "warning"; any other value leaves it unchanged.
     */
    static Level logLevel_ = Level.ALL;

    private static final String CONTROL_FILE_ARG = "-control=";

    private static final String INPUT_FILE_ARG = "-input=";

    private static final String OUTPUT_FILE_ARG = "-output=";

    private static final String SOURCE_CONFIG_ARG = "-sourceConfig=";

    private static final String TARGET_CONFIG_ARG = "-targetConfig=";

    private static final String LOG_FILE_ARG = "-log=";

    private static final String DEBUG_DIR_ARG = "-debug=";

    /**
     * Displays information for the usage of this class.
     */
    public static void displayUsage()
    {
        MapperLog.getLogger().log(Level.INFO, "*******************************");
        MapperLog.getLogger().log(Level.INFO, "      " + REGISTRY.getString("dataMapperArguments"));
        MapperLog.getLogger().log(Level.INFO, "*******************************");
        MapperLog.getLogger().log(Level.INFO, CONTROL_FILE_ARG + " " + REGISTRY.getString("mapperControlFile"));
        MapperLog.getLogger().log(Level.INFO, INPUT_FILE_ARG + " " + REGISTRY.getString("fileArgumentDescription"));
        MapperLog.getLogger().log(Level.INFO, OUTPUT_FILE_ARG + " " + REGISTRY.getString("fileArgumentDescription"));
        MapperLog.getLogger().log(Level.INFO, SOURCE_CONFIG_ARG + " " + REGISTRY.getString("sourceCfgArgDescription"));
        MapperLog.getLogger().log(Level.INFO, TARGET_CONFIG_ARG + " " + REGISTRY.getString("targetCfgArgDescription"));        
        MapperLog.getLogger().log(Level.INFO, LOG_FILE_ARG + " " + REGISTRY.getString("logFileArgDescription"));
        MapperLog.getLogger().log(Level.INFO, DEBUG_DIR_ARG + " " + REGISTRY.getString("debugArgDescription"));
        MapperLog.getLogger().log(Level.INFO, "");
        MapperLog
                .getLogger()
                .log(Level.INFO,
                        REGISTRY.getString("usageString") + " "
                                + CONTROL_FILE_ARG + "factor_control_file " + INPUT_FILE_ARG
                                + "input_xml_file_name " + OUTPUT_FILE_ARG + "output_xml_file_name "
                                + SOURCE_CONFIG_ARG + "source_config_file_name " + TARGET_CONFIG_ARG
                                + "target_config_file_name " + 
                                LOG_FILE_ARG
                                + "output_log_file_name");
        MapperLog.getLogger().log(Level.INFO, "*******************************");
    }





	/**
	 * Parse the mapper control file.
	 * 
	 * @param controlFileInputStream
	 *            The control file.
	 * @return The MapperEngineManager.PreparedControlFile object corresponding to the control file. This object can then be used in the
	 *         map(MapperEngineManager.PreparedControlFile controlFileObj, InputStream inputDocumentInputStream, OutputStream outputDocumentOutputStream,
	 *         OutputStream loggingOutputStream, ConfigFileResolver resolver) method.
	 * @throws MapperException
	 *             Thrown if there is a problem on parsing of the control file.
	 */
	public static MapperEngineManager.PreparedControlFile prepareControlFile(
			InputStream controlFileInputStream) throws MapperException {
		// A new manager for each call; the returned object can be passed to map().
		return new MapperEngineManager().prepareControlFile(controlFileInputStream);
	}



	public static void map(MapperEngineManager.PreparedControlFile controlFileObj,
							InputStream inputDocumentInputStream,
							OutputStream outputDocumentOutputStream,
							OutputStream loggingOutputStream,
							ConfigFileResolver resolver) throws MapperException 
						{
						try {
					// With no logging stream the current logger setup is kept.
					if (loggingOutputStream != null)
						MapperLog.initializeMapperLog(loggingOutputStream, logLevel_);
				
					MapperEngineManager mapEngManager = new MapperEngineManager();
					mapEngManager.setResolver(resolver);
				
					Document resDoc = mapEngManager.translate(controlFileObj, inputDocumentInputStream);
					// A null result writes nothing, leaving the output stream untouched.
					if (resDoc != null) {
						XMLUtil.writeXmlFile(resDoc, outputDocumentOutputStream);
					}
			} catch (MapperException e) {
					// MapperExceptions pass through unchanged; anything else is logged at SEVERE
					// and wrapped with the original as cause.
					throw e;
			} catch (Exception e) {
					/*
					 * unknown and unanticipated exception, we should log it and wrap as
					 * Mapper Exception to the caller.
					 */
					MapperException me = new MapperException("A problem occured").initCause(e);
					MapperLog.getLogger().log(Level.SEVERE, me.getMessage(), me);
					throw me;
			} finally {
					// With a null loggingOutputStream, flush throws and is swallowed, so
					// removeHandlers is not reached.
					try {
					loggingOutputStream.flush();
					MapperLog.removeHandlers();
					} catch (Exception e) {
					// Do nothing
					}
		}
	}	

	/**
	 * Maps an input XML document using the map control file.
	 * 
	 * @param factorControlInputStream
	 *            The InputStream of control file.
	 * @param inputDocumentInputStream
	 *            The InputStream of input file for processing.
	 * @param outputDocumentOutputStream
	 *            The OutputStream of transformation result.
	 * @param loggingOutputStream
	 *            The OutputStream of message output. Null value is acceptable.
	 * @param resolver
	 *            The resolver for config files.
	 * @throws Exception
	 *             An exception occurred.
	 */
    public static void map(InputStream factorControlInputStream, InputStream inputDocumentInputStream,
                    OutputStream outputDocumentOutputStream, OutputStream loggingOutputStream, ConfigFileResolver resolver) throws Exception
            {
                // The control file is parsed again on every call; prepare it once and use the
                // other overload to map many inputs with it.
                map(prepareControlFile(factorControlInputStream), inputDocumentInputStream, 
                        outputDocumentOutputStream, loggingOutputStream, resolver);
            }


	/**
	 * Main method of this class. This parses command line arguments, loads mapping definitions and invoke appropriate methods depending on the
	 * command line arguments.
	 * 
	 * @param args
	 *            Input XML file name and map control file name as command line arguments.
	 */
	public static void main(String[] args) throws Exception
    {
        try
        {
            // Logging starts before arguments are parsed so that "file not found" messages from
            // parsing get logged.
            MapperLog.initializeMapperLog(logLevel_);
            
            processCommandLineArgs(args);
            
            // Logging is set up again once -log and -logLevel are known, replacing the setup
            // above; with neither, the setup above stays.
            if (logFileName_ != null || !logLevel_.equals(Level.ALL))
            {
                MapperLog.removeHandlers();
                MapperLog.initializeMapperLog(logFileName_ == null ? null : new FileOutputStream(logFileName_), logLevel_);
            }
            
            MapperLog.logMapperHeader(Level.INFO);
            
            MapperEngineManager mapEngManager = new MapperEngineManager();
            
            // Config files are optional; a missing path was only logged during parsing, not
            // rejected.
            if (sourceConfigFileName_ != null)
            {
                mapEngManager.getSourceConfig().load(sourceConfigFileName_);
            }
            if (targetConfigFileName_ != null)
            {
                mapEngManager.getTargetConfig().load(targetConfigFileName_);
            }
            // Null when -debug= was not given.
            mapEngManager.setDebugDirectory(debugDirectoryPath_);
            
            Document resDoc = mapEngManager.translate(prepareControlFile(new FileInputStream(
                    mapControlFileName_)), new FileInputStream(inputXmlFileName_));
            if (resDoc != null)
                XMLUtil.writeXmlFile(resDoc, new FileOutputStream(outputXmlFileName_));
            
            MapperLog.logMapperFooter(Level.INFO);
            MapperLog.closeMapperLog();
        }
        catch (IllegalArgumentException ex)
        {
            // This also catches any IllegalArgumentException thrown later while mapping, which
            // then shows usage too.
            displayUsage();
            System.exit(1);
        }
        catch (Exception ex)
        {
            MapperLog.getLogger().log(Level.SEVERE, ex.getMessage());
			ex.printStackTrace();
            // Every failure exits with status 1; the log is not closed on these paths.
            System.exit(1);
        }
    }

    /**
     * Method that determines and process the command line args values.
     * 
     * @param args
     *            The list of command line arguments to be loaded and processed.
     */
    private static void processCommandLineArgs(String[] args) throws IllegalArgumentException
    {
        boolean hasInputFile = false;
        boolean hasControlFile = false;
        // Control, input and output are required; every other argument is optional.
        boolean hasOutputFile = false;
        
        for (String arg : args)
        {
            if (arg.startsWith(CONTROL_FILE_ARG))
            {
                hasControlFile = true;
                // The prefix ends in '=', so the value is everything after it and may itself
                // contain '='.
                mapControlFileName_ = arg.substring(arg.indexOf('=') + 1);
                
                File mapControlFile = new File(mapControlFileName_);
                
                if (!mapControlFile.exists())
                {
                    MapperLog.getLogger().log(Level.SEVERE, REGISTRY.getString("controlFileNotFound") + " " + mapControlFile);
                    // A control file that does not exist counts as absent; a repeated -control=
                    // argument overrides the earlier one and its flag.
                    hasControlFile = false;
                }
            }
            else if (arg.startsWith(INPUT_FILE_ARG))
            {
                hasInputFile = true;
                inputXmlFileName_ = arg.substring(arg.indexOf('=') + 1);
                
                File inputXMLFile = new File(inputXmlFileName_);
                
                if (!inputXMLFile.exists())
                {
                    MapperLog.getLogger().log(Level.SEVERE, REGISTRY.getString("inputFileNotFound") + " " + inputXMLFile);
                    // Same rule as for the control file: a missing input file counts as absent.
                    hasInputFile = false;
                }
            }
            else if (arg.startsWith(OUTPUT_FILE_ARG))
            {
                hasOutputFile = true;
                // The output path is not checked, because the file is created when written.
                outputXmlFileName_ = arg.substring(arg.indexOf('=') + 1);
            }
            else if (arg.startsWith(LOG_FILE_ARG))
            {
                logFileName_ = arg.substring(arg.indexOf('=') + 1);
            }
            else if (arg.startsWith(DEBUG_DIR_ARG))
            {
                debugDirectoryPath_ = arg.substring(arg.indexOf('=') + 1);
            }            
            else if (arg.startsWith(SOURCE_CONFIG_ARG))
            {
            	sourceConfigFileName_ = arg.substring(arg.indexOf('=') + 1);
            	
                File srcConfigFile = new File(sourceConfigFileName_);
                // Only logged; a missing config path does not stop parsing.
                if (!srcConfigFile.exists())
                {
                    MapperLog.getLogger().log(Level.SEVERE, REGISTRY.getString("sourceCfgFileNotFound") + " " + sourceConfigFileName_);
                }
            }
            else if (arg.startsWith(TARGET_CONFIG_ARG))
            {
            	targetConfigFileName_ = arg.substring(arg.indexOf('=') + 1);
            	
                File targetConfigFile = new File(targetConfigFileName_);
                if (!targetConfigFile.exists())
                {
                    MapperLog.getLogger().log(Level.SEVERE, REGISTRY.getString("targetCfgFileNotFound") + " " + targetConfigFileName_);
                }
            }
            else if (arg.startsWith("-logLevel="))
            {
                String levelString = arg.substring(arg.indexOf('=') + 1);
                
                if ("severe".equalsIgnoreCase(levelString))
                    logLevel_ = Level.SEVERE;
                else if ("warning".equalsIgnoreCase(levelString))
                    logLevel_ = Level.WARNING;
            }
        }
        
        // Thrown when a required argument is absent or names a file that does not exist; main then
        // shows usage.
        if (!hasControlFile || !hasOutputFile || !hasInputFile)
            throw new IllegalArgumentException();
    }
}
