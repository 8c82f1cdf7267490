/*
 * A sound that does nothing, returned as the fallback when loading fails or music is off. It never
 * plays, ignores setVolume, and always reports volume 100, position 0 and duration 0.
 */
package com.dornetor.theatre3.audiosystem;

public class SilentSound extends Sound {

	public Sound copy() {
		return new SilentSound();
	}

	public void play(boolean looping) {
	}

	public void stop() {
	}

	public void loop(boolean looping) {
	}

	public boolean isPlaying() {
		return false;
	}

	public void setVolume(float percentage) {
	}

	public float getVolume() {
		return 100.0f;
	}

	public float getPosition() {
		return 0;
	}

	public float getDuration() {
		return 0;
	}

	public void playIfNotPlaying() {
	}
}
