package com.dornetor.theatre3.log;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Locale;

/**
 * Implements a log sink that writes log messages to the standard output stream (stdout).
 */
public class ConsoleLogWriter extends LogWriter {
	
	/**
	 * Returns a new ConsoleLogWriter writes to the os standard output stream.
	 */
	public ConsoleLogWriter() {
		dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM, Locale.getDefault());
		
		atLineStart = true;
		// System.out is wrapped, not owned; reopen never closes it, and every write flushes.
		writer = new PrintWriter(System.out);
	}
	
	
	/**
	 * Only resets the line state for ConsoleLogWriter.
	 */
	public void reopen() throws Exception {
		atLineStart = true;
	}
	
	
	/**
	 * Returns null for ConsoleLogWriter.
	 */
	public BufferedReader openReader() throws Exception {
		return null;
	}
	
}
