package com.dornetor.theatre3.audiosystem.assets.holder;

import com.dornetor.theatre3.audiosystem.SilentSound;
import com.dornetor.theatre3.audiosystem.Sound;
import com.dornetor.theatre3.audiosystem.SoundFactory;
import com.dornetor.theatre3.loading.MediaLoader;
import com.dornetor.theatre3.loading.ProgressTracker;
import com.dornetor.theatre3.loading.holder.AbstractHolder;

import java.awt.Component;

/**
 * Music streamed from a file through the "audioFactory" sound system.
 */
public class StreamingSoundHolder extends AbstractHolder
{
	/** Silent until loaded, and when no stream could be made, so callers never get null. */
	public Sound sound = new SilentSound();
	public String name = null;

    public StreamingSoundHolder(String name)
    {
        this.name = name;
    }

    public void loadResources(Component component, ProgressTracker progress) throws InterruptedException
    {
        SoundFactory factory = (SoundFactory)MediaLoader.getResourceObject("audioFactory");
        Sound stream = factory.streamFromUrl(MediaLoader.getMediaURL(name, component));
        if(stream != null)
            sound = stream;
        progress.advanceItem();
    }

    public String toString()
    {
        return "StreamingSoundHolder  " + name;
    }
}
