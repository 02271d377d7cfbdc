package com.teamcenter.datamapper.utils;

import java.io.OutputStream;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

/**
 * Keeps one Logger per thread, set up by initializeMapperLog.
 */
public class MapperLog {

	private static Date startTime_ = null;
	// Supplies localized strings for the log header and footer.
	private static Registry reg = null;
	/**
	 * Threads that never called initializeMapperLog share the package logger.
	 */
	private static Map<Thread, Logger> logMap_ =   Collections.synchronizedMap(new HashMap<Thread, Logger>() {
		Logger defaultInstance = Logger.getLogger("com.teamcenter.datamapper");
		@Override
		public Logger get(Object key) { return super.containsKey(key) ? super.get(key) : defaultInstance; }
	});
	

	private MapperLog() {

	}

	/**
	 * @param logStream
	 *            - The stream where we need the log written, if null, then the
	 *            log will be printed to the console.
	 * @param level
	 *            - The log level.
	 */
	public static void initializeMapperLog(OutputStream logStream, Level level) {
		reg = Registry.getRegistry("com.teamcenter.datamapper.mapperengine.mapperengine");
		// Loggers are looked up by name, so threads with equal toString share one. Each call adds
		// another handler, so calling twice repeats every message.
		Logger log = Logger.getLogger(Thread.currentThread().toString());
		log.setLevel(level);
		Handler h = logStream == null ? new ConsoleHandler() : new StreamHandler(logStream, new SimpleFormatter());
		h.setFormatter(new SimpleFormatter()); 
		log.addHandler(h);  
		// This stops the root console handler from printing each message again.
		log.setUseParentHandlers(false);
		logMap_.put(Thread.currentThread(), log);
	}
	
	public static void setLevel(Level level) {
		// Without initialization, this changes the shared default logger.
		logMap_.get(Thread.currentThread()).setLevel(level);
	}


	/**
	 * Initializes the log to print to the console.
	 *
	 * @param logLevel
	 *            - The log level.
	 */
	public static void initializeMapperLog(Level logLevel) {
		initializeMapperLog(null, logLevel);
	}

	public static void removeHandlers() {
		Logger log = logMap_.get(Thread.currentThread());
		for (Handler h :	log.getHandlers())  {
			h.close(); 
			log.removeHandler(h); 
		}
	
	}
	
	/**
	 * Closes the handlers and drops the thread's entry, so the thread falls back to the package
	 * logger.
	 */
	public static void closeMapperLog() {
		removeHandlers();
		logMap_.remove(Thread.currentThread());
	}

	
	public static Logger getLogger() { return logMap_.get(Thread.currentThread()); }
	
	

	/**
	 * Call initializeMapperLog first, or reg is null. startTime_ is shared by all threads.
	 */
	public static void logMapperHeader(Level level) {
		// Start time
		startTime_ = Calendar.getInstance().getTime();
		Logger log = logMap_.get(Thread.currentThread());
		log.log(level, reg.getString("dblLineStr"));
		log.log(level, reg.getString("dataMapperLog"));
		log.log(level, reg.getString("dblLineStr"));
		log.log(level, "");
		log.log(level, reg.getString("lineStr"));
		log.log(level, reg.getString("startTime") + "   : " + startTime_);
		log.log(level, reg.getString("lineStr"));
		log.log(level, "");

	}

	public static void logMapperFooter(Level level) {

		Date stopTime = Calendar.getInstance().getTime();
		// Call logMapperHeader first. Elapsed time is truncated to whole seconds, so 2999 ms
		// prints "2 seconds".
		long diff = stopTime.getTime() - startTime_.getTime();
		Logger log = logMap_.get(Thread.currentThread());
		log.log(level, "");
		log.log(level, reg.getString("lineStr"));
		log.log(level, reg.getString("endLogStr"));
		log.log(level, reg.getString("lineStr"));
		log.log(level, reg.getString("stopTime") + "    : " + stopTime);
		log.log(level, reg.getString("elapsedTime") + " : " + diff / 1000 + " seconds.");
		log.log(level, reg.getString("lineStr"));
	}
	
}
