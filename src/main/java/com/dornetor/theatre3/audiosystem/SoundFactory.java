/*
 * Declares the three ways a Sound is produced: fully loaded from a URL, streamed from a URL, or
 * built from raw bytes in a given audio format.
 */
package com.dornetor.theatre3.audiosystem;

public abstract class SoundFactory {

	public abstract Sound loadFromUrl(java.net.URL url);

	public abstract Sound streamFromUrl(java.net.URL url);

	public abstract Sound createSound(javax.sound.sampled.AudioFormat format, byte buffer[]);
}
