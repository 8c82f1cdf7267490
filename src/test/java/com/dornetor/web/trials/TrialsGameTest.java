/*
 * Plays the Trials game through TrialsGame, each test on a fresh copy of the shipped data. The
 * tests cover start-up, menus, driving through checkpoints, crashing and respawning, the manager
 * actor, saving and reloading scores, sound and the demo modes. race, skip, hiscores and listed
 * wrap the common steps: reaching a race, skipping it, reading the current screen's score list and
 * searching it. Tests whose settings are read once at class load, such as the audio system and the
 * demo modes, run as static methods through TrialsGame.isolated. Every test except
 * menusLeadToTheRaceAndBack stops the game in a finally block.
 */
package com.dornetor.web.trials;

import com.dornetor.theatre3.audiosystem.openal.JoalSound;
import com.dornetor.theatre3.hiscore.HiscoreMenu;
import com.dornetor.theatre3.hiscore.ScoreEntry;
import com.dornetor.theatre3.math.Vector2;
import com.dornetor.theatre3.model.Mesh2;
import com.dornetor.web.trials.bike.BikeSet;
import com.dornetor.web.trials.bike.ManagerActor;
import com.dornetor.web.trials.infopad.PadManager;
import com.dornetor.web.trials.physics.MoveQueue;
import com.dornetor.web.trials.track.ButtonMenu;
import com.dornetor.web.trials.track.HiscoreScreen;
import com.dornetor.web.trials.track.RaceScreen;

import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.junit.Test;

import static org.junit.Assert.*;

/** Jobs 1-7 of the Trials game, each played from the game's start on the shipped data set. */
public class TrialsGameTest {
    static final int SPACE = KeyEvent.VK_SPACE, ESC = KeyEvent.VK_ESCAPE, UP = KeyEvent.VK_UP, LEFT = KeyEvent.VK_LEFT;

    /**
     * Three Space taps step from the main menu through the track set and bike menus into a
     * RaceScreen.
     */
    static RaceScreen race(TrialsGame g) throws Exception {
        g.tap(SPACE);
        g.tap(SPACE);
        g.tap(SPACE);
        return (RaceScreen) g.flow();
    }

    /** Holds Space (BIKE_DEBUG_SKIP) through both tracks, pressing it again as key repeat does. */
    static void skip(TrialsGame g) throws Exception {
        // Sends key-down each frame without a release, at most 10 frames, and stops as soon as the
        // flow leaves RaceScreen.
        for (int i = 0; i < 10 && g.flow() instanceof RaceScreen; i++) {
            g.key(SPACE, true);
            g.frames(1);
        }
        g.key(SPACE, false);
    }

    static HiscoreMenu hiscores(TrialsGame g) throws Exception {
        return (HiscoreMenu) TrialsGame.field(HiscoreScreen.class, g.flow(), "hiscore");
    }

    static boolean listed(HiscoreMenu h, String name) {
        // Searches only the first table of previous entries.
        for (ScoreEntry e : h.previousEntries[0]) if (e.getName().equals(name)) return true;
        return false;
    }

    @Test
    public void startLoadsEverythingAndOpensTheMainMenu() throws Exception {
        TrialsGame g = new TrialsGame(TrialsGame.copyData());
        try {
            assertTrue(g.frame.isVisible());
            assertEquals(800, g.frame.getWidth());
            assertNotNull(TrialsMenuFlow.mainMenuImage.bitmap.buffer);
            // The manager model loaded from the shipped data holds 14 meshes.
            assertEquals(14, ManagerActor.model.polygonObjectSet.meshCount());
            assertTrue(g.flow() instanceof HiscoreScreen);
            // The main menu's list holds 20 entries even on a fresh data copy.
            assertEquals(20, hiscores(g).previousEntries[0].length);
            g.frames(2);
        } finally {
            g.stop();
        }
    }

