/*
 * Wraps a JMF processor for the URL in a VideoProcessor and prepares it before returning it. Any
 * failure reaches the caller as an IOException.
 */
package com.dornetor.theatre3.o3.renderer.video;

import com.dornetor.theatre3.graphics.renderer.MediaPlayer;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.media.Manager;

/**
 * Opens a video through JMF as a prepared VideoProcessor.
 */
public class MediaPlayerFactory
{
	public static MediaPlayer createFromFile(String fileName) throws IOException
	{
		// A file name becomes a file: URL, so both entry points share one path.
		return createFromUrl(new File(fileName).toURI().toURL());
	}

	public static MediaPlayer createFromUrl(URL url) throws IOException
	{
		try
		{
			VideoProcessor player = new VideoProcessor(Manager.createProcessor(url));
			player.prepare();
			return player;
		}
		catch(IOException e)
		{
			// An IOException passes through unchanged; any other exception from JMF is wrapped
			// with the URL in the message.
			throw e;
		}
		catch(Exception e)
		{
			throw new IOException("Cannot play " + url + ": " + e.getMessage());
		}
	}
}
