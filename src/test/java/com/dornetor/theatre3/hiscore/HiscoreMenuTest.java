/*
 * Drives HiscoreMenu end to end. Each test builds a menu over a fresh temporary working folder,
 * types a name into its input box through the canvas's key listeners, and reads the shown row back
 * as "name=score;" text. Local scores are checked in the saved hiscores.dat properties and again
 * after a reload. The online and multi cases point the static SERVER_HOST at a local ScoreServer,
 * and both the host and the static working folder are reset afterwards.
 */
package com.dornetor.theatre3.hiscore;

import static org.junit.Assert.*;

import com.dornetor.theatre3.hiscore.sequence.AscendingSequence;
import com.dornetor.theatre3.hiscore.store.ScoreServer;
import com.dornetor.theatre3.loading.HolderLoader;
import com.dornetor.theatre3.loading.MediaLoader;
import com.dornetor.web.trials.example.AppletExample;

import java.applet.Applet;
import java.awt.Canvas;
import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Job 27: scores entered through HiscoreMenu's name box reach the local, online and multi stores.
 */
public class HiscoreMenuTest {
  private File dir;
  /**
   * Handed to every menu's HolderLoader, so its key listeners are the ones enterName types into;
   * the applet test swaps in an Applet before building a menu.
   */
  private Component canvas = new Canvas();

  @Before
  public void setUp() throws Exception {
    // A new folder per test, so stores written by one test are not read by another.
    dir = Files.createTempDirectory( "hiscore" ).toFile();
    MediaLoader.setStaticWorkingDir( dir.getPath() );
  }

  @After
  public void tearDown() {
    MediaLoader.setStaticWorkingDir( null );
  }

  // More pages than entries per table, which the store's cache must hold.
  private HiscoreMenu menu( String... readers ) throws Exception {
    HiscoreMenu menu = new HiscoreMenu( "", 7, 1, 5, new HolderLoader( canvas ), true );
    // With setRange(600, 5) an untouched table reads 605, 610, 615, 620, 625, as the expected rows
    // below show.
    menu.cellRenderer = new AscendingSequence();
    menu.cellRenderer.setRange( 600, 5 );
    for (String r : readers)
      menu.setReader( r );
    // The first reader is the store whose entries are shown; the multi test switches to "internet"
    // later with the same call.
    menu.setSearchText( readers[ 0 ] );
    menu.activate();
    return menu;
  }

  private void enterName( HiscoreMenu menu, int page, float score, String name ) {
    menu.setPage( page );
    menu.submitScore( new int[] { page }, score, "" );
    assertTrue( menu.isInputOpen() );
    // Every listener gets the whole name and its own Enter, so the name is typed once per
    // registered listener.
    for (KeyListener l : canvas.getKeyListeners()) {
      for (char c : name.toCharArray())
        l.keyTyped( new KeyEvent( canvas, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c ) );
      l.keyPressed( new KeyEvent( canvas, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n' ) );
    }
    // The typed name is only taken up, and the box closed, on this update.
    menu.update();
    assertFalse( menu.isInputOpen() );
  }

  private String row( HiscoreMenu menu ) {
    String s = "";
    for (ScoreEntry e : menu.previousEntries[ 0 ])
      s += e.getName() + "=" + (int) e.getScore() + ";";
    return s;
  }

  @Test
  public void localScoreIsSavedToTheWorkingFolderAndReadBackInOrder() throws Exception {
    HiscoreMenu menu = menu( "local" );
    enterName( menu, 6, 612, "Ann" );
    enterName( menu, 6, 603, "Bo" );
    // Worked from the defaults: 612 lands after 610 and pushes 625 out, then 603 goes first and
    // pushes 620 out, keeping five entries.
    String expected = "Bo=603;Sample Studio=605;Sample Studio=610;Ann=612;Sample Studio=615;";
    assertEquals( expected, row( menu ) );
    assertTrue( menu.isLatestScore( 0, 0 ) );

    Properties saved = new Properties();
    saved.load( new FileInputStream( new File( dir, "hiscores.dat" ) ) );
    // The stored value starts with the entry count, then alternates name and whole score, each
    // followed by a bar.
    assertEquals( "5|Bo|603|Sample Studio|605|Sample Studio|610|Ann|612|Sample Studio|615|", saved.getProperty( "score.p6.d0" ) );
    menu.deactivate();

    HiscoreMenu reloaded = menu( "local" );
    reloaded.setPage( 6 );
    assertEquals( expected, row( reloaded ) );
    reloaded.setPage( 0 );
    // Page 0 was never written, so it still starts with the first default.
    assertEquals( "Sample Studio=605;", row( reloaded ).substring( 0, 18 ) );
  }

  @Test
  public void appletKeepsTheScoresOfEachPageInTheirOwnCookie() throws Exception {
    Applet applet = new Applet();
    new AppletExample( applet, dir.getPath() );
    // Set before menu() so the menu's loader and key listeners use the applet.
    canvas = applet;
    HiscoreMenu menu = menu( "local" );
    enterName( menu, 1, 612, "Ann" );
    enterName( menu, 2, 603, "Bo" );
    menu.deactivate();

    HiscoreMenu reloaded = menu( "local" );
    reloaded.setPage( 1 );
    // Bo went to page 2, so page 1 holds only Ann among the defaults.
    assertEquals( "Sample Studio=605;Sample Studio=610;Ann=612;Sample Studio=615;Sample Studio=620;", row( reloaded ) );
  }

  @Test
  public void onlineAndMultiStoresThroughTheScoreServer() throws Exception {
    ScoreServer server = new ScoreServer( 0, 5, true );
    String host = HiscoreMenu.SERVER_HOST;
    try {
      HiscoreMenu.SERVER_HOST = "127.0.0.1:" + server.getPort();
      HiscoreMenu online = menu( "internet" );
      // The name mixes a non-ASCII letter with &, =, + and %, and must come back from the server
      // unchanged.
      enterName( online, 2, 640, "Åsa a&b=c+d%e" );
      // Empty slots of the online table show an empty name with 99999.
      assertEquals( "Åsa a&b=c+d%e=640;=99999;=99999;=99999;=99999;", row( online ) );

      HiscoreMenu multi = menu( "local", "internet" );
      multi.setPage( 2 );
      assertEquals( "Sample Studio=605;", row( multi ).substring( 0, 18 ) );
      enterName( multi, 2, 620, "Cy" );
      // One entry reaches both stores; locally 620 goes ahead of the equal default 620 and pushes
      // 625 out.
      assertEquals( "Sample Studio=605;Sample Studio=610;Sample Studio=615;Cy=620;Sample Studio=620;", row( multi ) );
      multi.setSearchText( "internet" );
      multi.setPage( 2 );
      // The online table now holds Cy's 620 ahead of Åsa's 640.
      assertEquals( "Cy=620;Åsa a&b=c+d%e=640;=99999;=99999;=99999;", row( multi ) );
    } finally {
      HiscoreMenu.SERVER_HOST = host;
      server.stop();
    }
  }
}
