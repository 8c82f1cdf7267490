package com.dornetor.theatre3.timing;

/**
 * Wall-clock playback position counted in units (frames, milliseconds...) at a set number of units
 * per second. A length of zero or less never ends; otherwise the position stops at the length, or
 * wraps around it when looping. It starts paused at zero.
 */
public class PlaybackTimer
{
	private double unitsPerSecond;
	private double base = 0;
	private long startTime = 0;
	private boolean running = false;
	private int length = 0;
	private boolean loop = false;

	public PlaybackTimer( double unitsPerSecond )
	{
		this.unitsPerSecond = unitsPerSecond;
	}

	/**
	 * Units played since the start, not wrapped.
	 */
	private double elapsed()
	{
		if ( !running ) return base;
		return base + ( System.nanoTime() - startTime ) / 1e9 * unitsPerSecond;
	}

	public float getPosition()
	{
		double position = elapsed();
		if ( length <= 0 ) return (float)position;
		if ( loop ) return (float)( position % length );
		return (float)Math.min( position, length );
	}

	/**
	 * Position as a fraction of the length, 0 to 1.
	 */
	public float getProgress()
	{
		if ( length <= 0 ) return 0;
		return getPosition() / length;
	}

	public int getLoopCount()
	{
		if ( length <= 0 || !loop ) return 0;
		return (int)( elapsed() / length );
	}

	public boolean isFinished()
	{
		return length > 0 && !loop && elapsed() >= length;
	}

	public void start()
	{
		if ( running ) return;
		startTime = System.nanoTime();
		running = true;
	}

	public void pause()
	{
		base = elapsed();
		running = false;
	}

	public void restart()
	{
		running = false;
		base = 0;
		start();
	}

	public void setLength( int length, boolean loop )
	{
		this.length = length;
		this.loop = loop;
	}

	public void seek( float seconds )
	{
		base = seconds * unitsPerSecond;
		startTime = System.nanoTime();
	}

	public void setSpeed( float unitsPerSecond )
	{
		base = elapsed();
		startTime = System.nanoTime();
		this.unitsPerSecond = unitsPerSecond;
	}
}
