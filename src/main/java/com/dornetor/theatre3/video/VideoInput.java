/*
 * Contract for every source VideoInputFactory returns. It covers playback control, frame reads
 * into int, byte or NIO buffers, size and duration queries, colour-keying settings, volume and
 * jump points.
 */
package com.dornetor.theatre3.video;

import java.nio.Buffer;

public interface VideoInput
{
	/**
	 * As an interface field this array is implicitly static and final, but its elements can still
	 * be reassigned.
	 */
	public static String[] keyingModes  = {"None", "Chroma keying", "Blue keying", "Green keying", "RGB Difference keying", "Smooth chroma keying"};
	public abstract void setLoop( boolean loop );
	public abstract void setRate( float rate );
	public abstract void pause();
	public abstract void play();
	/**
	 * In DxtvVideoInput, pos is a fraction of the duration.
	 */
	public abstract void setPosition( float pos );
	public abstract float getPosition();
	public abstract int getLoopCount();
	public abstract String getName();
	public abstract void stop();
	public abstract void getFrame( int[] buffer );
	public abstract void getFrame( Buffer buffer );
	public abstract void getFrame( byte[] buffer );
	public abstract float getDuration();
	public abstract void setColorKeyer( int keyer );
	public abstract void setColorKeyTreshold( int newColorKeyingTreshold );
	public abstract void setColorKeySpillSuppression( boolean status );
	public abstract void setColorKeyParameter( int parameter, int value );
	public abstract int getColorKeyParameter( int parameter );
	public abstract void setChromaKeys( int[] chromaKeysAsBGR_UINT );
	public abstract void makeReferenceImage();
	public abstract int getWidth();
	public abstract int getHeight();
	public abstract void setVolume( float volume );
	public abstract void setJumpPoint( float start, float duration, boolean makeJumpAudioThreadLoopchecks );
	public abstract void clearJumpPoints();
	/**
	 * DxtvVideoInput answers from its PlaybackTimer.
	 */
	public abstract boolean isFinished();
	
	//always call close when video is not used anymore(since we're using native code)
	public abstract void close();
}
