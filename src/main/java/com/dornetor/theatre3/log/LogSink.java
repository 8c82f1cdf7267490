package com.dornetor.theatre3.log;

import java.io.BufferedReader;

/**
 * LogSink defines a destination of log messages.  Logs can be recorded to the 
 * standard output stream, a file, or other arbitrary locations.
 */
public interface LogSink {
	
	/**
	 * Writes a partial log message to the log.  No line break is written after the message. 
	 * 
	 * @param level log level of the message
	 * @param text log message to be written
	 */
	public void writePartial(int level, String text);
	
	
	/**
	 * Writes a log message to the log.  A line break is written after the message. 
	 * 
	 * @param level log level of the message
	 * @param text log message to be written
	 */
	public void writeLine(int level, String text);
	
	
	/**
	 * Writes a log message representing an exception to the log.
	 * 
	 * @param e exception to be written
	 */
	public void writeException(Exception e);
	
	
	/**
	 * Forces the log to close and reopen.
	 * @throws Exception thrown if log can't be reopened
	 */
	public void reopen() throws Exception;
	
	
	/**
	 * Returns a BufferedReader which a caller can use to read log entires.  May return null for LogSink 
	 * types that do not have a stream of data. 
	 * 
	 * @return an open reader for this log
	 * @throws Exception thrown if reader can't be opened
	 */
	public BufferedReader openReader() throws Exception;
}
