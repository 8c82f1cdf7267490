/*
 * Shows elapsed play time as mm:ss on pad image 1, counted by the wall clock from construction.
 * draw recomputes minutes and seconds on every call. isTimeUp and PadManager.getElapsedSeconds
 * read those fields, so they only change when the pad is drawn.
 */
package com.dornetor.web.trials.infopad;

import com.dornetor.theatre3.render.OffscreenRenderer;
import com.dornetor.theatre3.math.Vector2;
import com.dornetor.theatre3.util.StringCodec;
import com.dornetor.web.trials.Trials;

/**
 * View for the displaying time on screen.
 */
public class TimeInfoPad extends BasePad {
    
    private Vector2 timePosition;
    /** Time limit in seconds, -1 for no time limit. **/
    private int timeLimit;
    
    int seconds = 0;
    int minutes = 0;
    int drawCount = 0;
    
    int counter = 0;
    
    private long startTime = 0;
    private PadManager manager=null;
    
    private Vector2 textPos=new Vector2();
    
    public TimeInfoPad(OffscreenRenderer graphicsTool, PadManager pm) {
        super(1);
        
        this.timePosition=Trials.settings.getFontSpec("INFO_TIME_POSITION", new Vector2());
        // The default -1 means no time limit.
        this.timeLimit=Trials.settings.getInt("INFO_TIME_LIMIT_SECONDS", -1);
        
        this.manager=pm;
        startTime = System.currentTimeMillis();
    }

    /** In game time, this is user playing time. Move the time by amount seconds. */
    public void rewind(int amount) {
        // Moving the start earlier makes the elapsed time larger by amount seconds.
        startTime -= amount * 1000;
    }
    
    public void draw(OffscreenRenderer gt) {
        // For 125000 ms elapsed, seconds becomes 125, minutes 2 and then seconds 5, which is shown
        // as 02:05.
        seconds = (int) ((System.currentTimeMillis() - startTime) / 1000);        
        minutes = seconds / 60;
        seconds = seconds - (minutes*60);
        
        // The text height is added to y on top of the slide position and the configured offset.
        textPos.set(currentPos.x+timePosition.x, currentPos.y + timePosition.y + imageCache.getHeight());        
        
        imageCache.draw(gt.getGraphics(),
                textPos, 
                StringCodec.padNumber(minutes,'0',2)+":"+StringCodec.padNumber(seconds,'0',2), 
                false);
        
        
        drawCount++;
    }

    public boolean isTimeUp() {
        if (timeLimit == -1) {
            return false; //No time limit.
        }
        
        // Strictly greater, so a 60 second limit first reports true at 61 seconds.
        if (((minutes*60)+seconds) > timeLimit) {
            return true;
        } else {
            return false;
        }
    }
}
