/*
 * Reads audio options from a config loader into the static fields of SoundSystem and logs the main
 * switches and volumes. SoundSystem.createSystem chooses its backend from audioImpl, so this has
 * to run before that call for AUDIO_SYSTEM_IMPL to take effect.
 */
package com.dornetor.theatre3.audiosystem;

import com.dornetor.theatre3.log.Log;

public class AudioSettingsLoader {

	public static void loadSettings(com.dornetor.theatre3.loading.ConfigLoader configfile) {
		Log.info("Loading AudioSystem Settings:");

		SoundSystem.audioImpl = configfile.getInt("AUDIO_SYSTEM_IMPL", 0);
		SoundSystem.masterSoundOn = configfile.getBoolean("MASTER_SOUND_ON", true);
		SoundSystem.musicSystemOn = configfile.getBoolean("MUSIC_SYSTEM_ON", true);

		SoundSystem.soundVolume = configfile.getInt("SOUND_DEFAULT_VOLUME", 100);
		SoundSystem.streamingVolume = configfile.getInt("STREAMING_SOUND_DEFAULT_VOLUME", 100);
		SoundSystem.soundCache = configfile.getBoolean("SOUND_CACHE", false);
		SoundSystem.masterVolumeBias = configfile.getInt("MASTER_VOLUME_BIAS", 0);

		// The video player takes a fraction, so a streaming volume of 80 becomes 0.8.
		com.dornetor.theatre3.o3.renderer.video.VideoPlayer.defaultVolume = SoundSystem.streamingVolume / 100.0f;

		Log.info("Independent-Mastersound:            " + SoundSystem.masterSoundOn);
		Log.info("Independent-Musicsystem:            " + SoundSystem.musicSystemOn);
		Log.info("Independent-SoundFX volume:         " + SoundSystem.soundVolume);
		Log.info("Independent-Streaming volume:       " + SoundSystem.streamingVolume);
	}
}
