/*
 * Slides a pad image in from beyond the left edge to its place in a shared row, then draws it
 * every frame. Each constructor claims its image width from the static startPos, so pads built one
 * after another sit side by side from the anchor. reset restarts the slide. update moves the pad
 * along the slide, draws the pad image and then calls draw, which subclasses override to add their
 * own content on top.
 */
package com.dornetor.web.trials.infopad;

import com.dornetor.theatre3.render.OffscreenRenderer;
import com.dornetor.theatre3.text.FontText;
import com.dornetor.theatre3.loading.holder.BitmapsHolder;
import com.dornetor.theatre3.math.Vector2;
import com.dornetor.web.trials.Trials;

/**
 * View for a single info pad container.
 */
public class BasePad {
    public static boolean padsEnabled = true;
    
    public static int padding=Trials.settings.getInt("INFOPAD_PADDING", 0);
    
    public static int slideSpeed=Trials.settings.getInt("INFOPAD_SLIDE_SPEED",60);
    
    public static Vector2 anchor=Trials.settings.getFontSpec("INFOPAD_ANCHOR", new Vector2(0f, 10f));;

    public static BitmapsHolder padImages = new BitmapsHolder(8, "Content/images/pad_", ".png");
    
    public static FontText imageCache = null;
        
    /**
     * Advanced by each constructor, so it must be copied back from anchor before a new set of pads
     * is built.
     */
    public static Vector2 startPos=new Vector2(anchor); // Shared between pads so they are side by side.
    
    protected int padType = 0;    
    
    // Start and end positions of the slide.
    private Vector2 hiddenPos = null;
    private Vector2 shownPos = null;
    
    protected Vector2 currentPos = null;
    /** How many frames to slide. 0 = do not slide. **/
    private int slideFrames = 0;
    
    /** How many frames in sliding left. Stays zero if no slide in progress. **/
    private int framesLeft = 0;
    

    public boolean active = true;
    
    /**
     * Image based text pad.
     */
    public BasePad(int padType) {
        this.padType = padType;
        // Starts one full image width left of x zero, so the pad begins off screen.
        this.hiddenPos = new Vector2(-padImages.bitmaps.getImage(padType).size.x, 0);
        this.shownPos = new Vector2(startPos);
        this.slideFrames = slideSpeed;

        // The next pad built is placed just to the right of this one.
        startPos.x += padImages.bitmaps.getImage(padType).size.x;
        
        reset();
    }

    public void reset() {
        framesLeft = slideFrames;
        currentPos = new Vector2(hiddenPos);        
        active = true;
    }


    public void setType(int type) {
        padType = type;
    }

    
    private Vector2 drawPos = new Vector2();
    
    public void draw(OffscreenRenderer graphicsTool) {
    }
    
    public void update(OffscreenRenderer graphicsTool) {
        if (framesLeft > 0) {
            framesLeft--;
            // t runs from (slideFrames-1)/slideFrames down to 0; with 60 frames the first update
            // gives t=59/60 and the sixtieth lands exactly on shownPos. With slideFrames 0,
            // framesLeft is also 0, so no division happens.
            float t = (float) framesLeft / (float) slideFrames;
            currentPos = Vector2.sum(
                    Vector2.scaled(hiddenPos, t), 
                    Vector2.scaled(shownPos, 1 - t)
                );
        } 
        
        // The slide still advances while the pad is inactive; only drawing is skipped.
        if (!active) {
            return;
        }

        // Padding shifts only x, and the int casts drop fractions of a pixel.
        drawPos.set((int)currentPos.x+padding, (int)currentPos.y);
        padImages.bitmaps.getImage(padType).drawAt(graphicsTool.getGraphics(), drawPos);
                
        draw(graphicsTool);
    }    
    
}
