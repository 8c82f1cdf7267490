/*
 * A thread that steps a sound's volume from its current level to endVolume over fadeDuration
 * seconds. By default it then stops the sound and restores the starting volume.
 */
package com.dornetor.theatre3.audiosystem;

public class VolumeFader extends Thread {

	public float volume = 100;
	public float fadeDuration = 0;
	public Sound sound = null;
	public String name = null;
	public float startVolume = 0;
	public float endVolume = 0;
	public boolean stopAtEnd = true;

	/**
	 * No sound is set here, so run returns at once unless setSound is called first.
	 */
	public VolumeFader(String soundName, float fadeDuration) {
		name = soundName;
		this.fadeDuration = fadeDuration;
	}

	public VolumeFader(Sound soundName, float fadeDuration) {
		setSound(soundName);
		this.fadeDuration = fadeDuration;
	}

	public VolumeFader(Sound soundName, float _fadeDuration, float _endVolume) {
		setSound(soundName);
		fadeDuration = _fadeDuration;
		endVolume = _endVolume;
		// A fade to a nonzero level leaves the sound playing, while a fade to zero stops it.
		if (endVolume != 0.0) {
			stopAtEnd = false;
		}
	}

	public void setSound(Sound newSound) {
		sound = newSound;
		volume = sound.getVolume();
	}

	public void run() {
		if (sound == null) {
			return;
		}

		startVolume = volume;

		// Fade 5 parts/sec
		int steps = (int) (5.0f * fadeDuration);

		// x/(steps-1) runs from 0 to 1. At 2 s there are 10 steps, 200 ms apart, and the tenth
		// step lands exactly on endVolume. Under 0.4 s there is no fade at all.
		if (steps > 1) {
			for (int x = 0; x < steps; x++) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				volume = (((float) x / (float) (steps - 1)) * (endVolume - startVolume)) + startVolume;
				sound.setVolume(volume);
			}

		}

		if (stopAtEnd) {
			sound.stop();
			// Restoring the start volume after the stop leaves the sound ready to replay at its
			// old level.
			sound.setVolume(startVolume);
			sound = null;
		}
	}
}
