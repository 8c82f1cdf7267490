/*
 * Turns a JMF Processor into a frame source for textures. prepare drives the processor through the
 * configure, realize and prefetch steps and inserts a RenderToBufferEffect codec on the video
 * track. It then leaves the processor stopped at time zero. Callers poll hasNewFrame, which is
 * throttled by fps, and pull images with getCurrentFrame. controllerUpdate receives JMF events,
 * and through the shared lock and realized flag it wakes waitForState and restarts playback at end
 * of media when looping.
 */
package com.dornetor.theatre3.o3.renderer.video;

import com.dornetor.theatre3.engine.O3Settings;
import com.dornetor.theatre3.graphics.renderer.MediaPlayer;
import com.dornetor.theatre3.graphics.renderer.Renderer;

import java.awt.image.BufferedImage;

import javax.media.Codec;
import javax.media.ConfigureCompleteEvent;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.EndOfMediaEvent;
import javax.media.PrefetchCompleteEvent;
import javax.media.Processor;
import javax.media.RealizeCompleteEvent;
import javax.media.ResourceUnavailableEvent;
import javax.media.StopAtTimeEvent;
import javax.media.Time;
import javax.media.UnsupportedPlugInException;
import javax.media.control.TrackControl;
import javax.media.format.AudioFormat;
import javax.media.format.VideoFormat;

public class VideoProcessor  implements ControllerListener, MediaPlayer
{
	// Variables
	private Processor processor;
	private boolean loop;
	private RenderToBufferEffect codec;
	private boolean stopped;
	/**
	 * Guards realized and is what waitForState sleeps on until controllerUpdate calls notifyAll.
	 */
	private Object lock = new Object();
	/**
	 * prepare sets this true before configuring so that waitForState blocks. A
	 * ResourceUnavailableEvent sets it false, which ends any wait with a false result.
	 */
	private boolean realized;
	private long lastFrameTime = 0;
	/**
	 * Used both as the poll rate and as the value setSpeed stores. The frame interval is 1000/fps
	 * ms, so 25 gives 40 ms.
	 */
	private float fps = 25;
	private Time startTime;
	/**
	 * While this is true, prepare disables every audio track before realizing.
	 */
	private boolean audioDisabled = true;
	
	// Constructor
	public VideoProcessor(final Processor processor)
	{
		loop = true;
		this.processor = processor;
		this.processor.addControllerListener(this);
		fps = O3Settings.getFloat("ANIMATED_TEXTURE_DEFAULT_FPS");
	}
	
	public VideoProcessor(final Processor processor, final boolean loop)
	{
		this.loop = loop;
		this.processor = processor;
		this.processor.addControllerListener(this);
		fps = O3Settings.getFloat("ANIMATED_TEXTURE_DEFAULT_FPS");
	}
	
	@Override
	public void setVolume(final float volume)
	{
		if(processor.getGainControl() != null)
			processor.getGainControl().setLevel(volume);
	}
	
	@Override
	public void setMuted(final boolean muted)
	{
		audioDisabled = !muted;
	}
	
	@Override
	public void setSpeed(final float speed)
	{
		fps = speed;
	}
	
	public boolean waitForState(final int state)
	{
		  synchronized (lock) 
		  {
		  	try
			{
			  // Waiting stops once the processor reaches the requested state or realized turns
			  // false. Any exception, including an interrupt, is swallowed, so only the returned
			  // flag reports failure.
			  while(processor.getState() != state && realized)
				  lock.wait();
			}
			catch(final Exception e){}
		  }
		  return realized;
	}
	
	public void setLooping(final boolean loop)
	{
		this.loop = loop;
	}
	
	@Override
	public void controllerUpdate(final ControllerEvent event)
	{
		
		// A StopAtTimeEvent arrives because prepare sets the stop time to the media duration. When
		// looping, playback seeks back to startTime, which is zero, and starts again.
		if(event instanceof EndOfMediaEvent || event instanceof StopAtTimeEvent)
		{
			if(loop)
			{
				processor.setMediaTime(startTime);
				processor.start();
				stopped = false;
			}
			else
			{
				stopped = true;
			}
		}
		else if(event instanceof ResourceUnavailableEvent)
		{
		 	synchronized (lock) 
		 	{
		       realized = false;
		       lock.notifyAll();
		    }
		}
		else if (event instanceof RealizeCompleteEvent ||  event instanceof ConfigureCompleteEvent ||  event instanceof PrefetchCompleteEvent)
		{
		 		
			synchronized (lock) 
			{
				realized = true;
				lock.notifyAll();
			}
			
		}
	}
	
