/*
 * Checks CharacterHud against a hand-built scene graph: a root holding "text name" and "text
 * points" effect nodes and a "rank_TRANS" skin node over a "rank" effect node. ShownText stands in
 * for text drawing by recording the last string it is given. A RankTable built from the HUD_
 * properties picks an item by time with thresholds at 0, 10 and 20. The test checks those bounds,
 * then builds a HUD for a rider and checks the name, the rank item, the points text and the timed
 * clearing of that text.
 */
package com.dornetor.vistap.mirror;

import com.dornetor.theatre3.engine.O3Settings;
import com.dornetor.theatre3.engine.scene.node.EffectNode;
import com.dornetor.theatre3.engine.scene.node.EmitterEffect;
import com.dornetor.theatre3.engine.scene.node.GroupNode;
import com.dornetor.theatre3.engine.scene.node.SkinNode;
import com.dornetor.theatre3.loading.ConfigLoader;
import com.dornetor.theatre3.loading.HolderLoader;
import com.dornetor.theatre3.loading.MediaLoader;
import com.dornetor.theatre3.loading.holder.AbstractHolder;
import com.dornetor.theatre3.loading.holder.HolderRegistry;
import com.dornetor.theatre3.o3.renderer.jogl.JoglRenderer;
import com.dornetor.vistap.rank.RankTable;
import com.dornetor.vistap.rank.Rider;
import org.junit.Test;

import java.util.Properties;

import static org.junit.Assert.*;

public class CharacterHudTest
{
    /**
     * Records the text passed to configure instead of laying it out; shown stays null until
     * configure is called.
     */
    static class ShownText extends EmitterEffect
    {
        String shown = null;
        public void configure(String text, boolean fill, boolean outline, float width) { shown = text; }
        public boolean isPlaying() { return true; }
    }

    static GroupNode hudRoot(ShownText name, ShownText points)
    {
        GroupNode root = new GroupNode("hud");
        root.addChild(new EffectNode("text name", name));
        root.addChild(new EffectNode("text points", points));
        // The HUD's rankLeaf is compared through getEffect against table items, and the "rank"
        // node starts with no effect.
        SkinNode rank = new SkinNode("rank_TRANS");
        rank.setChild(new EffectNode("rank"));
        root.addChild(rank);
        return root;
    }

    @Test
    public void hudShowsNamePointsAndRankPickedByTime() throws Exception
    {
        O3Settings.applySetup(new ConfigLoader(new Properties()));
        MediaLoader.addResourceObject("renderFactory", new JoglRenderer());
        Properties p = new Properties();
        // Thresholds 0, 10 and 20: 9 and 10 fall in different items, 10 and 19 share one, 20
        // starts a new one, and -5 falls with 0.
        p.setProperty("HUD_RANKS", "0,10,20");
        p.setProperty("HUD_RANK_BY", "0");
        p.setProperty("HUD_RANKS_OBJECT1", "data/example/Content/Objects/panel.lwo");
        RankTable ranks = new RankTable("HUD", new ConfigLoader(p));
        // Takes the most recently registered holder out of the registry and loads it at once, so
        // that the table's panel object is loaded before items are compared.
        new HolderLoader(null).loadHolder(((AbstractHolder) HolderRegistry.getHolders().lastElement()).unregister());

        assertNotSame(ranks.getItemAt(0, 9), ranks.getItemAt(0, 10));
        assertSame(ranks.getItemAt(0, 10), ranks.getItemAt(0, 19));
        assertNotSame(ranks.getItemAt(0, 19), ranks.getItemAt(0, 20));
        assertSame(ranks.getItemAt(0, -5), ranks.getItemAt(0, 0));

        Rider rider = new Rider("team", "ace", 2);
        rider.setRanks(ranks);
        // The expectations below use 12: the rank item for 12 and "12" as the end of the points
        // text.
        rider.setTimes(30f, 12.7f, 0f, 0f);
        ShownText name = new ShownText(), points = new ShownText();
        CharacterHud hud = new CharacterHud(null, rider, hudRoot(name, points), false);

        // The rider's id and number give the name, so "ace" and 2 become "ACE2".
        assertEquals("ACE2", name.shown);
        assertSame(ranks.getItemAt(0, 12), hud.rankLeaf.getEffect());
        hud.setPointsText("ab");
        assertEquals("ab12", points.shown);

        // The points text clears once displayDuration of update scales has passed
        CharacterHud.displayDuration = 3f;
        // With displayDuration at 3, two resets keep "ab12" and the third drops the prefix,
        // leaving "12".
        hud.reset();
        hud.reset();
        assertEquals("ab12", points.shown);
        hud.reset();
        assertEquals("12", points.shown);

        assertTrue(hud.isReady());
        // The same rider and graph built with true as the last argument is not ready.
        assertFalse(new CharacterHud(null, rider, hudRoot(new ShownText(), new ShownText()), true).isReady());
    }
}
