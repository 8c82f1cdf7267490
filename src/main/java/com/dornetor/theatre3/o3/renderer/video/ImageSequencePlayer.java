/*
 * Maps a PlaybackTimer's position onto an array of images, counting each image as repeat timer
 * units. The timer runs at fps times rate units per second over a length of frames.length * repeat
 * units, so play, stop, seek and looping act only on the timer. hasNewFrame and getCurrentFrame
 * share shownFrame: the caller checks for a change, then fetching the image records its index.
 */
package com.dornetor.theatre3.o3.renderer.video;

import com.dornetor.theatre3.engine.O3Settings;
import com.dornetor.theatre3.graphics.renderer.MediaPlayer;
import com.dornetor.theatre3.graphics.renderer.Renderer;
import com.dornetor.theatre3.timing.PlaybackTimer;

import java.awt.image.BufferedImage;

/**
 * Plays a sequence of images as a texture source. Each image is shown for repeat steps of the
 * frame rate (ANIMATED_TEXTURE_DEFAULT_FPS until setSpeed), times the rate multiplier.
 */
public class ImageSequencePlayer implements MediaPlayer
{
	private BufferedImage[] frames;
	private int repeat;
	private boolean loop;
	private float fps;
	private float rate = 1;
	private PlaybackTimer timer;
	private int shownFrame = -1;

	public ImageSequencePlayer(BufferedImage[] frames, int repeat, boolean loop)
	{
		this.frames = frames;
		this.repeat = repeat;
		this.loop = loop;
		fps = O3Settings.getFloat("ANIMATED_TEXTURE_DEFAULT_FPS");
		// The timer starts paused at zero and only moves after play; with 5 images and repeat 2
		// the length is 10 units.
		timer = new PlaybackTimer(fps);
		timer.setLength(frames.length * repeat, loop);
	}

	private int getFrameIndex()
	{
		// Position 7.9 with repeat 2 gives image 3. A finished non-looping timer reports exactly
		// the length, which would give frames.length, so the min keeps it on the last image.
		return Math.min((int)timer.getPosition() / repeat, frames.length - 1);
	}

	public void prepare()
	{
	}

	public void play()
	{
		// A finished non-looping timer is rewound to zero so play runs the sequence again;
		// otherwise start resumes from the paused position.
		if(timer.isFinished())
			timer.restart();
		else
			timer.start();
	}

	public void stop()
	{
		timer.pause();
	}

	public boolean isDone()
	{
		return timer.isFinished();
	}

	public void setRate(float rate)
	{
		this.rate = rate;
		// The timer speed is always fps times rate, for example 25 fps at rate 2 gives 50 units
		// per second, so setRate and setSpeed each reapply the product.
		timer.setSpeed(fps * rate);
	}

	public void setSpeed(float speed)
	{
		fps = speed;
		timer.setSpeed(fps * rate);
	}

	public void setPosition(float seconds)
	{
		timer.seek(seconds);
	}

	public void setLooping(boolean loop)
	{
		this.loop = loop;
		// Turning looping off after the position has passed the length makes the timer finished at
		// once, because isFinished compares the unwrapped count.
		timer.setLength(frames.length * repeat, loop);
	}

	public void setVolume(float volume)
	{
	}

	public void setMuted(boolean muted)
	{
	}

	public boolean hasNewFrame()
	{
		// shownFrame starts at -1, so the first check reports a new frame.
		return getFrameIndex() != shownFrame;
	}

	public boolean renderTo(Renderer rend, int textureHandle)
	{
		return false;
	}

	public BufferedImage getCurrentFrame()
	{
		shownFrame = getFrameIndex();
		return frames[shownFrame];
	}

	public int getWidth()
	{
		// The size comes from the first image only.
		return frames[0].getWidth();
	}

	public int getHeight()
	{
		return frames[0].getHeight();
	}
}
