package com.dornetor.theatre3.log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Locale;

/**
 * Implements a log sink that writes log messages to a file.
 */
public class FileLogWriter extends LogWriter {

	/**
	 * File name of the log file.
	 */
	protected String fileName;
	
	
	/**
	 * Returns a new FileLogWriter with the specified file name.
	 *
	 * @param fileName file name of the log file
	 * @param append whether to append to existing log data, or truncate the log file
	 * @throws Exception thrown if log file can't be opened for writing
	 */
	public FileLogWriter(String fileName, boolean append) throws Exception {
		dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM, Locale.getDefault());
		
		atLineStart = true;
		this.fileName = fileName;
		// Only this first open honours append; reopen always truncates.
		this.writer = new PrintWriter(new FileWriter(this.fileName, append));
	}
	
	
	/**
	 * Closes and reopens the log file, truncating any data the file might contain.
	 */
	public void reopen() throws Exception {
		atLineStart = true;
		writer.flush();
		writer.close();
		// Always truncates; rotate calls this after moving the old contents aside.
		writer = new PrintWriter(new FileWriter(fileName, false));
	}
	
	
	/**
	 * Opens and returns a BufferedReader for reading log entries in this file.
	 * Note: Reader should be closed if it is no longer needed.  
	 */
	public BufferedReader openReader() throws Exception {
		// Each call opens a new reader on the file, and the caller must close it.
		return new BufferedReader(new FileReader(fileName));
	}
	
}
