package com.dornetor.theatre3.render;

import com.dornetor.theatre3.graphics.Camera2;
import com.dornetor.theatre3.graphics.PixelBuffer;
import com.dornetor.theatre3.math.Vector2;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Renders through a camera into an RGB back buffer, then copies that buffer onto a host Graphics.
 */
public class OffscreenRenderer extends Display {

  /**
   * Display parameters
   */
  public PixelBuffer image;
  public Vector2 size;
  public Graphics2D graphics;
  public Camera2 surface;
  
  /**
   * Gets the back buffer graphics
   * @return the back buffer graphics
   */
  public Graphics2D getGraphics() {
    return graphics;
  }
  
  /**
   * Gets the back buffer image
   * @return the back buffer image
   */
  public PixelBuffer getImage() {
    return image;
  }
  
  /**
   * Constructs an offscreen display control
   */
  public OffscreenRenderer( Camera2 surf, Vector2 resolution ) {
    surface = surf;
    size = resolution;
  }
  /**
   * Creates the back buffer
   * @param c the component that will host the back buffer
   */
  public void createBuffer( Component c ) {
    // Must run before present or paint, since image and graphics are null until then. The size
    // comes from the constructor's resolution.
    image = new PixelBuffer( size.getIntX(), size.getIntY(), BufferedImage.TYPE_INT_RGB );
    graphics = image.createGraphics();
  }
  
  public void present() {
    surface.draw( graphics );
  }
  
  public void paint( Graphics g ) {
    g.drawImage( image, 0, 0, null );
  }
  
}
