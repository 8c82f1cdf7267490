/*
 * Downloads a whole resource into memory and serves it as a byte stream. load calls fetchData,
 * which tries up to five times with a two-second pause between attempts, and openStream wraps the
 * stored array, so load must succeed first.
 */
package com.dornetor.theatre3.loading;

import com.dornetor.theatre3.log.Log;

import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class DataMediaLoader extends MediaLoader {
	
	/**
	 * Filled by load; null until then.
	 */
	public byte[] data = null;
	
	public DataMediaLoader(Component o, ProgressTracker progress) {
		super(o, progress);
		
	}
	
	public void load(String filename) {
		try {
			// data is null when every attempt failed or the reported length was negative (a missing
			// file); that fails here like an IO error rather than later in openStream.
			data = fetchData(getMediaURL(filename));
			if (data == null) {
				throw new IOException("no data");
			}
		} catch (IOException e) {
			throw new RuntimeException("IO error while loading " + filename);
		}
	}
	
	public InputStream openStream() {
		return new ByteArrayInputStream(data);
	}
	
	/**
	 * progress gets one substage per call, and advanceItem runs once after all attempts, whether
	 * or not they succeeded.
	 */
	private byte[] fetchData(URL url) throws IOException {
		boolean ok = false;
		int count = 0;
		
		byte[] data = null;
		
		progress.reset(1);
		
		while (!ok && count < 5) {
			try {
				URLConnection conn = url.openConnection();
				
				int length = conn.getContentLength();
				
				// A negative length ends the loop at once, without retrying, and leaves data null.
				if (length >=0) {
					InputStream is = conn.getInputStream();
					int st = 0;
					try {
					
					data = new byte[length];
					
					while (st < length) {
						int l = is.read(data, st, length - st);
						if (l == -1) {
							break;
						}
						
						st += l;
					}
					} finally {
						is.close();
					}
					
					// A short read is thrown into the catch below, which clears data and counts it
					// as a failed attempt.
					if (st != data.length) {
						// Transfer was not completed. Try again
						throw new RuntimeException("DataFile loader loaded only " + st + " bytes, it should load " + length + " bytes.");
					}
					
				} else {
					Log.warning("Content length for data is negative (" + length + ") loading aborted. '" + url + "'");
				}
				
				ok = true;  // success
			} catch(Exception e) {
				data = null;
				Log.info("Error while loading url: "+url);
				e.printStackTrace(System.out);
				
				Log.infoPartial("Waiting 2 secs...");
				try {
					Thread.sleep(2000);
				} catch (Exception e2) {}
				Log.info("Trying again...");
				
				count++;
			}
		}
		
		progress.advanceItem();
		
		return data;
	}
}
