/*
 * Keeps named sound holders in one static table and hands out their sounds, falling back to shared
 * silent objects when a name is missing or holds another kind of holder. preloadSound stores a
 * StreamingSoundHolder, and both add methods store a SoundsHolder. getSound returns sounds only
 * from SoundHolder or StreamingSoundHolder entries, while getStream returns them only from
 * SoundsHolder entries.
 */
package com.dornetor.vistap;

import com.dornetor.theatre3.audiosystem.DefaultSoundArray;
import com.dornetor.theatre3.audiosystem.SilentSound;
import com.dornetor.theatre3.audiosystem.Sound;
import com.dornetor.theatre3.audiosystem.SoundArray;
import com.dornetor.theatre3.audiosystem.assets.holder.SoundHolder;
import com.dornetor.theatre3.audiosystem.assets.holder.SoundsHolder;
import com.dornetor.theatre3.audiosystem.assets.holder.StreamingSoundHolder;
import com.dornetor.theatre3.loading.holder.AbstractHolder;
import com.dornetor.theatre3.log.Log;

import java.util.Hashtable;

/**
 * Holds the sound assets by name.
 */
public class SoundRegistry
{
	/**
	 * Hashtable keyed by name: a later put with the same name replaces the earlier holder, and a
	 * null name or holder throws NullPointerException.
	 */
	public static Hashtable sounds = new Hashtable();

	/**
	 * These shared fallbacks are the same instances for every missing name.
	 */
	private static final SilentSound fallbackSound = new SilentSound();
	private static final DefaultSoundArray fallbackStream = new DefaultSoundArray();

	public static Sound getSound(String name)
	{
		Object assset = sounds.get(name);
		if(assset != null)
		{
			if(assset instanceof SoundHolder)
			{
				return ((SoundHolder)assset).sound;
			}
			else if(assset instanceof StreamingSoundHolder)
			{
				return ((StreamingSoundHolder)assset).sound;
			}
		}

		// Return silence - the sound isn't loaded
		Log.info("Warning: Code is trying to play not loaded sound: " + name);
		// Also reached for names stored through addSound, because a SoundsHolder matches neither
		// type checked above.
		return fallbackSound;
	}

	public static SoundArray getStream(String name)
	{
		Object assset = sounds.get(name);
		if(assset != null && assset instanceof SoundsHolder)
		{
			// Unlike getSound, a miss here is not logged.
			return ((SoundsHolder)assset).sounds;
		}

		// Return a null object so that the code will keep on rolling
		return fallbackStream;
	}

	public static void preloadSound(String name)
	{
		sounds.put(name, new StreamingSoundHolder(name));
	}

	public static void addSound(int channelCount, String name, String path)
	{
		sounds.put(name, new SoundsHolder(channelCount, name, path));
	}

	public static void addSoundWithGain(int channelCount, String name, String path, float gain)
	{
		sounds.put(name, new SoundsHolder(channelCount, name, path, gain));
	}

	public static AbstractHolder getLoadingAsset(String name)
	{
		// Returns null for an unknown name.
		return (AbstractHolder)sounds.get(name);
	}
	
	public static void clearSounds()
	{
		// Called from VistaRunner.stopApplication; after it, every lookup falls back to silence
		// until sounds are added again.
		sounds.clear();
	}
}
