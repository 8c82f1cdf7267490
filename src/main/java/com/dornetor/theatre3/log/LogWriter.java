/*
 * Writes log entries to a PrintWriter that subclasses open, prefixing each new line with a
 * timestamp and level name when the flags in Log ask for them. writePartial starts a line without
 * ending it, writeLine ends it, and atLineStart carries that state between calls; when
 * collapseRepeats is set, a full line equal to the last one is only counted, and the count is
 * printed before the next entry.
 */
package com.dornetor.theatre3.log;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;

/**
 * Implementation helper for LogSink classes which writes to a java.io.PrintWriter 
 */
public abstract class LogWriter implements LogSink {

	protected PrintWriter writer;
	protected boolean atLineStart;
	protected DateFormat dateFormat;
	
	private String lastMessage = "";
	private int repeatCount = 0;
	
	public void writePartial(int level, String text) {
		if (writer == null)
			return;
		if (atLineStart) {
			if (repeatCount > 0)
				writer.println("[ Last message repeated " + repeatCount + " times ]");
			String prefix = "";
			if (Log.showTimestamp)
				prefix = prefix + dateFormat.format(new Date()) + " ";
			if (Log.showLevel)
				prefix = prefix + "[" + Log.levelName(level) + "] ";
			writer.print(prefix);
			atLineStart = false;
		}
		repeatCount = 0;
		writer.print(text);
		writer.flush();
	}
	
	public void writeLine(int level, String text) {
		if (writer == null)
			return;
		
		if (atLineStart) {
			// Repeats are checked only on a fresh line; text that ends a partial line goes to the
			// else branch, so it is neither compared nor stored as lastMessage.
			if (text.equals(lastMessage) && Log.collapseRepeats) {
				repeatCount++;
			} else {
				if (repeatCount > 0) {
					writer.println("[ Last message repeated " + repeatCount + " times ]");
					repeatCount = 0;
				}
				String prefix = "";
				if (Log.showTimestamp)
					prefix = prefix + dateFormat.format(new Date()) + " ";
				if (Log.showLevel)
					prefix = prefix + "[" + Log.levelName(level) + "] ";
				if (Log.splitLines) {
					// For "a\r\nb" the split gives "a", "", "b"; the empty piece is skipped, so
					// two prefixed lines are written.
					String[] lines = text.split("[\\n\\r]");
					for (int i = 0; i < lines.length; i++) {
						if (lines[i].length() > 0)
							writer.println(prefix + lines[i]);
					}
				} else {
					writer.println(prefix + text);
				}
			}
			lastMessage = text;
		} else {
			writer.println(text);
			repeatCount = 0;
		}
		
		atLineStart = true;
		writer.flush();
	}
	
	public void writeException(Exception e) {
		if (writer == null)
			return;
		if (repeatCount > 0)
			writer.println("[ Last message repeated " + repeatCount + " times ]");
		// Ends an unfinished partial line so the stack trace header starts on its own line.
		if (atLineStart == false)
			writer.println();
	
		String prefix = "";
		if (Log.showTimestamp)
			prefix = prefix + dateFormat.format(new Date()) + " ";
		if (Log.showLevel)
			prefix = prefix + "[" + Log.levelName(Log.STACKTRACE) + "]";
		writer.println(prefix);
		
		e.printStackTrace(writer);
		
		writer.flush();
		
		atLineStart = true;
		repeatCount = 0;
	}
	
	public abstract void reopen() throws Exception;
	public abstract BufferedReader openReader() throws Exception;
}
