/*
 * Tests TrackProfiles and LevelSetConfig directly, without starting the game. Trials.settings is
 * filled with an empty ConfigLoader first, unless a test run in the same class loader already set
 * it.
 */
package com.dornetor.web.trials.bike;

import com.dornetor.theatre3.graphics.Picture;
import com.dornetor.theatre3.loading.ConfigLoader;
import com.dornetor.web.trials.Trials;

import java.awt.image.BufferedImage;
import java.util.Properties;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** The profile image and level set rules that tracks are built from. */
public class TrackRulesTest {
    @BeforeClass
    public static void settings() {
        if (Trials.settings == null) Trials.settings = new ConfigLoader(new Properties());
    }

    @Test
    public void profileColumnsGiveGroundWeightSolidityAndMarkers() {
        BufferedImage img = new BufferedImage(8, 10, BufferedImage.TYPE_INT_RGB);
        int[] colour = {0x808080, 0x0000ff, 0xff0000, 0xff00ff, 0, 0x808080, 0x808080, 0x808080};
        int[] top = {5, 3, 4, 2, 0, 6, 6, 6};
        // Column x is painted from row top[x] down to row 8 in colour[x]. Column 4 has colour 0
        // and stays black, and row 9 is kept for markers.
        for (int x = 0; x < 8; x++) for (int y = top[x]; y < 9 && colour[x] != 0; y++) img.setRGB(x, y, colour[x]);
        // Marker pixels sit in the bottom row. The 0xfffffe pixel at column 4 is expected to be
        // ignored, so only exact white counts.
        img.setRGB(2, 9, 0xffffff);
        img.setRGB(4, 9, 0xfffffe);
        img.setRGB(6, 9, 0xffffff);
        Picture profile = new Picture(img);

        ProfilePoint[] edges = TrackProfiles.buildEdges(profile, null);
        // Expected per colour: grey weight 1, blue 0.5, red 0.1, and magenta 0.5 but not solid.
        float[] weight = {1, 0.5f, 0.1f, 0.5f};
        for (int x = 0; x < 4; x++) {
            assertEquals(top[x], edges[x].position);
            assertEquals(weight[x], edges[x].weight, 0);
            assertEquals(x != 3, edges[x].solid);
        }
        // The empty column 4 gets the image height 10 plus 300.
        assertEquals(10 + 300, edges[4].position);

        Vector markers = TrackProfiles.findEdgeMarkers(profile);
        assertEquals(2, markers.size());
        assertEquals(2, ((EdgePoint) markers.get(0)).index);
        assertEquals(6, ((EdgePoint) markers.get(1)).index);
    }

    @Test
    public void levelSetsDefaultToNumberedBackgroundsAndTheFirstMusic() {
        Properties p = new Properties();
        p.setProperty("SET_1_LEVEL_COUNT", "3");
        p.setProperty("SET_2_LEVEL_COUNT", "2");
        p.setProperty("SET_2_BACKGROUNDS", "4,5");
        p.setProperty("SET_2_MUSICS", "2,1");
        p.setProperty("SET_2_HAS_MANAGER", "false");
        ConfigLoader config = new ConfigLoader(p);

        LevelSetConfig first = new LevelSetConfig(config, 0), second = new LevelSetConfig(config, 1);
        // Without BACKGROUNDS and MUSICS, a set of 3 levels gets backgrounds 1, 2, 3 and music 1
        // for each level. hasManager defaults to true.
        assertArrayEquals(new int[] {1, 2, 3}, first.backgrounds);
        assertArrayEquals(new int[] {1, 1, 1}, first.musics);
        assertTrue(first.hasManager);
        assertArrayEquals(new int[] {4, 5}, second.backgrounds);
        assertArrayEquals(new int[] {2, 1}, second.musics);
        assertFalse(second.hasManager);
    }
}