	@Override
	public void prepare() throws Exception
	{
		realized = true;
		processor.configure();
				
		waitForState(Processor.Configured);
		
		// A null content descriptor makes the processor render its tracks instead of producing an
		// output data stream, so frames pass through the codec chain.
		processor.setContentDescriptor(null);
		
		final TrackControl[] trackControls = processor.getTrackControls();
		
		if(trackControls == null)
			throw new Exception("Track Controls are not available!");

		TrackControl videoTrack = null;
		
		// When the media has several video tracks, the last one found is used.
		for(int i=0;i < trackControls.length;i++)
		{
			if(trackControls[i].getFormat() instanceof VideoFormat)
			{
				videoTrack = trackControls[i];
			}
			
			if(trackControls[i].getFormat() instanceof AudioFormat && audioDisabled)
			{
				trackControls[i].setEnabled(false);
			}
			
			
		}
		
		if(videoTrack == null)
			throw new Exception("Media does not contain Video track, cannot be used as texture source!");
		
		final Codec[] codecs = new Codec[1];
		
		codec = new RenderToBufferEffect();
		
		codecs[0] = codec;
		
		try
		{
			// The codec chain is set while the processor is Configured, before realize, because
			// JMF accepts track changes only in that state.
			videoTrack.setCodecChain(codecs);
		}
		catch(final UnsupportedPlugInException e)
		{
			throw new Exception("Plugin not supported!");
		}
		
		
		processor.realize();
		
		if(!waitForState(Processor.Realized))
		{
			throw new Exception("Processor realization failed!");
		}
		
		processor.prefetch();
		
		if(!waitForState(Processor.Prefetched))
		{
			throw new Exception("Processor prefetch failed!");
		}
		
		startTime = new Time(0);
		
		processor.setRate(1.0F);
		// Stopping exactly at the duration produces the StopAtTimeEvent that controllerUpdate uses
		// for looping.
		processor.setStopTime(new Time(processor.getDuration().getSeconds()));        		

		// This leaves the processor stopped at time zero with stopped set to true, so
		// getCurrentFrame will not restart it until play is called.
		play();
		stop();
        processor.setMediaTime(new Time(0));

	}
	
	public boolean hasNewFrame()
	{
		// For example, at 25 fps this returns true once more than 40 ms have passed since the last
		// getCurrentFrame. An fps of zero gives an infinite interval, so it never returns true.
		if(System.currentTimeMillis() - lastFrameTime > 1000f/fps)
			return true;
		
		return false;
	}
	
	@Override
	public BufferedImage getCurrentFrame()
	{
		// If the processor left the Started state without stop being called, it is restarted.
		// Recording the time here is what throttles hasNewFrame.
		if(!stopped && processor.getState() != Processor.Started)
		{
			play();
		}
		lastFrameTime = System.currentTimeMillis();
		
		return codec.getOutputImage();
	}
	
	@Override
	public void stop()
	{
		processor.stop();
		stopped = true;
	}
	
	@Override
	public void play()
	{
		processor.start();
		stopped = false;
	}
	
	@Override
	public int getWidth()
	{
		return codec.getWidth();
	}

	@Override
	public int getHeight()
	{
		return codec.getHeight();
	}
	
	@Override
	public void setRate(final float rate)
	{
		// Both this and setPosition restart the processor after applying the change and leave the
		// stopped flag as it was.
		processor.stop();
		processor.setRate(rate);
		processor.start();
	}
	
	@Override
	public void setPosition(final float seconds)
	{
		processor.stop();
		processor.setMediaTime(new Time(seconds));
		processor.start();
	}

	@Override
	public boolean renderTo(final Renderer rend, final int textureHandle)
	{
		// Always returns false; frames are delivered only through getCurrentFrame.
		return false;
	}
	
}
