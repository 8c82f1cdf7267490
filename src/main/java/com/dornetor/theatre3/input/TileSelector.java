/*
 * Picks a tile by clicking a sprite, using a colour map whose pixels are indexed by mouse
 * position: the bottom row of the map lists the tile colours, and a click selects the index of the
 * colour under the mouse. Space selects tile 0 and Escape selects CANCEL_TILE. Callers poll
 * hasSelection and getSelectedTile, and clearSelection resets to NONE; while enabled is false,
 * clicks and keys leave the selection alone.
 */
package com.dornetor.theatre3.input;

import com.dornetor.theatre3.audiosystem.SoundArray;
import com.dornetor.theatre3.graphics.Picture;
import com.dornetor.theatre3.input2.MouseState;
import com.dornetor.theatre3.math.Vector2;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

public class TileSelector implements KeyListener {

  public static int CANCEL_TILE = -100;
  public static int NONE = -1;
  
  private Picture sprite = null, tileMap = null;
  private SoundArray audio = null;
  private int[] tileData = null, tileIds = null;
  private MouseState mouse = new MouseState();
  /**
   * Selection value
   */
  private int selectedTile = NONE;
  
  /**
   * Selection flag
   */
  public boolean enabled = true;
  
  public TileSelector( Picture sprite, Picture map, SoundArray sound ) {
    this.sprite = sprite;
    tileMap = map;
    audio = sound;
    tileData  =tileMap.grabAllPixels();
    computeTileIds();
  }
  
  /**
   * Reads the tile colour ids from the bottom row of the tile map
   */
  private void computeTileIds() {
    // start indexes the first pixel of the bottom row in the row-major array; a 100x50 map gives
    // 49*100 = 4900.
    int start = (tileMap.size.getIntY() - 1) * tileMap.size.getIntX();
    int length = 0;
    // Counts pixels from the left until one has zero RGB, ignoring alpha; red, green, blue, then
    // black gives three ids, each keeping its full ARGB value.
    for ( int current = tileData[ start ]; (current & 0x00FFFFFF) != 0; current = tileData[ start + length ] )
      length++;
    tileIds = new int[ length ];
    for ( int i = 0; i < tileIds.length; i++ )
      tileIds[ i ] = tileData[ start + i ];    
  }
  

  public void render( Graphics graph ) {
    sprite.draw( graph );
  }
  
  public void handleClick() {
    Vector2 v = mouse.getPosition();
    boolean clicked = mouse.consumeClick( 0 );
    if ( !clicked )
      return;
    // The match compares the full pixel value with each id, so a click on colour i of the bottom
    // row selects i.
    int rgb = tileData[ v.getIntY() * tileMap.size.getIntX() + v.getIntX() ];
    // Cleared only when enabled, so a disabled selector keeps its previous choice.
    if ( enabled )
      selectedTile = NONE;
    for ( int i = 0; i < tileIds.length; i++ )
      if ( rgb == tileIds[ i ] )
        select( i );
  }

  /**
   * @return true if there is user's choice yet
   */
  public boolean hasSelection() {
    if (selectedTile != NONE) 
      return true;
    return false;
  }
  
  /**
   * Clears last selection
   */
  public void clearSelection() {
    selectedTile = NONE;
  }

  public MouseState getMouse() {
    return mouse;
  }
  
  public void attach( Component component ) {
    component.addKeyListener( this ); 
    component.addMouseListener( getMouse() );
  }
  
  public void detach( Component component ) { 
    component.removeKeyListener( this );
    component.removeMouseListener( getMouse() ); 
  }
  
  public void keyTyped( KeyEvent e ) {
    
  }

public void keyPressed( KeyEvent e ) {
    if ( e.getKeyChar() == ' ' )
      select( 0 );
    else if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
      select( CANCEL_TILE );
  }

  public void keyReleased( KeyEvent e ) {

  }
  
  public Picture getSprite() {
    return sprite;
  }
  /**
   * Selects the given tile and plays the selection sound
   */
  public void select( int tile ) {
    if (!enabled)
      return;
    selectedTile = tile;
    if ( audio != null )
      audio.getSound( 0 ).playOnce();
  }
  /**
   * @return current selection
   */
  public int getSelectedTile() {
    return selectedTile;
  }
    
}
