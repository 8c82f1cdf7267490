/*
 * Base for playable sounds: subclasses supply playback, volume and timing, and the helpers here
 * build on those.
 */
package com.dornetor.theatre3.audiosystem;

public abstract class Sound {

	public boolean muted = false;

	protected Sound() {
	}

	public abstract Sound copy();

	public abstract void play(boolean looping);

	public abstract void stop();

	public abstract void loop(boolean looping);

	public abstract boolean isPlaying();

	public abstract void setVolume(float percentage);

	public abstract float getVolume();

	public abstract float getPosition();

	public abstract float getDuration();

	public float getPercentPlayed() {
		// Position over duration as a percent, so 15 of 60 gives 25. A zero duration, as
		// SilentSound reports, gives 0/0, which float arithmetic turns into NaN.
		return (getPosition() / getDuration()) * 100.0f;
	}

	public final void playOnce() {
		play(false);
	}

	public final void disableLoop() {
		loop(false);
	}

	public VolumeFader fadeOut(float duration) {
		// The fader runs on its own thread, and the caller gets it back to inspect or join it.
		VolumeFader vf = new VolumeFader(this, duration);
		vf.start();
		return vf;
	}

	public void playIfNotPlaying() {
		if (!isPlaying()) {
			playOnce();
		}
	}
}
