package com.dornetor.theatre3.log;

import java.io.File;
import java.util.Date;

/**
 * Implements a log sink that writes log messages to a rotating file.
 */
public class RotatingFileLogWriter extends FileLogWriter {

	/**
	 * Returns a new RotatingFileLogWriter with the specified file name.
	 *
	 * @param fileName file name of the log file
	 * @param append whether to append to existing log data, or truncate the log file
	 * @throws Exception thrown if log file can't be opened for writing
	 */
	public RotatingFileLogWriter(String fileName, boolean append) throws Exception {
		super(fileName, append);
	}
	
	
	/**
	 * Rotates the log file, if it is time to.
	 */
	private void rotateIfNeeded() {
		// Compares the file's last-modified time with now, so the first write in a new period
		// rotates before writing.
		Date currentTime = new Date();
		File file = new File(fileName);
		Date fileTime = new Date(file.lastModified());
		boolean shouldRotate = false;
		
		if (Log.rotation == Log.ROTATE_NEVER) {
			shouldRotate = false;
		} else if (Log.rotation == Log.ROTATE_HOURLY) {
			shouldRotate = (fileTime.getHours() != currentTime.getHours());
		} else if (Log.rotation == Log.ROTATE_DAILY) {
			// getDay is the day of the week (0 = Sunday), so this triggers whenever the weekday
			// changes.
			shouldRotate = (fileTime.getDay() != currentTime.getDay());
		} else if (Log.rotation == Log.ROTATE_WEEKLY) {
			// Rotates only when the file was last written on a Sunday and the current day is
			// Monday.
			shouldRotate = (fileTime.getDay() == 0 && currentTime.getDay() == 1);
		} else if (Log.rotation == Log.ROTATE_MONTHLY) {
			shouldRotate = (fileTime.getMonth() != currentTime.getMonth());
		} 
		
		// Failures are only printed, so logging carries on.
		if (shouldRotate) {
			try {
				rotate();
			} catch (Exception err) {
				err.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Returns the log file for the specified rotation index.
	 * 
	 * @param index index of the file rotation
	 * @return the log file for the rotation index
	 */
	protected File rotatedFile(int index) {
		return new File(fileName + "." + index);
	}
	
	
	/**
	 * Does the actual log file rotation.
	 * Deletes the oldest rotation, and shifts each existing 
	 * rotation over.  
	 */
	protected void rotate() throws Exception {
		// Closed first so nothing more goes to the file being renamed.
		writer.close();

		// Delete oldest log file
		File oldestLog = rotatedFile(Log.rotateCount);
		if (oldestLog.exists())
			oldestLog.delete();
		
		// Shift existing logs forward one index
		for (int i = Log.rotateCount - 1; i > 0; i--) {
			// Shifting from the top down keeps each target free. With rotateCount 3, .3 is
			// deleted, .2 becomes .3, .1 becomes .2, then the live file becomes .1.
			File oldLog = rotatedFile(i);
			File newLog = rotatedFile(i + 1);
			if (oldLog.exists())
				oldLog.renameTo(newLog);
		}
		
		// Shift current log to index 1
		File currentLog = new File(fileName);
		File previousLog = rotatedFile(1);
		if (currentLog.exists())
			currentLog.renameTo(previousLog);
		
		// Starts a fresh, truncated file under the original name.
		super.reopen();
	}

	
	/**
	 * Writes a partial line of text to the log, rotating
	 * the log file if necessary.
	 * 
	 * @param level log level of the message
	 * @param text text of the message
	 */
	public void writePartial(int level, String text) {
		rotateIfNeeded();
		super.writePartial(level, text);
	}
	
	
	/**
	 * Writes a full text of text to the log, rotating
	 * the log file if necessary.
	 * 
	 * @param level log level of the message
	 * @param text text of the message
	 */
	public void writeLine(int level, String text) {
		rotateIfNeeded();
		super.writeLine(level, text);
	}
	
	
	/**
	 * Writes an exception to the log file, rotating
	 * the log file if necessary.
	 * 
	 * @param e exception to write 
	 */
	public void writeException(Exception e) {
		rotateIfNeeded();
		super.writeException(e);
	}
}
