/*
 * Implements the engine's SoundSystem on the native library. onInit opens the first device that
 * initializes and starts output; onReset stops and frees it. Loads turn URLs or byte arrays into
 * BassSampleSound objects that share a 16-channel limit, and URLs become Windows-style paths
 * before they reach native code. streamFromUrl returns a BassStreamSound at streamingVolume only
 * when masterSoundOn and musicSystemOn are both set. Otherwise it returns a SilentSound, and
 * createSound always does.
 */
package com.dornetor.theatre3.audiosystem.bass;

import com.dornetor.theatre3.audiosystem.SilentSound;
import com.dornetor.theatre3.audiosystem.Sound;
import com.dornetor.theatre3.audiosystem.SoundSystem;
import com.dornetor.theatre3.log.Log;

import java.net.URL;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import javax.sound.sampled.AudioFormat;

/**
 * Sound system backed by the native BASS audio library.
 */
public class BassSoundSystem extends SoundSystem {
    /**
     * Passed as max to SampleLoad and as the ring size of each BassSampleSound, so the two stay
     * equal.
     */
    static protected int maxChannels = 16;

    protected void initDevice() {
        int deviceCount = 0;
        // Asks for descriptions from 0 upward until one is null; with n entries, the loop below
        // tries devices 1 to n-1.
        while (Bass.GetDeviceDescription(deviceCount) != null) {
            deviceCount++;
        }

        // try all devices until one is working
        for (int i = 1; i < deviceCount; i++) {
            if (Bass.Init(i, 44100, 256, 0, 0)) {
                return;
            }

            // something is wrong, print error
            String err = Bass.BASS_ErrorGetDescription();
            Log.error("Error initializing BASS on " + Bass.GetDeviceDescription(i) + " :" + err);
        }

        // initialize null device as last resort
        Bass.Init(0, 44100, 256, 0, 0);
        Log.error("Initializing BASS to null sound device.");

    }

    public void onInit() {
        initDevice();
        Bass.Start();
    }

    public void onReset() {
        Bass.Stop();
        Bass.Free();
    }

    protected String toNativePath(URL url) {
        // Converts the URL file part to a Windows path, so "/C:/snd/a.wav" becomes "C:\snd\a.wav".
        // Percent escapes are decoded; any query string is kept.
        String path = URLDecoder.decode(url.getFile().replace("+", "%2B"), StandardCharsets.UTF_8).replaceAll("/", "\\\\");
        // Before decoding, '+' is turned into %2B so URLDecoder keeps it as a plus rather than a
        // space. A colon marks a drive path such as C:\..., and the backslashes left at its start
        // by the URL's leading slash are stripped.
        if (path.indexOf(":") != -1) {
            while (path.startsWith("\\")) {
                path = path.substring(1);
            }
            return path;

        }
        return path;
    }

    public Sound loadFromBytes(byte[] data) {
        // Direct buffer so native code can reach the bytes; mem=true below makes it the sound data
        // itself rather than a path.
        ByteBuffer buffer = ByteBuffer.allocateDirect(data.length);
        buffer.put(data);
        // 131072 = BASS_SAMPLE_OVER_POS
        int id = Bass.SampleLoad(true, buffer, 0, data.length, maxChannels, 131072);
        // The description holds the array's identity hash, since arrays do not override hashCode.
        return new BassSampleSound(id, maxChannels, "buffer " + data.hashCode());
    }

    public Sound loadFromUrl(URL url) {
        String nativePath = toNativePath(url);
        int id = Bass.SampleLoad(nativePath, 0, 0, maxChannels, 131072);
        // A zero id is logged, yet a BassSampleSound is still returned with that handle.
        if (id == 0) {
            Log.error("Error loading sample from " + nativePath + ": " + Bass.BASS_ErrorGetDescription());
        }
        return new BassSampleSound(id, maxChannels, url.getFile());
    }

    public Sound createSound(AudioFormat audioFormat, byte[] data) {
        Log.error("Error! NewSound(AudioFormat, byte[]) not supported in BASS implementation");
        return new SilentSound();
    }

    public Sound streamFromUrl(URL url) {
        if (masterSoundOn && musicSystemOn) {
            String nativePath = toNativePath(url);
            Sound sound = new BassStreamSound(nativePath);
            sound.setVolume(streamingVolume);
            return sound;
        } else {
            Log.warning("Trying to load music and the music-systems is off!!!!");
            return new SilentSound();
        }
    }
}
