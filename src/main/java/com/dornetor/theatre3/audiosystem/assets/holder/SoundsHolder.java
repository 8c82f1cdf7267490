package com.dornetor.theatre3.audiosystem.assets.holder;

import com.dornetor.theatre3.audiosystem.Sound;
import com.dornetor.theatre3.audiosystem.SoundArray;
import com.dornetor.theatre3.audiosystem.SoundFactory;
import com.dornetor.theatre3.audiosystem.SoundSystem;
import com.dornetor.theatre3.loading.MediaLoader;
import com.dornetor.theatre3.loading.ProgressTracker;
import com.dornetor.theatre3.loading.holder.AbstractHolder;

import java.awt.Component;

/**
 * A numbered sound set, prefix000ext to prefix(count-1)ext, loaded through the "audioFactory"
 * sound system. sounds stays null until the whole set has loaded.
 */
public class SoundsHolder extends AbstractHolder
{
	public SoundArray sounds = null;

    public int 		count = 0;
    public String 	prefix = null;
    public String 	ext = null;
    public float 	gain = 100;

    /**
     * gain is the default sound volume, 0..100.
     */
    public SoundsHolder(int count, String prefix, String ext)
    {
        this(count, prefix, ext, SoundSystem.soundVolume);
    }

    public SoundsHolder(int count, String prefix, String ext, float gain)
    {
        this.count = count;
        this.prefix = prefix;
        this.ext = ext;
        this.gain = gain;
    }

    public void loadResources(Component component, ProgressTracker progress) throws InterruptedException
    {
        SoundFactory factory = (SoundFactory)MediaLoader.getResourceObject("audioFactory");
        SoundArray set = new SoundArray(count);
        progress.reset(count);
        for(int i = 0; i < count; i++)
        {
            // A missing or undecodable file loads as a SilentSound.
            Sound sound = factory.loadFromUrl(MediaLoader.getMediaURL(MediaLoader.getMediaSetName(prefix, i, ext), component));
            sound.setVolume(gain);
            set.setSound(i, sound);
            progress.advanceSubStage();
        }
        progress.advanceItem();
        sounds = set;
    }

    public String toString()
    {
        return "SoundsHolder  " + prefix;
    }
}
