/*
 * Wraps one native stream handle for music. The URL constructor opens the file stream itself; the
 * other constructors adopt a handle made elsewhere, optionally with a buffer and a source label.
 * Playback, stop, looping, volume and position all act on that single handle. Looping reads the
 * channel flags, ORs in 4 and writes them back. The source string only labels error messages.
 */
package com.dornetor.theatre3.audiosystem.bass;

import com.dornetor.theatre3.audiosystem.Sound;
import com.dornetor.theatre3.audiosystem.StreamingSound;
import com.dornetor.theatre3.log.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Streaming sound played through a BASS stream handle.
 */
public class BassStreamSound extends StreamingSound {
    protected int streamHandle;
    protected Buffer buffer;
    protected String source = "";

    public BassStreamSound(int streamHandle) {
        this.streamHandle = streamHandle;
    }

    public BassStreamSound(int streamHandle, String source) {
        this.streamHandle = streamHandle;
        this.source = source;
    }

    public BassStreamSound(int streamHandle, ByteBuffer buffer, String source) {
        this.streamHandle = streamHandle;
        this.buffer = buffer;
        this.source = source;
    }

    public BassStreamSound(String url) {
        super(url);
        // Offset, length and flags are all 0. A returned 0 is logged and kept as the handle.
        streamHandle = Bass.StreamCreateFile(url, 0, 0, 0);
        if (streamHandle == 0) {
            Log.error("BASS Error loading stream: " + Bass.BASS_ErrorGetDescription() + " [" + url + "]");
        }
        source = url;
    }


    public Sound copy() {
        // Opens a new stream from the url field set through the URL constructor, so the copy has
        // its own handle and position.
        return new BassStreamSound(url);
    }

    public synchronized void play(boolean loop) {
        if (!Bass.ChannelPlay(streamHandle, !loop)) {
            Log.error("BASS Error playing stream: " + Bass.BASS_ErrorGetDescription() + " [" + source + "]");
        }
    }

    public synchronized void stop() {
        Bass.ChannelStop(streamHandle);
    }

    public synchronized void loop(boolean oneTime) {
        if (!Bass.ChannelPlay(streamHandle, !oneTime)) {
            Log.error("BASS Error playing stream: " + Bass.BASS_ErrorGetDescription() + " [" + source + "]");
        }
        Bass.BASS_CHANNELINFO info = new Bass.BASS_CHANNELINFO();
        Bass.ChannelGetInfo(streamHandle, info);
        // Here the flags change after playback starts, whereas BassSampleSound.loop sets them
        // before ChannelPlay.
        info.flags |= 4;
        Bass.ChannelSetFlags(streamHandle, info.flags);
    }

    public boolean isPlaying() {
        int status = Bass.ChannelIsActive(streamHandle);
        // Any nonzero status counts as playing, unlike BassSampleSound, which requires exactly 1.
        if (status != 0) {
            return true;
        } else {
            return false;
        }
    }

    public void setVolume(float gain) {
        Bass.ChannelSetAttributes(streamHandle, -1, (int) gain, -101);
    }

    public float getVolume() {
        // One-element arrays act as out-parameters; only the volume is used.
        int[] volume = new int[1];
        int[] freq = new int[1];
        int[] pan = new int[1];
        Bass.ChannelGetAttributes(streamHandle, freq, volume, pan);
        return volume[0];
    }

    public float getPosition() {
        long pos = Bass.ChannelGetPosition(streamHandle);
        if (pos == -1) {
            return -1.0f;
        } else {
            return (float) Bass.ChannelBytes2Seconds(streamHandle, pos);
        }
    }

    public float getDuration() {
        long length = Bass.StreamGetLength(streamHandle);
        // A -1 length means failure and is reported as 0 seconds, the same result a sample gives
        // when its info cannot be read.
        if (length == -1) {
            return 0.0f;
        } else {
            return (float) Bass.ChannelBytes2Seconds(streamHandle, length);
        }
    }
}
