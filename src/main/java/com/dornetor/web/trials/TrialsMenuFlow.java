/*
 * Drives the game's screens: enterFlow receives a flow and starts the one that follows, taking the
 * normal path main menu, track menu, bike menu, race, and repeating the race until the level ends.
 * The chosen track and bike indices and the attempt count are kept here and passed to the race
 * screen on each start. Static fields read Trials.settings when the class loads; in
 * game-screen-only mode only the advert images and menu exist and the race starts at once.
 */
package com.dornetor.web.trials;

import com.dornetor.theatre3.audiosystem.SoundArray;
import com.dornetor.theatre3.input.TileSelector;
import com.dornetor.theatre3.loading.HolderLoader;
import com.dornetor.theatre3.loading.holder.BitmapHolder;
import com.dornetor.vistap.Flow;
import com.dornetor.vistap.FlowManager;
import com.dornetor.vistap.SoundRegistry;
import com.dornetor.vistap.StandaloneFrame;
import com.dornetor.vistap.VistaRunner;
import com.dornetor.vistap.runner.BaseVistaRunner;
import com.dornetor.web.trials.track.ButtonMenu;
import com.dornetor.web.trials.track.HiscoreScreen;
import com.dornetor.web.trials.track.RaceScreen;

import java.applet.Applet;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.net.URL;

public class TrialsMenuFlow extends FlowManager {
    public static boolean
        soundEnabled = true;
    
    public static boolean
        gameScreenOnly = Trials.settings.getBoolean("MODE_GAMESCREEN_ONLY", false),
        showFullVersionAdvert = Trials.settings.getBoolean("MODE_SHOW_FULLVERSION_ADVERT", false);
    
    public static String
        buyFullVersionUrl = Trials.settings.getString("BUY_FULL_VERSION_PAGE_URL", "");

    /**
     * Each image is created only for the mode that uses it, so the others stay null.
     */
    public static BitmapHolder
        trackMenuImage = gameScreenOnly ? null : new BitmapHolder("Content/images/track_menu.jpg"),
        bikeMenuImage = gameScreenOnly ? null : new BitmapHolder("Content/images/bike_menu.jpg"),
        mainMenuImage = gameScreenOnly ? null : new BitmapHolder("Content/images/main_menu.jpg"),
        advertMenuImage = gameScreenOnly ? new BitmapHolder("Content/images/advert_menu.jpg") : null,
        
        trackMenuMask = gameScreenOnly ? null : new BitmapHolder("Content/images/track_menu_mask.gif"),
        bikeMenuMask = gameScreenOnly ? null : new BitmapHolder("Content/images/bike_menu_mask.gif"),
        mainMenuMask = gameScreenOnly ? null : new BitmapHolder("Content/images/main_menu_mask.gif"),
        advertMenuMask = gameScreenOnly ? new BitmapHolder("Content/images/advert_menu_mask.gif") : null;
        
    private HiscoreScreen
        mainMenu = null;
    
    private ButtonMenu
        trackMenu = null,
        bikeMenu = null,
        advertMenu = null;
    
    private RaceScreen
        gameScreen = null;
    
    private VistaRunner
        runner = null;
    
    private HolderLoader
        raceSetup = null;
    
    /**
     * Both indices default to 0; in an applet they may be overridden from page parameters before
     * the first race.
     */
    private int
        bikeIndex = 0,
        trackIndex = 0,
        attempts = 0;
    
    public TrialsMenuFlow(BaseVistaRunner runner, HolderLoader setup) {
    	this.runner = runner;
        this.raceSetup = setup;
        this.gameScreen = new RaceScreen(runner.getContainer());
        
        // Read before any race is loaded, so applet parameters apply to the first startBikeSetup
        // call.
        if (runner.getContainer() instanceof Applet) {
            readAppletParams((Applet)runner.getContainer());
        }
        
        SoundArray uiMenuSound = SoundRegistry.getStream("Content/sounds/menufx_");
        if (gameScreenOnly) {
            advertMenu = new ButtonMenu(runner.getContainer(), new TileSelector(advertMenuImage.bitmap, advertMenuMask.bitmap, uiMenuSound));
            startBikeSetup();
        } else {
            mainMenu = new HiscoreScreen(runner.getContainer(), new TileSelector(mainMenuImage.bitmap, mainMenuMask.bitmap, uiMenuSound), setup);
            trackMenu = new ButtonMenu(runner.getContainer(), new TileSelector(trackMenuImage.bitmap, trackMenuMask.bitmap, uiMenuSound));
            bikeMenu = new ButtonMenu(runner.getContainer(), new TileSelector(bikeMenuImage.bitmap, bikeMenuMask.bitmap, uiMenuSound));
            showMainMenu();
            SoundRegistry.getSound("Content/music/menumusic.mp3").loop(false);
        }
        
        // A 1x1 ARGB image starts fully transparent, so this cursor is invisible.
        if (!Trials.settings.getBoolean("CURSOR_VISIBLE", true)) {
            StandaloneFrame.frame.setCursor(Toolkit.getDefaultToolkit().createCustomCursor(
            new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB), new Point(0, 0), ""));
        }
        
