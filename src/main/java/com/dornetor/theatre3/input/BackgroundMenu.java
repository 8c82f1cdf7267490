/*
 * Drives a clickable menu screen. The constructor reads a background image and polygon hot regions
 * from a properties file, and each update paints the hovered region's highlight into an offscreen
 * overlay and copies that overlay to the component. A mouse click on a region or a bound key press
 * sets pendingKey, and the KeyFilter decides whether that choice sets activated. stop runs the
 * loop between activate and deactivate, and update calls halt, which sets timer.stopped, once a
 * choice is activated, so the caller can read pendingKey afterwards. pause and resume toggle
 * suspended, which hides highlights and makes clicks select nothing.
 */
package com.dornetor.theatre3.input;

import com.dornetor.theatre3.audiosystem.SoundArray;
import com.dornetor.theatre3.graphics.GameLoop;
import com.dornetor.theatre3.graphics.Picture;
import com.dornetor.theatre3.graphics.Updatable;
import com.dornetor.theatre3.input2.MouseState;
import com.dornetor.theatre3.loading.ConfigLoader;
import com.dornetor.theatre3.loading.HolderLoader;
import com.dornetor.theatre3.math.Vector2;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Polygon;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

public class BackgroundMenu
implements KeyListener, Updatable {
  
  /**
   * Background picture
   */
  private Picture foregroundImage = null;
  /**
   * Sound component
   */
  private SoundArray audio = null;
  /**
   * Input disabling flag
   */
  protected boolean suspended = false;
  /**
   * Activation flag; returned by isActivated()
   */
  protected boolean activated = false;
  /**
   * Activatable buttons
   */
  private java.util.Vector regions = new java.util.Vector();
  /**
   * Update thread
   */
  private GameLoop timer = new GameLoop( this, 100 );
  /**
   * Optional filter
   */
  protected KeyFilter filter = null;
  /**
   * "Buffer" image for background component
   */
  protected Picture overlay = null;
  
  /**
   * NO_SELECTION marks that no choice is pending, and ESCAPE_KEY is reported when Escape is typed;
   * both lie below the default region ids, which start at 1.
   */
  public static int NO_SELECTION = -2, ESCAPE_KEY = -1;
  /**
   * Event component
   */
  public Component component = null;
  /**
   * Properties specifying polygons
   */
  public ConfigLoader properties = null;
  /**
   * Mouse state capturing
   */
  public MouseState mouse = new MouseState();
  /**
   * Last selection
   */
  public int pendingKey = NO_SELECTION;
  /**
   * Keystroke to menu selection mapping
   */
  private Hashtable keyBindings = new Hashtable();
  /**
   * Clickable menu region with its optional highlight image
   */
  class Region {
    /**
     * id is what a click on this region reports as pendingKey, polygon is the hit area, and image,
     * which may be null, is drawn at topLeft while the region is hovered.
     */
    public int id;
    public Polygon polygon;
    public Vector2 topLeft;
    public Picture image;
    
    public Region( int menuId, Polygon p, Vector2 tl, Picture pic )
    {
      id = menuId;
      polygon = p;
      topLeft = tl;
      image = pic;
    }
  }
  /**
   * Current offscreen image state flag
   */
  private boolean drawn = false;
  /**
   * Id of currently hovered region
   */
  private int hoveredRegion = -1;
  
  /**
   * loader may be null, in which case no images load, foregroundImage and overlay stay null, and
   * regions get no highlight images.
   */
  public BackgroundMenu
  (
    String imagePrefix,
    String format,
    KeyFilter f,
    HolderLoader loader,
    Component c
  )
  throws Exception
  {
    component = c;
    filter = f;
    if ( loader != null )       
      foregroundImage = loader.loadImage( imagePrefix + "_bg." + format );
    else foregroundImage = null;

    // With prefix "menu" and format "png", the background is read from menu_bg.png and the regions
    // from menu.properties.
    properties = new ConfigLoader( imagePrefix + ".properties", component );

    // Any exception while reading regions is printed and swallowed, so regions read before the
    // failure are kept and the menu is still built.
    try {
      boolean localImage = properties.getBoolean( "use_foreground", false ); 
      int polygonAmount = properties.getInt( "polygonamount", 0 );

      for (int i = 0; i < polygonAmount; i++) {      
        // Keys are one-based: the first region reads poly1.id, poly1.points and poly1.topleft, and
        // its id defaults to 1.
        int id = properties.getInt( "poly" + (i + 1) + ".id", i + 1 );
        Polygon p = properties.getPolygon( "poly" + (i + 1) + ".points", null );
        Picture onTick = null; Vector2 topLeft = null;
        
        // With use_foreground set, each region gets a highlight image named after its one-based
        // index, e.g. menu_button2_fg.png for the second, placed at its topleft; otherwise it gets
        // no image and the origin.
        if ( localImage ) {
          if ( loader != null )
            onTick = loader.loadImage( imagePrefix + "_button" + (i + 1) + "_fg.png" );
          topLeft = properties.getFontSpec( "poly" + (i + 1) + ".topleft", new Vector2( 0, 0 ) );
        } else {
          onTick = null;
          topLeft = new Vector2( 0, 0 );
        }

        regions.add( new Region( id, p, topLeft, onTick ) );
      }
    } catch ( Exception e ) {
      System.err.println( "Invalid BackgroundMenu properties file: " +
                           imagePrefix + ".properties" );
      e.printStackTrace();
    }
    // overlay is the offscreen frame that update renders into and draws to the screen; without a
    // foreground image it stays null and update paints nothing.
    if (foregroundImage != null)
      overlay = new Picture( foregroundImage.buffer, BufferedImage.TYPE_INT_RGB );
  }

  /**
   * Replaces the overlay with a new TYPE_INT_RGB Picture built from img's buffer, which update
   * then draws to the component.
   */
  protected void setBackground( Picture img ) {
    overlay = new Picture( img.buffer, BufferedImage.TYPE_INT_RGB );
  }

  /**
   * Resets the selection state so a reused menu starts with no pending choice, no activation and
   * input enabled; deactivate does not clear pendingKey.
   */
  public void activate() {
    component.addKeyListener( this );
    component.addMouseListener( mouse );
    component.addMouseMotionListener( mouse );
    component.requestFocus();
    pendingKey = NO_SELECTION;
    activated = false;
    suspended = false;
    hoveredRegion = -1;
  }

  public void deactivate() {
    component.removeKeyListener( this );
    component.removeMouseListener( mouse );
    component.removeMouseMotionListener( mouse );
  }
  /**
   * Runs the menu loop until a selection halts it
   */
  public void stop() {
    // timer.run is called directly, so the loop runs on the calling thread and deactivate follows
    // only once it returns; stopped is cleared first because an earlier halt leaves it set.
    activate();
    mouse.reset();
    timer.stopped = false;
    timer.run();
    deactivate();
  }
  
  public void halt() {
    timer.stopped = true;
  }

  public void pause() {
    suspended = true;
  }
  
  public void resume() {
    suspended = false;
  }

  public void update() {
    Graphics cg = component.getGraphics();
    // A null Graphics ends the loop instead of drawing.
    if (cg == null) {
      halt();
      return;
    }
    if ( overlay != null ) {
      // The first update after construction shows the overlay as built from the foreground image
      // without rendering; later updates render first. render clears drawn and this method sets it
      // again afterwards.
      if ( drawn ) {
        Graphics og = overlay.getGraphics();
        render( og );
        og.dispose();
      }
      overlay.draw( cg );
    }
    cg.dispose();
    drawn = true;
    updateHover();
    // A choice set by updateHover or keyPressed stops the loop after this frame.
    if ( isActivated() )
      halt();
  }
  public void render( Graphics g ) {
    if ( foregroundImage != null )
      foregroundImage.draw( g );
   
    // Every region whose id equals the hovered id draws its image, so regions sharing an id
    // highlight together.
    if (hoveredRegion != -1 && !suspended)
      for ( int i = 0; i < regions.size(); i++ ) {
        Region r = (Region) regions.get( i );
        if ( r.id == hoveredRegion ) {
          Picture button = r.image;
          if ( button != null )
            button.drawAt( g, r.topLeft );
        }
      } 
    drawn = false;
  }

  public void updateHover() {
    Vector2 v = mouse.getPosition();
    // When polygons overlap, the last matching region in properties order sets hoveredRegion.
    hoveredRegion = -1;
    for ( int i = 0; i < regions.size(); i++ ) {
      Region r = (Region) regions.get( i );
      if ( r.polygon.contains( v.x, v.y ) )
        hoveredRegion = r.id;
    }    
    boolean clicked = mouse.consumeClick( 0 );
    // While suspended, hover still updates but a click selects nothing.
    if ( !clicked || suspended )
      return;
    pendingKey = NO_SELECTION;
    for ( int i = 0; i < regions.size(); i++ ) {
      Region r = (Region) regions.get( i );
      if ( r.polygon.contains( v.x, v.y ) )
        pendingKey = r.id;
    }
    // A click outside every region leaves activated unchanged; a hit plays sound 0 when audio is
    // set and activates only if the filter accepts the id.
    if ( pendingKey != NO_SELECTION ) {
      if ( audio != null )
        audio.getSound( 0 ).playOnce();
      if ( filter.accepts( pendingKey ) )
        activated = true;
      else
        activated = false;
    }
  }

  public boolean isActivated() {
    if ( activated )
      return true;
    else
      return false;
  }

  public void keyTyped( KeyEvent e ) {

  }
  
  public void keyReleased( KeyEvent e ) {
    
  }
  
  public void keyPressed( KeyEvent e ) {
    int c = e.getKeyCode();
    // Lookup order: the binding for the key code, then Escape overrides it, then a binding stored
    // under key 0 serves as the fallback for any unbound key.
    pendingKey = NO_SELECTION;
    Integer i = (Integer) keyBindings.get( new Integer( c ) );
    if ( i != null )
      pendingKey = i.intValue();
    if ( e.getKeyChar() == KeyEvent.VK_ESCAPE )
      pendingKey = ESCAPE_KEY;
    if ( pendingKey == NO_SELECTION ) {
      i = (Integer) keyBindings.get( new Integer( 0 ) );
      if ( i != null )
        pendingKey = i.intValue();
    }              
    if ( pendingKey != NO_SELECTION ) {
      // Escape activates regardless of the filter; any other id needs the filter's approval.
      if ( filter.accepts( pendingKey ) || pendingKey == ESCAPE_KEY )
        activated = true;
      else
        activated = false;
    }
  }
  
}
