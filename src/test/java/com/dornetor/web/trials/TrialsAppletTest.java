/*
 * Runs Trials inside AppletExample's page as an applet and checks three things: the score saved in
 * a browser cookie, the bike and track set parameters, and the buy page shown from the advert
 * menu. Each scenario is a public static method that TrialsGame.isolated runs in its own class
 * loader, because classes read the game settings once. A scenario copies the data set, appends
 * trials.properties settings, and opens the page. It then stops the render thread and steps frames
 * itself, through tap, with input fed straight to the applet's key listeners.
 */
package com.dornetor.web.trials;

import static org.junit.Assert.*;

import com.dornetor.theatre3.graphics.renderer.RenderRunner;
import com.dornetor.theatre3.hiscore.HiscoreMenu;
import com.dornetor.theatre3.web.Cookies;
import com.dornetor.vistap.FlowManager;
import com.dornetor.vistap.VistaRunner;
import com.dornetor.web.trials.example.AppletExample;
import com.dornetor.web.trials.track.RaceScreen;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.junit.Test;

/** Job 9: the game as an applet in the example's browser part. */
public class TrialsAppletTest {
    @Test
    public void appletParametersCookieAndBuyPage() throws Throwable {
        // Separate loaders keep the BIKE_DEBUG_SKIP setting of the first scenario out of the
        // second.
        TrialsGame.isolated(TrialsAppletTest.class.getName(), "scoreKeptInCookie");
        TrialsGame.isolated(TrialsAppletTest.class.getName(), "demoWithParametersAndBuyPage");
    }

    public static void scoreKeptInCookie() throws Exception {
        Path dir = data("BIKE_DEBUG_SKIP=true");
        AppletExample page = open(dir);
        for (int i = 0; i < 5; i++) tap(page, KeyEvent.VK_SPACE); // main, track and bike menu, then skip both tracks
        for (char c : "ACE".toCharArray()) {
            // KEY_TYPED events carry the name letters. No frame is stepped between letters; the
            // Enter tap below then steps frames.
            KeyEvent e = new KeyEvent(page.applet, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c);
            for (KeyListener l : page.applet.getKeyListeners()) l.keyTyped(e);
        }
        tap(page, KeyEvent.VK_ENTER);
        // The score cookie is expected to hold the typed name between '|' separators.
        assertTrue(Cookies.getCookieValue(page.applet, "score").contains("|ACE|"));
        page.close();

        // A reload of the page reads the cookie back into the main menu's list.
        page = open(dir);
        // Reaches the main menu's list through private fields: flowManager, then mainMenu, then
        // hiscore.
        HiscoreMenu list = (HiscoreMenu) TrialsGame.field(com.dornetor.web.trials.track.HiscoreScreen.class,
            TrialsGame.field(TrialsMenuFlow.class, flows(page), "mainMenu"), "hiscore");
        assertEquals("ACE", list.previousEntries[0][0].getName());
        page.close();
    }

    public static void demoWithParametersAndBuyPage() throws Exception {
        Path dir = data("MODE_GAMESCREEN_ONLY=true", "MODE_SHOW_FULLVERSION_ADVERT=true",
            "BUY_FULL_VERSION_PAGE_URL=http://127.0.0.1/buy.html",
            "NUM_LEVEL_SETS=2", "SET_2_NAME=SECOND", "SET_2_LEVEL_COUNT=2", "SET_2_PATH=set1");
        // Both parameters are 0-based indexes. Index 1 picks the second bike and the second track
        // set (SECOND, added by the settings above), hence setIndex 1 in both asserts.
        AppletExample page = open(dir, "bike_index=1", "trackset_index=1");
        RaceScreen race = (RaceScreen) TrialsGame.field(FlowManager.class, flows(page), "currentFlow");
        assertEquals(1, race.bike.setIndex);
        assertEquals(1, race.level.setIndex);
        tap(page, KeyEvent.VK_ESCAPE); // ends the race: the advert menu
        // Nothing is shown before the buy tile is chosen.
        assertNull(page.shownDocument);
        tap(page, KeyEvent.VK_SPACE);  // tile 0 is the buy tile
        assertEquals("http://127.0.0.1/buy.html", String.valueOf(page.shownDocument));
        page.close();
    }

    private static Path data(String... settings) throws Exception {
        Path dir = TrialsGame.copyData();
        // The leading newline stops the first setting joining the file's last line. Keys repeated
        // in a properties file take the later value, so these override the shipped ones.
        Files.write(dir.resolve("trials.properties"), ("\n" + String.join("\n", settings) + "\n").getBytes(), StandardOpenOption.APPEND);
        return dir;
    }

    /** Opens the page and steps the game's frames on this thread from then on. */
    private static AppletExample open(Path dir, String... parameters) throws Exception {
        AppletExample page = new AppletExample(new TrialsApplet(), dir.toString());
        // split("=")[1] keeps only the text before any second '=', so a value must not contain
        // '='. For example, "bike_index=1" gives key bike_index and value "1".
        for (String p : parameters) page.parameters.setProperty(p.split("=")[0], p.split("=")[1]);
        page.open();
        ((RenderRunner) TrialsGame.field(VistaRunner.class, trials(page), "renderer")).stopRendering();
        return page;
    }

    private static Trials trials(AppletExample page) throws Exception {
        return (Trials) TrialsGame.field(TrialsApplet.class, page.applet, "trials");
    }

    private static Object flows(AppletExample page) throws Exception {
        return TrialsGame.field(VistaRunner.class, trials(page), "flowManager");
    }

    private static void tap(AppletExample page, int code) throws Exception {
        // Space and Enter carry their characters; other keys carry CHAR_UNDEFINED, as AWT sends
        // for keys with no character.
        char c = code == KeyEvent.VK_SPACE ? ' ' : code == KeyEvent.VK_ENTER ? '\n' : KeyEvent.CHAR_UNDEFINED;
        for (int id : new int[] {KeyEvent.KEY_PRESSED, KeyEvent.KEY_RELEASED}) {
            KeyEvent e = new KeyEvent(page.applet, id, 0, 0, code, c);
            for (KeyListener l : page.applet.getKeyListeners()) {
                if (id == KeyEvent.KEY_PRESSED) l.keyPressed(e); else l.keyReleased(e);
            }
            // Three updates after the press and three after the release, so the game sees the key
            // down for at least three frames.
            for (int i = 0; i < 3; i++) trials(page).update();
        }
    }
}