        // Requests focus for the container so it gets key input once the flow starts.
        runner.getContainer().requestFocus();
    }
    
    protected void enterFlow(Flow next) {
        // Cancel handling is skipped in game-screen-only mode, where the main menu is never built.
        if (next instanceof ButtonMenu && !gameScreenOnly) {
            ButtonMenu menu = (ButtonMenu)next;
            int selected = menu.getSelector().getSelectedTile();
            if (selected == menu.getSelector().CANCEL_TILE) {
                // Cancel on the main menu clears the flow and, when the container is a
                // StandaloneFrame, stops the application. Cancel on any other menu returns to the
                // main menu.
                if (next == mainMenu) {
                    clearFlow();
                    if (runner.getContainer() instanceof StandaloneFrame) {
                        ((StandaloneFrame)runner.getContainer()).stop();
                    }
                    return;
                } else {
                    startFlow(mainMenu);
                    return;
                }
            }
        }
        
        if (next == mainMenu) {
            startFlow(trackMenu);
        } else if (next == trackMenu) {
            // The tile chosen on each menu is stored as the index used later by startBikeSetup.
            trackIndex = trackMenu.getSelector().getSelectedTile();
            startFlow(bikeMenu);
        } else if (next == bikeMenu) {
            bikeIndex = bikeMenu.getSelector().getSelectedTile();
            // A new bike choice resets the attempt count and the race counters.
            attempts = 0;
            gameScreen.resetCounters();
            startBikeSetup();
        } else if (next == gameScreen) {
            // The race ends the cycle when the level is on its last track or the bike has
            // finished; otherwise the attempt count grows and the same track and bike are loaded
            // again.
            if (gameScreen.level.isLastTrack() || gameScreen.bike.hasFinished()) {
                if (showFullVersionAdvert) {
                    startFlow(advertMenu);
                } else if (gameScreenOnly) {
                    // The advert menu is the only menu built in game-screen-only mode.
                    startFlow(advertMenu);
                } else {
                    // The main menu is turned to the level's set page, and the total time is
                    // submitted only when the bike has not finished, that is, when the end came
                    // through the last-track condition.
                    mainMenu.setPage(gameScreen.level.setIndex);
                    if (!gameScreen.bike.hasFinished()) {
                        mainMenu.submit(gameScreen.level.setIndex, gameScreen.getTotalTime());
                    }
                    showMainMenu();
                }
            } else {
                attempts++;
                startBikeSetup();
            }
        }
        
        // Tile 1 restarts the race with counters cleared; any other tile ends the flow and opens
        // the buy page.
        if (next == advertMenu) {
            if (advertMenu.getSelector().getSelectedTile() == 1) {
                attempts = 0;
                gameScreen.resetCounters();
                startBikeSetup();
            } else {
                clearFlow();
                openBuyPage();
            }
        }
    }
    
    protected void showMainMenu() {
        SoundRegistry.getSound("Content/music/menumusic.mp3").playOnce();
        startFlow(mainMenu);
    }
	
    protected void startBikeSetup() {
        // Menu music stops, then the track is loaded with the current attempt count before the
        // bike, and only then is the race screen started.
        SoundRegistry.getSound("Content/music/menumusic.mp3").stop();
        gameScreen.loadTrack(trackIndex, attempts, raceSetup);
        gameScreen.loadBike(bikeIndex, raceSetup);
        startFlow(gameScreen);
    }
    
    protected void openBuyPage() {
        // Outside an applet there is no page context, so nothing happens; a URL that fails to
        // parse or open is only reported on standard output.
        if (!(runner.getContainer() instanceof Applet)) {
            return;
        }
        try {
            ((Applet)runner.getContainer()).getAppletContext().showDocument(new URL(buyFullVersionUrl));
        } catch (Exception ex) {
            System.out.println("ERROR: " + buyFullVersionUrl + " is not valid URL address");
        }
    }
	
    protected void readAppletParams(java.applet.Applet applet) {
        try {
            // A missing parameter gives null and a non-number fails to parse; either way the
            // exception is swallowed and the current index stays.
            bikeIndex = Integer.parseInt(applet.getParameter("bike_index"));
        } catch (Exception ex) {}
        try {
            trackIndex = Integer.parseInt(applet.getParameter("trackset_index"));
        } catch (Exception ex) {}
    }
    
    public void advanceFlow() {
        super.advanceFlow();
    }
    
    public void onReset() {
        // Only the main, track and bike menus are dropped; the race screen, advert menu and chosen
        // indices remain.
        clearFlow();
        mainMenu = null;
        trackMenu = null;
        bikeMenu = null;
    }
}
