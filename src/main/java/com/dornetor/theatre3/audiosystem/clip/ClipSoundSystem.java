/*
 * Sound system backend that builds each sound as a ClipSound and does no work in its init and
 * reset hooks.
 */
package com.dornetor.theatre3.audiosystem.clip;

import com.dornetor.theatre3.audiosystem.Sound;
import com.dornetor.theatre3.audiosystem.SoundSystem;

import javax.sound.sampled.AudioFormat;

public class ClipSoundSystem extends SoundSystem {
	public Sound createSound( AudioFormat audioFormat, byte soundData[] ) {
		return new ClipSound( audioFormat, soundData );
	}

	public void onInit() {
	}
	public void onReset() {
	}
}
