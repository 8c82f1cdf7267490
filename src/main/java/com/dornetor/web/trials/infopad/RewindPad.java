/*
 * Shows a rewind notice that slides in when start is called and hides itself after about 80 drawn
 * frames. It begins inactive. start adds time to the time pad's clock, chooses the pad image,
 * plays a sound and restarts the slide. draw then adds a label image to the right of the pad.
 */
package com.dornetor.web.trials.infopad;

import com.dornetor.theatre3.render.OffscreenRenderer;
import com.dornetor.theatre3.math.Vector2;

/**
 * View for displaying rewind.
 */
public class RewindPad extends BasePad {
    
    int stage = 0;
    int frames = 0;
    
    private PadManager manager=null;
    
    private Vector2 textPos=new Vector2();
    
    public RewindPad(OffscreenRenderer gt, PadManager pm) {
        super(3);
        
        this.manager = pm;
        
        active=false;

    }


    public void start(int themeFrames, boolean moreAmount) { 
        active = true;
        stage = themeFrames;
        // Adds twice themeFrames seconds of elapsed time; themeFrames 5 gives 10 seconds.
        manager.timeInfo.rewind(stage * 2);

        if (moreAmount) {
            setType(6);
        } else {
            setType(3);    
        }
        
        frames = 0;
        PadManager.audio.getSound(0).playOnce();
        reset();
    }
    
    public void draw(OffscreenRenderer graphicsTool) {
        // Stage 1 shows image 5, stage 5 shows image 4, and any other stage shows image 7.
        int drawIndex = 7;
        
        if (stage == 1) {
            drawIndex = 5;
        }

        if (stage == 5) {
            drawIndex = 4;
        }
        
        textPos.set(currentPos.x+padImages.bitmaps.getImage(4).size.x, currentPos.y);
        padImages.bitmaps.getImage(drawIndex).drawAt(graphicsTool.getGraphics(), textPos);       
        
        frames++;
        
        // draw runs only while active, so the pad turns off on the 81st drawn frame.
        if (frames > 80) {
            active = false;
        }
    }
     
    
}
