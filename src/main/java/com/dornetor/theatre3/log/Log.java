package com.dornetor.theatre3.log;

import java.util.Vector;

/**
 * Extensible pluggable logger to help debugging and diagnose potential problems with a running program. 
 */
public class Log {
	
	public static boolean showTimestamp = true;
	public static boolean showLevel = true;
	public static boolean collapseRepeats = true;
	
	public static int rotation = 0;
	public static int rotateCount = 1;
	
	public static boolean splitLines = false;
	public static boolean showThread = false;
	
	/**
	 * Rotation constant indicating that the log file should never be rotated. 
	 */
	public static int ROTATE_NEVER = 0;
	
	/**
	 * Rotation constant indicating that the log file should be rotated hourly. 
	 */
	public static int ROTATE_HOURLY = 1;
	
	/**
	 * Rotation constant indicating that the log file should be rotated daily. 
	 */
	public static int ROTATE_DAILY = 2;

	/**
	 * Rotation constant indicating that the log file should be rotated weekly. 
	 */
	public static int ROTATE_WEEKLY = 3;

	/**
	 * Rotation constant indicating that the log file should be rotated monthly. 
	 */
	public static int ROTATE_MONTHLY = 4;

	/**
	 * All seven level bits (0 to 6) start enabled; disableLevel only clears bits and nothing here
	 * sets them again.
	 */
	private static int levelMask = 127;
	
	public static final int INFO = 0x000001;
	public static final int WARNING = 0x000002;
	public static final int ERROR = 0x000004;
	public static final int STACKTRACE = 0x000020;
	public static final int DEBUG = 0x000040;
	
	/**
	 * Indexed by bit position: INFO 0x01 is index 0, ERROR 0x04 index 2, STACKTRACE 0x20 index 5,
	 * DEBUG 0x40 index 6.
	 */
	private static final String[] LEVEL_NAMES = new String[] { "INFO", "WARNING", "ERROR", "EXCEPTION", "FATAL", "STACKTRACE", "DEBUG" };
	private static Vector writers = new Vector();
	
	
	/**
	 * Returns the string description of a log level. 
	 */
	public static String levelName(int level) {
		// Floor of log2: a single bit gives its position, and a combined value gives its highest
		// bit, so 3 gives WARNING. Zero gives negative infinity, which casts to a negative index
		// and returns UNKNOWN.
		int index = (int)(Math.log(level) / Math.log(2));
		if (index >= 0 && index < LEVEL_NAMES.length)
			return LEVEL_NAMES[index];
		else
			return "UNKNOWN";
	}
	
	
	/**
	 * Disables (silences) the specified log levels.
	 * 
	 * @param levels	Bitwise OR of levels to disable
	 */
	public static void disableLevel(int levels) {
		levelMask = levelMask & ~levels;
	}

	
	/**
	 * Writes an error message to the active log, if log level is enabled.
	 * @param message
	 */
	public static void error(String message) {
		write(Log.ERROR, message);
	}
	
	
	/**
	 * Writes an warning to the active log, if log level is enabled.
	 * @param message
	 */
	public static void warning(String message) {
		write(Log.WARNING, message);
	}
	
	
	/**
	 * Writes a debug message to the active log, if log level is enabled.
	 * @param message
	 */
	public static void debug(String message) {
		write(Log.DEBUG, message);
	}
	
	
	/**
	 * Writes an error message to the active log; same as error().
	 */
	public static void logError(String message) {
		write(Log.ERROR, message);
	}
	
	
	/**
	 * Writes a partial message to the active log, without any line breaks to follow it,
	 * allowing other code to write on the same line at a later date.
	 * 
	 * @param message
	 */
	public static void infoPartial(String message) {
		writePartial(Log.INFO, message);
	}
	
	
	/**
	 * Writes an informational message to the active log, if log level is enabled.
	 * @param message
	 */
	public static void info(String message) {
		write(Log.INFO, message);
	}
	
	
	/**
	 * Writes a partial message, with the specified level, to the active logs.
	 *  
	 * @param level level of the message 
	 * @param message text of the message
	 */
	public static void writePartial(int level, String message) {
		if ((levelMask & level) == 0)
			return;
		for (int i = 0; i < writers.size(); i++)
			((LogSink)writers.get(i)).writePartial(level, message);
	}
	
	
	/**
	 * Writes a message, with the specified level, to the active logs.
	 * This is the main entry point called by the other "write" functions.
	 * 
	 * @param level level of the messages
	 * @param message text of the message
	 */
	public static void write(int level, String message) {
		if ((levelMask & level) == 0)
			return;
		// The caller name becomes part of the text, so repeat collapsing compares it too.
		if (showThread)
			message = callerName() + ":  " + message;
		for (int i = 0; i < writers.size(); i++)
			((LogSink)writers.get(i)).writeLine(level, message);
	}
	

	/**
	 * Writes an exception to each registered log.
	 * 
	 * @param e exception to write
	 */
	public static void writeException(Exception e) {
		if ((levelMask & Log.STACKTRACE) == 0)
			return;
		for (int i = 0; i < writers.size(); i++)
			((LogSink)writers.get(i)).writeException(e);
	}
	

	/**
	 * Adds a new writer to the active logs.
	 * 
	 * @param writer object implementing LogSink for writing the log messages
	 */
	public static void addWriter(LogSink writer) {
		writers.add(writer);
		// The marker goes only to the new writer and ignores the level mask.
		writer.writeLine(Log.INFO, "--- Log writer added ---");
	}
	
	
	/**
	 * Removes all writers from the active logs.
	 */
	public static void clearWriters() {
		// Replaces the list rather than emptying it; writers already added are not closed.
		writers = new Vector();
	}
	
	
	/**
	 * Returns a descriptive name of the caller. 
	 */
	protected static String callerName() {
		try {
	        // Thrown only to capture the current stack trace.
	        throw new Exception();
	    } catch (Exception e) {
	    	StackTraceElement[] stack = e.getStackTrace();
	    	
	    	for (int i = 0; i < stack.length; i++) {
	    		String callerClassName = stack[i].getClassName();
	    		
	    		// The first frame outside Log is the code that called the logging method, so
	    		// a.b.Player.update gives "Player.update". A class in the default package has no
	    		// dot, so pos is -1 and the whole name is kept.
	    		if (!callerClassName.equals(Log.class.getName())) {
	    	        int pos = stack[i].getClassName().lastIndexOf('.');
	    	        return stack[i].getClassName().substring(pos + 1) + "." + stack[i].getMethodName();
	     	    }
	    	}
	    	// Empty only when every frame belongs to Log.
	    	return "";
	    }
	}
}