    @Test
    public void menusLeadToTheRaceAndBack() throws Exception {
        TrialsGame g = new TrialsGame(TrialsGame.copyData());
        g.tap(SPACE);
        // Space from the main menu opens a plain ButtonMenu rather than the score screen, and
        // Escape returns.
        assertTrue(g.flow() instanceof ButtonMenu && !(g.flow() instanceof HiscoreScreen));
        g.tap(ESC);
        assertTrue(g.flow() instanceof HiscoreScreen);
        // Coordinates are in pixels of the 800-wide frame.
        g.click(670, 50);     // START
        g.click(400, 260);    // the track set
        g.click(560, 280);    // bike 2
        RaceScreen race = (RaceScreen) g.flow();
        assertEquals(1, race.bike.setIndex);
        g.tap(ESC);           // abandons the race: no score
        assertTrue(g.flow() instanceof HiscoreScreen);
        // Abandoning a race does not open the name input.
        assertFalse(hiscores(g).isInputOpen());
        g.tap(ESC);           // quits
        // Quitting is awaited up to 200 × 50 ms, about 10 s, for the frame to become invisible.
        for (int i = 0; i < 200 && g.frame.isVisible(); i++) Thread.sleep(50);
        assertFalse(g.frame.isVisible());
        // Disposed directly instead of stop, since the game has already quit.
        g.frame.dispose();
    }

    @Test
    public void gasDrivesTheBikeOverTheProfileThroughItsCheckpoints() throws Exception {
        TrialsGame g = new TrialsGame(TrialsGame.copyData());
        try {
            RaceScreen race = race(g);
            PadManager pads = (PadManager) TrialsGame.field(RaceScreen.class, race, "padManager");
            float start = race.bike.getCenter().x;
            // Without gas the bike stays within 20 px of its start over 60 frames.
            g.frames(60);
            assertEquals(start, race.bike.getCenter().x, 20);
            // The sleep lets more than a second pass on the clock, which the later elapsed-seconds
            // check relies on.
            Thread.sleep(1100);
            g.key(UP, true);
            g.frames(160);
            assertTrue(race.bike.getCenter().x > start + 600);
            assertEquals(1, race.bike.checkpointIndex);
            assertTrue(pads.getElapsedSeconds() >= 1);
            // Up to 100 × 5 = 500 more frames for the race to move on to the second track, still
            // inside the same RaceScreen.
            for (int i = 0; i < 100 && race.level.trackIndex == 0; i++) g.frames(5);
            assertEquals(1, race.level.trackIndex);
            assertSame(race, g.flow());
        } finally {
            g.stop();
        }
    }

    @Test
    public void crashAddsTheRewindPenaltyAndRespawnsAtTheCheckpoint() throws Exception {
        TrialsGame g = new TrialsGame(TrialsGame.copyData());
        try {
            RaceScreen race = race(g);
            PadManager pads = (PadManager) TrialsGame.field(RaceScreen.class, race, "padManager");
            g.key(UP, true);
            g.key(LEFT, true);
            // Gas with a left lean, up to 300 frames, until the bike crashes.
            for (int i = 0; i < 300 && !race.bike.crashed; i++) g.frames(1);
            assertTrue(race.bike.crashed);
            g.key(UP, false);
            g.key(LEFT, false);
            g.frames(1);
            assertTrue(pads.rewindPad.active);
            // Right after the crash the elapsed time is already at least 10 s, so the rewind
            // penalty has been added.
            assertTrue(pads.getElapsedSeconds() >= 10);
            g.frames(101);
            assertFalse(race.bike.crashed);
            // After 101 frames the bike is back near x = 100, within 25 px.
            assertEquals(100, race.bike.getCenter().x, 25);
        } finally {
            g.stop();
        }
    }

    @Test
    public void managerWalksToTheNextCheckpointWithItsAnimation() throws Exception {
        TrialsGame g = new TrialsGame(TrialsGame.copyData());
        try {
            RaceScreen race = race(g);
            ManagerActor actor = (ManagerActor) TrialsGame.field(RaceScreen.class, race, "actor");
            Vector2 at = (Vector2) TrialsGame.field(ManagerActor.class, actor, "position");
            float x = at.x;
            g.frames(20);
            // 20 frames move the actor exactly 100, that is 5 per frame; 200 more frames bring it
            // to about 800.
            assertEquals(x + 100, at.x, 0.01);
            g.frames(200);
            assertEquals(800, at.x, 5);

            Mesh2 stand = ManagerActor.model.polygonObjectSet.getMesh(0), step = ManagerActor.model.polygonObjectSet.getMesh(1);
            // The queue blends from the standing mesh towards the step mesh over 4 positions. The
            // second position() is expected a quarter of the way: for example, coordinates 0 and 8
            // give 2.
            MoveQueue queue = new MoveQueue(stand);
            queue.enqueue(step, 4);
            queue.position();
            Mesh2 half = queue.position();
            int i = 0;
            while (stand.coords[i] == step.coords[i]) i++;
            assertEquals(stand.coords[i] + (step.coords[i] - stand.coords[i]) / 4, half.coords[i], 0.001);
        } finally {
            g.stop();
        }
    }

