package com.dornetor.theatre3.audiosystem;

import com.dornetor.theatre3.audiosystem.clip.ClipSound;
import com.dornetor.theatre3.audiosystem.mcisound.MciSound;
import com.dornetor.theatre3.audiosystem.openal.JoalSound;
import com.dornetor.theatre3.loading.HolderLoader;
import com.dornetor.theatre3.loading.MediaLoader;
import com.dornetor.theatre3.loading.ProgressTracker;
import com.dornetor.theatre3.loading.holder.HolderRegistry;
import com.dornetor.vistap.SoundRegistry;

import org.junit.After;
import org.junit.Test;

import java.awt.Canvas;
import java.io.File;

import static org.junit.Assert.*;

/**
 * The game's sounds (data/trials) loaded through SoundRegistry's holders and played on each
 * Java-side sound system. The test machine may have no sound device.
 */
public class SoundSystemTest
{
    @After
    public void reset()
    {
        SoundRegistry.clearSounds();
        HolderRegistry.getHolders().clear();
        MediaLoader.setStaticWorkingDir(null);
        SoundSystem.audioImpl = 0;
    }

    private Sound loadAndPlay(int audioImpl) throws Exception
    {
        SoundSystem.audioImpl = audioImpl;
        SoundSystem.masterSoundOn = true;
        SoundSystem.musicSystemOn = true;
        SoundSystem system = SoundSystem.createSystem();
        system.initialize();
        MediaLoader.addResourceObject("audioFactory", system);
        MediaLoader.setStaticWorkingDir(new File("data/trials").getAbsolutePath());
        HolderRegistry.getHolders().clear();

        SoundRegistry.addSound(2, "Content/sounds/bike_fx_", ".wav");
        SoundRegistry.preloadSound("Content/music/menumusic.mp3");
        assertNull(SoundRegistry.getStream("Content/sounds/bike_fx_"));
        ProgressTracker progress = new ProgressTracker(null);
        new HolderLoader(new Canvas(), progress).loadHolders(HolderRegistry.getHolders());
        assertEquals(2, progress.stage);

        SoundArray fx = SoundRegistry.getStream("Content/sounds/bike_fx_");
        assertEquals(2, fx.size());
        Sound music = SoundRegistry.getSound("Content/music/menumusic.mp3");
        assertTrue(music instanceof MciSound);
        // The MP3 is decoded for its length (about half a second).
        assertEquals(0.47f, music.getDuration(), 0.1f);
        music.loop(false);
        music.stop();
        assertTrue(music.getPosition() >= 0);

        Sound effect = fx.getSound(1);
        effect.playOnce();
        // Read every frame while the bike's motor runs.
        assertTrue(effect.getPosition() >= 0);
        return effect;
    }

    @Test
    public void clipSystemPlaysGameSoundsWithOrWithoutDevice() throws Exception
    {
        Sound effect = loadAndPlay(0);
        assertTrue(effect instanceof ClipSound);
        assertTrue(effect.getDuration() >= 0);
        effect.stop();
    }

    @Test
    public void joalSystemPlaysGameSoundsOnStandInDevice() throws Exception
    {
        Sound effect = loadAndPlay(1);
        assertTrue(effect instanceof JoalSound);
        assertTrue(effect.isPlaying());
        effect.stop();
        assertFalse(effect.isPlaying());
    }
}
