package com.dornetor.theatre3.graphics.renderer;

import java.awt.image.BufferedImage;

/**
 * A video or image sequence that feeds a texture's frames.
 */
public interface MediaPlayer {

	public void prepare() throws Exception;

	public void play();

	public void stop();

	public void setRate(float rate);

	public void setSpeed(float speed);

	public void setPosition(float seconds);

	public void setLooping(boolean loop);

	public void setVolume(float volume);

	public void setMuted(boolean muted);

	public boolean hasNewFrame();

	/**
	 * Uploads the current frame straight into the texture; false makes the caller upload
	 * getCurrentFrame() instead.
	 */
	public boolean renderTo(Renderer rend, int textureHandle);

	public BufferedImage getCurrentFrame();

	public int getWidth();

	public int getHeight();
}
