/*
 * Opens a video in one of two modes, depending on whether a frame was given. With a frame, the
 * video opens into a hidden undecorated window sized like that frame; without one, it opens as a
 * plain input. Every constructor funnels into init, which sets the media name and colour format
 * and, in the windowed case, the window and start frame. loadResources later resolves the media
 * URL and calls VideoInputFactory. Any failure while opening is logged and leaves video null.
 */
package com.dornetor.theatre3.loading.holder;

import com.dornetor.theatre3.loading.MediaLoader;
import com.dornetor.theatre3.loading.ProgressTracker;
import com.dornetor.theatre3.log.Log;
import com.dornetor.theatre3.video.VideoInput;
import com.dornetor.theatre3.video.VideoInputFactory;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Rectangle;
import java.net.URL;

public class VideoHolder extends AbstractHolder
{
	public String		mediaName	 = null;;
	public VideoInput 	video        = null;

	public Frame		targetFrame = null;
	public Frame		videoWindow 	= null;
	/**
	 * When set, sharedFrame replaces the targetFrame passed to any holder constructed while it is
	 * set. That frame then sizes and places the holder's window.
	 */
	public static Frame sharedFrame		= null;

	public boolean		windowed = false;

	protected String     colorFormat = "argb";
	/**
	 * Width and height stay at -1 unless the constructor that takes sizes is used. They reach only
	 * the non-windowed openFile call.
	 */
	protected int        width       = -1;
	protected int        height      = -1;
	public 	  int        startFrame  = 0;

    public VideoHolder(String name)
    {
    	init(name, null, 0, null);
    }

    public VideoHolder(String name, String colorFormat)
    {
    	init(name, null, 0, colorFormat);
    }

    public VideoHolder(String name, String colorFormat, int width, int height)
    {
    	init(name, null, 0, colorFormat);
    	this.width = width;
    	this.height = height;
    }

    public VideoHolder(String name, Frame targetFrame)
    {
    	init(name, targetFrame, 0, null);
    }

    public VideoHolder(String name, Frame targetFrame, int startFrame)
    {
    	init(name, targetFrame, startFrame, null);
    }

    public VideoHolder(String name, Frame targetFrame, int startFrame, String colorFormat)
    {
    	init(name, targetFrame, startFrame, colorFormat);
    }

    private void init(String name, Frame targetFrame, int startFrame, String colorFormat)
    {
    	mediaName = name;

    	if(colorFormat != null)
    		this.colorFormat = colorFormat;

    	if(targetFrame != null)
    	{
    		windowed = true;
    		this.targetFrame = targetFrame;

			if(sharedFrame != null)
				this.targetFrame = sharedFrame;
            
            videoWindow = new Frame("VideoWindow");
            videoWindow.setBounds( this.targetFrame.getBounds() );
            videoWindow.setUndecorated(true);
            videoWindow.setVisible(false);
            videoWindow.toBack();

			// startFrame is stored only here, so a non-windowed holder keeps 0.
			this.startFrame = startFrame;
    	}
    }

    public void loadResources(Component component, ProgressTracker progress) throws InterruptedException
    {
        try
        {
	        URL url = MediaLoader.getMediaURL(mediaName, component);

	        if(windowed)
	        {
				// The window is shown while the factory opens into it and hidden again in finally,
				// even when opening throws.
				videoWindow.setVisible(true);
				try
				{
				// Uses the target frame's width and height with the origin at 0,0, rather than the
				// frame's screen position.
				Rectangle bounds = new Rectangle(0, 0, targetFrame.getBounds().width, targetFrame.getBounds().height);
				video = VideoInputFactory.openFileInWindow(url.toString(), colorFormat, true, videoWindow, bounds, startFrame);
				}
				finally
				{
				videoWindow.setVisible(false);
				}
			}
	        else
	        {
	        	String fileName = url.toString();
	        	// MediaLoader makes local URLs as "file:////" + path.
	        	if(fileName.startsWith("file:////"))
	        		fileName = fileName.substring(9);

		        video = VideoInputFactory.openFile(fileName, colorFormat, true, width, height);
		        video.setColorKeyer(0);
	        }
        }
        catch(Exception e)
        {
            // InterruptedException is also caught here, since it is an Exception. An interrupted
            // load is therefore reported as not loaded instead of reaching the caller.
            Log.info("Warning: video not loaded: " + mediaName);
        }
    }

    public String toString()
    {
        return "VideoInputHolder  " + mediaName;
    }
}