    @Test
    public void resultIsSavedShownAndKeptAfterARestart() throws Exception {
        Path dir = TrialsGame.copyData();
        TrialsGame g = new TrialsGame(dir);
        // debugSkip is static, so it is set only after start-up and reset in finally to keep it
        // out of later tests.
        BikeSet.debugSkip = true;
        try {
            RaceScreen race = race(g);
            g.key(UP, true);
            g.key(LEFT, true);
            for (int i = 0; i < 300 && !race.bike.crashed; i++) g.frames(1);
            g.key(UP, false);
            g.key(LEFT, false);
            skip(g);
            // The crash penalty alone makes the total at least 10 s.
            assertTrue(race.getTotalTime() >= 10);
            assertTrue(hiscores(g).isInputOpen());
            // Two frames pass before typing so the opened name input can take the letters.
            g.frames(2);
            g.type("Tess");
            g.tap(KeyEvent.VK_ENTER);
            assertFalse(hiscores(g).isInputOpen());
            assertTrue(listed(hiscores(g), "Tess"));
            assertTrue(Files.exists(dir.resolve("hiscores.dat")));

            // The new RaceScreen is not kept; the check below reads the earlier race object and
            // expects it to hold this crash-free run's time.
            race(g);
            skip(g);
            assertTrue(race.getTotalTime() < 10);
        } finally {
            BikeSet.debugSkip = false;
            g.stop();
        }
        // A new game on the same directory must read the saved hiscores.dat back.
        g = new TrialsGame(dir);
        try {
            assertTrue(listed(hiscores(g), "Tess"));
        } finally {
            g.stop();
        }
    }

    @Test
    public void bikeSoundsPlayThroughTheSystemTheSettingsPick() throws Throwable {
        TrialsGame.isolated(getClass().getName(), "sound");
    }

    public static void sound() throws Exception {
        Path dir = TrialsGame.copyData();
        // Appended to VistaP.properties; the value 1 is expected to select JoalSound, as the
        // assert checks.
        Files.write(dir.resolve("VistaP.properties"), "\nAUDIO_SYSTEM_IMPL=1\n".getBytes(), StandardOpenOption.APPEND);
        TrialsGame g = new TrialsGame(dir);
        try {
            RaceScreen race = race(g);
            assertTrue(BikeSet.motorSounds.getSound(0) instanceof JoalSound);
            g.key(UP, true);   // gas starts the first motor stage, letting go stops it
            g.frames(1);
            // One frame of gas sets motorStage to 1; within 20 frames of letting go it returns to
            // 0.
            assertEquals(1, TrialsGame.field(BikeSet.class, race.bike, "motorStage"));
            g.key(UP, false);
            g.frames(20);
            assertEquals(0, TrialsGame.field(BikeSet.class, race.bike, "motorStage"));
        } finally {
            g.stop();
        }
    }

    @Test
    public void demoModeRacesAtOnceAndEndsInTheAdvertMenu() throws Throwable {
        TrialsGame.isolated(getClass().getName(), "demo");
    }

    public static void demo() throws Exception {
        // With MODE_GAMESCREEN_ONLY the game starts straight in a RaceScreen.
        TrialsGame g = new TrialsGame(TrialsGame.copyData(), "MODE_GAMESCREEN_ONLY", "true", "MODE_SHOW_FULLVERSION_ADVERT", "true", "BIKE_DEBUG_SKIP", "true");
        try {
            RaceScreen race = (RaceScreen) g.flow();
            skip(g);
            assertTrue(g.flow() instanceof ButtonMenu);
            // Play again reuses the same RaceScreen and restarts it at the first track.
            g.click(560, 300);   // play again
            assertSame(race, g.flow());
            assertEquals(0, race.level.trackIndex);
        } finally {
            g.stop();
        }
    }

    @Test
    public void demoWithoutTheAdvertSettingAlsoEndsInTheAdvertMenu() throws Throwable {
        TrialsGame.isolated(getClass().getName(), "demoWithoutAdvert");
    }

    public static void demoWithoutAdvert() throws Exception {
        // Same as demo but without MODE_SHOW_FULLVERSION_ADVERT; the race still ends in a
        // ButtonMenu.
        TrialsGame g = new TrialsGame(TrialsGame.copyData(), "MODE_GAMESCREEN_ONLY", "true", "BIKE_DEBUG_SKIP", "true");
        try {
            skip(g);
            assertTrue(g.flow() instanceof ButtonMenu);
        } finally {
            g.stop();
        }
    }
}
