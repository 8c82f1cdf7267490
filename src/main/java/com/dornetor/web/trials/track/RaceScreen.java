/*
 * Runs one race on a component. loadTrack fills the level and loadBike builds the info pad and the
 * bike. update, which needs the bike and pad, then creates the offscreen renderer, the manager
 * actor and the input hooks and starts the level music. activate steps the bike's physics and
 * draws one frame into the renderer, then paints it. The race finishes when the bike can finish or
 * the pad's time is up. deactivate adds the pad's elapsed seconds to a running total, which
 * resetCounters clears.
 */
package com.dornetor.web.trials.track;

import com.dornetor.theatre3.graphics.scene.TexturedTriangleRenderer;
import com.dornetor.theatre3.loading.HolderLoader;
import com.dornetor.theatre3.math.Vector2;
import com.dornetor.theatre3.model.Mesh;
import com.dornetor.theatre3.physics.Forces;
import com.dornetor.theatre3.render.OffscreenRenderer;
import com.dornetor.vistap.Flow;
import com.dornetor.web.trials.Trials;
import com.dornetor.web.trials.bike.ManagerActor;
import com.dornetor.web.trials.bike.TrackLevel;
import com.dornetor.web.trials.bike.BikeSet;
import com.dornetor.web.trials.infopad.PadManager;

import java.awt.Component;
import java.awt.Graphics;

public class RaceScreen implements Flow
{
  //States
  public static boolean enabled=true;
  /**
   * Read once when the class loads; when true, activate also draws the level itself.
   */
  public static boolean developmentMode=Trials.settings.getBoolean("TRACK_DEVELOPMENT_MODE",false);

  //Properties
  private Component component;
  private Forces forces;
  private OffscreenRenderer renderer;
  private Vector2 screenSize;

  private PadManager padManager;
  public BikeSet bike;
  public TrackLevel level;
  private ManagerActor actor;

  private int counter;
  private int totalTime;

  //Instance Methods
  public RaceScreen(Component component)
  {this.component=component;
   screenSize=new Vector2(component.getWidth(),component.getHeight());
   // These renderer switches are static, so they change every TexturedTriangleRenderer user, not
   // just this screen.
   TexturedTriangleRenderer.setAntiAlias(false);
   TexturedTriangleRenderer.setBilinear(false);
   TexturedTriangleRenderer.setColorKeyEnabled(true);
   forces=new Forces(new Vector2(0,.16f),.002f,.003000021f);
   // Turning off DRAW_TEXTURES clears the global Mesh fast-fill flag.
   if(!Trials.settings.getBoolean("DRAW_TEXTURES",true))
    {Mesh.useFastFill=false;}
   level=new TrackLevel();}

  public void reset()
  {}

  public void activate()
  {bike.update(forces);
   // The surface is centred on the bike before presenting, so the view follows the bike's position
   // after this frame's physics step.
   renderer.surface.centerOn(bike.getCenter());
   renderer.present();
   if(developmentMode)
    {level.draw(renderer);}
   bike.drawBike(renderer);
   // The manager actor is stepped and drawn only on levels that have a manager.
   if(level.hasManager())
    {actor.update();actor.render(renderer);
    }
   padManager.update(renderer);
   Graphics g=component.getGraphics();
   try {renderer.paint(g);}
   finally {if(g!=null) g.dispose();}}

  public void update()
  {
   // A new renderer is built on every update from the current level's background layer, so it
   // matches whichever track was loaded last.
   renderer=new OffscreenRenderer(level.backgroundLayer,screenSize);
   renderer.createBuffer(component);
   actor=new ManagerActor(bike);
   padManager.resetAnchor();
   bike.attachInput(component);
   level.createMusic().playOnce();}

  public void deactivate()
  {
   bike.detachInput(component);
   // Elapsed seconds accumulate across races until resetCounters sets the total back to zero.
   totalTime+=padManager.getElapsedSeconds();
   level.createMusic().stop();}

  public boolean isFinished()
  {if(bike.canFinish() || padManager.timeInfo.isTimeUp())
    {return true;}
   else
    {return false;}}

  public int getTotalTime()
  {return totalTime;}

  public void resetCounters()
  {totalTime=0;counter=0;}

  public void loadTrack(int trackSetIndex,int trackIndex,HolderLoader loader)
  {try{level.load(trackSetIndex,trackIndex,loader,screenSize);}
   catch(Exception ex)
    {System.out.println("Loading of level failed!! trackset:"+trackSetIndex+"  track:"+trackIndex);
     ex.printStackTrace(System.out);}}

  public void loadBike(int bikeIndex,HolderLoader loader)
  {padManager=new PadManager(renderer,component);
   bike=new BikeSet(level,padManager,bikeIndex,forces);
   try{bike.loadAssets(loader);}
   catch(Exception ex)
    {System.out.println("Loading of bikeSounds failed!! bike:"+bikeIndex);
     ex.printStackTrace(System.out);}}}
