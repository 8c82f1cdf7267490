/*
 * A fixed-size holder of sounds by index. Slots stay null until set, and an index outside 0 to
 * size-1 throws ArrayIndexOutOfBoundsException.
 */
package com.dornetor.theatre3.audiosystem;

public class SoundArray {

	private Sound sounds[] = null;

	public SoundArray(int size) {
		sounds = new Sound[size];
	}

	public Sound getSound(int i) {
		return sounds[i];
	}

	public void setSound(int i, Sound sound) {
		sounds[i] = sound;
	}

	public int size() {
		return sounds.length;
	}
}
