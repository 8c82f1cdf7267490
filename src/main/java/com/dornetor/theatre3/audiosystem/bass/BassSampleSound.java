/*
 * Plays a loaded sample by taking a fresh native channel for each play or loop call. Up to
 * maxChannels of these channels are kept in a ring, so volume changes and activity checks can
 * reach sounds that are still playing. allocateChannel is the single place channels are obtained:
 * it advances the ring index, stores the handle and updates currentChannel, which getPosition
 * reads. Sample-wide settings such as volume and length live on the sample handle and pass through
 * a BASS_SAMPLE holder. play, stop, loop and setVolume are synchronized; isPlaying and the getters
 * are not.
 */
package com.dornetor.theatre3.audiosystem.bass;

import com.dornetor.theatre3.audiosystem.Sound;
import com.dornetor.theatre3.log.Log;

import java.util.Arrays;

public class BassSampleSound extends Sound {
    /**
     * May be 0, because BassSoundSystem builds the sound even when loading failed; calls still go
     * to native code with that value.
     */
    public int sampleHandle;

    protected int maxChannels;
    /**
     * Ring of channel handles in which -1 marks a slot never filled. Its length is maxChannels,
     * which must be at least 1 for the modulo in allocateChannel.
     */
    protected int[] channels;
    protected int channelIndex = 0;
    protected int currentChannel = -1;

    protected String description = "";

    public BassSampleSound(int sampleHandle, int maxChannels) {
        this.sampleHandle = sampleHandle;
        this.maxChannels = maxChannels;
        channels = new int[maxChannels];
        Arrays.fill(channels, -1);
    }

    public BassSampleSound(int sampleHandle, int maxChannels, String description) {
        this.sampleHandle = sampleHandle;
        this.maxChannels = maxChannels;
        channels = new int[maxChannels];
        Arrays.fill(channels, -1);
        this.description = description;
    }

    /**
     * The copy shares the sample handle, starts with an empty ring and gets the default empty
     * description.
     */
    public Sound copy() {
        return new BassSampleSound(sampleHandle, maxChannels);
    }

    protected int allocateChannel(int sampleHandle) {
        int newChannel = Bass.SampleGetChannel(sampleHandle, false);
        if (newChannel == 0) {
            Log.error("BASS Error getting channel: " + Bass.BASS_ErrorGetDescription() + " [" + description + "]");
        } else {
            // The index advances before the store. With 16 slots the first channel lands in slot
            // 1, the sixteenth in slot 0, and the seventeenth overwrites slot 1.
            channelIndex = (channelIndex + 1) % maxChannels;
            channels[channelIndex] = newChannel;
        }
        // On failure currentChannel becomes 0 and the ring is left unchanged.
        currentChannel = newChannel;
        return currentChannel;
    }

    public synchronized void play(boolean loop) {
        int channel = allocateChannel(sampleHandle);
        Bass.ChannelPlay(channel, !loop);
        Bass.BASS_SAMPLE sampleInfo = new Bass.BASS_SAMPLE();
        Bass.SampleGetInfo(sampleHandle, sampleInfo);
    }

    public synchronized void stop() {
        Bass.SampleStop(sampleHandle);
    }

    public synchronized void loop(boolean loop) {
        int channel = allocateChannel(sampleHandle);
        Bass.BASS_CHANNELINFO info = new Bass.BASS_CHANNELINFO();
        Bass.ChannelGetInfo(channel, info);
        info.flags |= 4;
        Bass.ChannelSetFlags(channel, info.flags);
        Bass.ChannelPlay(channel, !loop);
        // allocateChannel already stored this handle, so one loop() call takes one slot.
    }

    public boolean isPlaying() {
        for (int i = 0; i < channels.length; i++) {
            // Checks every slot, including ones still at -1, and only a status of exactly 1
            // counts.
            if (Bass.ChannelIsActive(channels[i]) == 1) {
                return true;
            }
        }
        return false;
    }

    public synchronized void setVolume(float gain) {
        // The cast truncates, so a gain of 75.9 becomes volume 75.
        int volume = (int) gain;
        Bass.BASS_SAMPLE sample = new Bass.BASS_SAMPLE();
        Bass.SampleGetInfo(sampleHandle, sample);
        sample.volume = volume;
        Bass.SampleSetInfo(sampleHandle, sample);

        // also apply the volume to the channels already allocated
        for (int i = 0; i < channels.length; i++) {
            Bass.ChannelSetAttributes(channels[i], -1, volume, -101);
        }
    }

    public float getVolume() {
        Bass.BASS_SAMPLE sample = new Bass.BASS_SAMPLE();
        Bass.SampleGetInfo(sampleHandle, sample);
        return sample.volume;
    }

    public float getPosition() {
        // Reads only the most recently allocated channel: -1 before any play or loop, and 0 after
        // a failed allocation.
        long pos = Bass.ChannelGetPosition(currentChannel);
        if (pos == -1) {
            return -1.0f;
        } else {
            return (float) Bass.ChannelBytes2Seconds(currentChannel, pos);
        }
    }

    public float getDuration() {
        Bass.BASS_SAMPLE sampleInfo = new Bass.BASS_SAMPLE();
        if (!Bass.SampleGetInfo(sampleHandle, sampleInfo)) {
            return 0.0f;
        } else {
            // The length in bytes is converted using the sample's rate, channels and resolution.
            return (float) Bass.ChannelBytes2Seconds(sampleHandle, sampleInfo.length);
        }
    }
}
