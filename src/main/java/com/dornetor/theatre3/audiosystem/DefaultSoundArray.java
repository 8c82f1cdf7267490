/*
 * A one-slot sound array in which every index returns the same silent sound.
 */
package com.dornetor.theatre3.audiosystem;

public class DefaultSoundArray extends SoundArray {

	public DefaultSoundArray() {
		super(1);
		super.setSound(0, new SilentSound());
	}

	@Override
	public Sound getSound(int i) {
		return super.getSound(0);
	}
}
