/*
 * Loads one named sound when loadResources is called. It takes the sound factory registered as
 * "audioFactory", resolves the name to a media URL against the given component, and replaces the
 * silent placeholder with the sound it loads.
 */
package com.dornetor.theatre3.audiosystem.assets.holder;

import com.dornetor.theatre3.audiosystem.SilentSound;
import com.dornetor.theatre3.audiosystem.Sound;
import com.dornetor.theatre3.audiosystem.SoundFactory;
import com.dornetor.theatre3.loading.MediaLoader;
import com.dornetor.theatre3.loading.ProgressTracker;
import com.dornetor.theatre3.loading.holder.AbstractHolder;

import java.awt.Component;

/**
 * One sound file loaded whole through the "audioFactory" sound system.
 */
public class SoundHolder extends AbstractHolder
{
	/** Silent until loaded; a missing or undecodable file stays silent. */
	public Sound sound = new SilentSound();
	public String name = null;

    public SoundHolder(String name)
    {
        this.name = name;
    }

    public void loadResources(Component component, ProgressTracker progress) throws InterruptedException
    {
        SoundFactory factory = (SoundFactory)MediaLoader.getResourceObject("audioFactory");
        sound = factory.loadFromUrl(MediaLoader.getMediaURL(name, component));
        // Counts this holder as one finished item for the progress tracker, after the sound is
        // set.
        progress.advanceItem();
    }

    public String toString()
    {
        return "SoundHolder  " + name;
    }
}
