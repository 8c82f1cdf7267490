/*
 * Shows a tile selector on a component and finishes once a tile is chosen. update clears the
 * selection, attaches the selector and requests focus. activate paints it through a temporary
 * Graphics that is always disposed, and deactivate detaches it.
 */
package com.dornetor.web.trials.track;

import com.dornetor.theatre3.input.TileSelector;
import com.dornetor.vistap.Flow;

import java.awt.Component;
import java.awt.Graphics;

public class ButtonMenu implements Flow
{
  protected TileSelector selector=null;
  protected Component component=null;

  public ButtonMenu(Component component,TileSelector selector)
  {this.selector=selector;this.component=component;}

  /**
   * Resetting only passes a click through to the selector.
   */
  public void reset()
  {selector.handleClick();}

  public void activate()
  {Graphics g=component.getGraphics();
   try {render(g);}
   finally {if(g!=null) g.dispose();}}

  public void render(Graphics g)
  {selector.render(g);}

  public void deactivate()
  {selector.detach(component);}

  public void update()
  {selector.clearSelection();
   selector.attach(component);
   // Both focus requests are made so the component now carrying the selector can receive keyboard
   // input.
   component.requestFocus();
   component.requestFocusInWindow();}

  public boolean isFinished()
  {return selector.hasSelection();}

  public TileSelector getSelector()
  {return selector;}}
