/*
 * Extends the button menu with a high-score table drawn into an offscreen sprite. The constructor
 * builds a HiscoreMenu paged by level set and wires its cell sequence, listeners and key filter.
 * update clears the selection and activates the table. activate redraws the buttons, the table and
 * a track heading into the sprite, then copies the sprite to the component, and deactivate
 * detaches both. The screen finishes only when a tile is selected and the table is not taking
 * input.
 */
package com.dornetor.web.trials.track;

import com.dornetor.theatre3.hiscore.sequence.AscendingSequence;
import com.dornetor.theatre3.hiscore.cell.CellEventHandler;
import com.dornetor.theatre3.graphics.Sprite;
import com.dornetor.theatre3.hiscore.HiscoreMenu;
import com.dornetor.theatre3.input.AcceptAllKeys;
import com.dornetor.theatre3.input.TileSelector;
import com.dornetor.theatre3.loading.HolderLoader;
import com.dornetor.theatre3.math.Vector2;
import com.dornetor.web.trials.bike.TrackLevel;
import com.dornetor.web.trials.physics.TimeLabel;

import java.awt.Component;
import java.awt.Graphics;

public class HiscoreScreen extends ButtonMenu
{
  //Properties
  private HiscoreMenu hiscore;

  private Component component;
  private Sprite sprite;

  //Instance Methods
  public HiscoreScreen(Component component,TileSelector selector,HolderLoader loader)
  {
    super(component,selector);
    this.component=component;

    try{
      hiscore=new HiscoreMenu("Content/images/",TrackLevel.levelSetCount,
                              1,20,loader,true);
      hiscore.cellRenderer=new AscendingSequence();
      hiscore.cellRenderer.setRange(600,5);
      hiscore.addHoverListener(new TimeLabel());
      hiscore.addClickListener(new CellHandler());
      hiscore.setKeyFilter(new AcceptAllKeys());
      hiscore.setReader("local");
      hiscore.setSearchText("local");

    }catch(Exception ex)
     {ex.printStackTrace(System.out);}

    // An offscreen canvas of the menu picture's size; activate redraws the menu and scores into it.
    sprite=new Sprite(loader.createBlankImage(selector.getSprite().size));
  }

  public void setPage(int page)
  {hiscore.setPage(page);}

  public void submit(int pageNo,int time)
  {hiscore.setPage(pageNo);
   int[] track=new int[]{pageNo};
   hiscore.submitScore(track,time,"");}

  public void activate()
  {selector.enabled=!hiscore.isInputOpen();
   super.render(sprite.getGraphics());
   hiscore.render(sprite.createGraphics());
   hiscore.update();
   // textPosition is a shared static scratch vector, so it is reset from listTopLeft on every
   // frame before being raised 6 units.
   textPosition.set(hiscore.listTopLeft);
   textPosition.y-=6;
   // The heading names the level set at the current page index, so the page must stay within
   // levelSets.
   hiscore.font.drawText(sprite.getGraphics(),textPosition,"TRACK:"+TrackLevel.levelSets[hiscore.getPage()].name);
   Graphics g=component.getGraphics();
   try {sprite.drawSprite(g);}
   finally {if(g!=null) g.dispose();}}

  public boolean isFinished()
  {if(super.isFinished() && !hiscore.isInputOpen()){return true;}
   else return false;}

  public void update()
  {super.update();hiscore.activate();}

  public void deactivate()
  {super.deactivate();
   hiscore.deactivate();}

  //Inner Classes
  private static final Vector2 textPosition=new Vector2();

  /**
   * Both callbacks are empty, so cell hovers and clicks trigger nothing here beyond HiscoreMenu's
   * own handling.
   */
  class CellHandler extends CellEventHandler
  {public void onCellEvent(int cellX,int cellY,boolean clicked){}
   public void onCellClick(int cellX,int cellY){}}}
