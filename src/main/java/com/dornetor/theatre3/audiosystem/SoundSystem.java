/*
 * Picks the active audio backend and turns URLs or byte arrays into Sound objects. createSystem
 * reads audioImpl, which AudioSettingsLoader sets, and stores the backend in the shared static
 * current. Loading decodes data through javax.sound.sampled, and readToSound copies the frames
 * into a byte array for the backend's createSound. Any load failure yields a SilentSound. Settings
 * sit in one static table that all backends share.
 */
package com.dornetor.theatre3.audiosystem;

import com.dornetor.theatre3.audiosystem.bass.BassSoundSystem;
import com.dornetor.theatre3.audiosystem.clip.ClipSoundSystem;
import com.dornetor.theatre3.audiosystem.openal.JoalSoundSystem;
import com.dornetor.theatre3.log.Log;

import java.net.URL;
import java.util.Hashtable;

public abstract class SoundSystem extends SoundFactory {

	public static int audioImpl = 0;
	public static boolean soundCache = false;
	public static Hashtable settings = new Hashtable();
	public static float streamingVolume = 100.0f;
	public static float soundVolume = 100.0f;
	protected static SoundSystem current = null;
	public static boolean masterSoundOn = true;
	public static boolean musicSystemOn = true;
	public static int masterVolumeBias = 0;

	public static SoundSystem createSystem() {
		current = createSystemOfType(audioImpl);
		return current;
	}

	public static SoundSystem createSystemOfType(int type) {
		// Types 0, 1 and 2 select the three backends. Any other value returns null, and
		// createSystem then stores that null as current.
		switch (type) {
			case 0:
				current = new ClipSoundSystem();
				break;
			case 1:
				current = new JoalSoundSystem();
				break;
			case 2:
				current = new BassSoundSystem();
				break;
			default:
				return null;
		}
		return current;
	}

	public void initialize() {
		onInit();
	}

	public void reset() {
		// The table is static, so clearing it affects every backend, and it is cleared before the
		// subclass reset runs.
		settings.clear();
		onReset();
	}

	protected abstract void onReset();

	protected abstract void onInit();

	public Sound streamFromUrl(java.net.URL url) {
		// Streaming needs both the master and the music switch on. Otherwise a SilentSound comes
		// back, so callers still get an object. A failure to find, build or cast the class returns
		// null instead.
		if (masterSoundOn == true && musicSystemOn == true) {
			try {
				// The streaming implementation is looked up by class name
				java.lang.reflect.Constructor rcon = Class.forName("com.dornetor.theatre3.audiosystem.mcisound.MciSound").
					getConstructor(new Class[]{URL.class});

				StreamingSound snd = (StreamingSound) rcon.newInstance(new Object[]{url});
				snd.setVolume(streamingVolume);
				return snd;
			} catch (Exception e) {
				e.printStackTrace(System.out);
				return null;
			}
		} else {
			com.dornetor.theatre3.log.Log.warning("Trying to load music and the music-systems is off!!!!");
			return new SilentSound();
		}
	}

	protected Sound readToSound(javax.sound.sampled.AudioInputStream stream) throws java.io.IOException {
		javax.sound.sampled.AudioFormat format = stream.getFormat();
		byte buffer[];
		try {
			// Buffer size is frames times bytes per frame. For example, 44100 frames of 4-byte
			// stereo frames gives 176400 bytes.
			int bl = (int) stream.getFrameLength() * format.getFrameSize();

			buffer = new byte[bl];

			int read = Math.max(0, stream.read(buffer, 0, bl));
			int tries = 100;
			// A read may return fewer bytes than asked, so up to 100 more reads follow, 20 ms
			// apart. The loop stops early at end of stream, and a first read of -1 counts as 0.
			while (read < bl && tries > 0) {
				int n = stream.read(buffer, read, (bl - read));
				if (n < 0) {
					break;
				}
				read += n;
				tries--;
				try {
					Thread.sleep(20);
				} catch (Exception e) {
				}
			};

			// A short read is only logged, and the unread tail keeps the zeros a new Java array
			// starts with.
			if (read < bl) {
				Log.info("Sound buffer read<buffer length! read" + read + "  bl" + bl);
			}
		} finally {
			// The stream is closed in finally so that it is released whether reading succeeds or
			// throws.
			stream.close();
		}

		return createSound(format, buffer);
	}

	public Sound loadFromBytes(byte buffer[]) {
		try {
			java.io.ByteArrayInputStream bIt = new java.io.ByteArrayInputStream(buffer);

			javax.sound.sampled.AudioInputStream stream = javax.sound.sampled.AudioSystem.getAudioInputStream(bIt);
			return readToSound(stream);
		} catch (Exception e) {
			Log.info("Could not find sound from buffer! Using mute sound");
			return new SilentSound();
		}
	}

	public Sound loadFromUrl(java.net.URL url) {
		try {
			javax.sound.sampled.AudioInputStream stream = javax.sound.sampled.AudioSystem.getAudioInputStream(url);
			return readToSound(stream);
		} catch (Exception e) {
			Log.info("Could not find sound from " + url + "! Using mute sound");
			return new SilentSound();
		}
	}

	public static boolean containsSetting(String name) {
		return settings.containsKey(name);
	}

	public static Object getSetting(String name) {
		return settings.get(name);
	}

	public static void putSetting(String name, Object value) {
		settings.put(name, value);
	}
}
