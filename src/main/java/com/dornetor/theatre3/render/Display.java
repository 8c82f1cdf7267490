package com.dornetor.theatre3.render;

import com.dornetor.theatre3.loading.HolderLoader;

import java.awt.Component;

/**
 * Static fields shared by all subclasses; both start null.
 */
public class Display {

  /**
   * {@link Component} hosting current game window
   */
  public static Component canvas = null;
  
  /**
   * Current loader used for holder management
   */
  public static HolderLoader loader = null;  
  
}
