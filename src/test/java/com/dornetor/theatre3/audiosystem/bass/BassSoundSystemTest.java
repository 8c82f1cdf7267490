/*
 * Exercises SoundSystem back ends with generated WAVE data of constant zero 8-bit mono samples at
 * 44.1 kHz. The first test picks the BASS system through audioImpl, then loads a sample, opens a
 * stream and loads a missing file. The second loads a truncated wave through createSystemOfType(1)
 * and checks that it returns quickly. Each test resets its system in finally, so the reset happens
 * even when an assertion fails.
 */
package com.dornetor.theatre3.audiosystem.bass;

import com.dornetor.theatre3.audiosystem.Sound;
import com.dornetor.theatre3.audiosystem.SoundSystem;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import static org.junit.Assert.*;

public class BassSoundSystemTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void loadsAndPlaysSampleAndStreamThroughBass() throws Exception
    {
        File wav = folder.newFile("silence.wav");
        // Each frame is one byte, so 8820 frames at 44100 Hz make 0.2 seconds of audio.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[8820]), new AudioFormat(44100, 8, 1, false, false), 8820),
                AudioFileFormat.Type.WAVE, wav);
        URL url = wav.toURI().toURL();
        // audioImpl is static, so this choice decides what createSystem builds and stays set after
        // the test.
        SoundSystem.audioImpl = 2;
        SoundSystem system = SoundSystem.createSystem();
        assertTrue(system instanceof BassSoundSystem);
        system.initialize();
        try {
            Sound sample = system.loadFromUrl(url);
            assertTrue(sample instanceof BassSampleSound);
            // Play and stop only need to run without throwing; the samples are constant.
            sample.play(false);
            sample.stop();

            Sound music = system.streamFromUrl(url);
            assertTrue(music instanceof BassStreamSound);
            music.play(false);
            music.stop();

            // A missing file still gives a sound object; the test expects a sampleHandle of 0
            // rather than an exception.
            Sound missing = system.loadFromUrl(new File(folder.getRoot(), "none.wav").toURI().toURL());
            assertEquals(0, ((BassSampleSound) missing).sampleHandle);
        } finally {
            system.reset();
        }
    }

    @Test
    public void loadsWaveThatEndsEarlyWithoutWaiting() throws Exception
    {
        java.io.ByteArrayOutputStream wav = new java.io.ByteArrayOutputStream();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[8820]), new AudioFormat(44100, 8, 1, false, false), 8820),
                AudioFileFormat.Type.WAVE, wav);
        // Type 1 gives the OpenAL system, as the JoalSound check below confirms.
        SoundSystem system = SoundSystem.createSystemOfType(1);
        system.initialize();
        try {
            long start = System.currentTimeMillis();
            // Cutting 4410 bytes leaves 4410 of the 8820 data bytes the header declares, so the
            // loader reaches the end of input early.
            Sound sound = system.loadFromBytes(java.util.Arrays.copyOf(wav.toByteArray(), wav.size() - 4410));
            assertTrue(sound instanceof com.dornetor.theatre3.audiosystem.openal.JoalSound);
            // The one-second bound fails a loader that waits for the missing bytes.
            assertTrue(System.currentTimeMillis() - start < 1000);
        } finally {
            system.reset();
        }
    }
}
