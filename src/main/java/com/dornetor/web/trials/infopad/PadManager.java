/*
 * Builds the time, score and rewind pads in that order, which also fixes their left-to-right
 * placement through the shared start position. It also sets up the shared text renderer and sound
 * stream, drives every pad's update once per frame, and exposes the elapsed time.
 */
package com.dornetor.web.trials.infopad;

import com.dornetor.theatre3.audiosystem.SoundArray;
import com.dornetor.theatre3.render.OffscreenRenderer;
import com.dornetor.theatre3.text.FontText;
import com.dornetor.theatre3.text.TextStyle;
import com.dornetor.vistap.SoundRegistry;
import com.dornetor.web.trials.Trials;

import java.awt.Component;

/**
 * Manages the info pad views(time, rewind etc).
 */
public class PadManager {

    public TimeInfoPad timeInfo = null;
    public ScorePad scorePad = null;
    public RewindPad rewindPad = null;

    public static SoundArray audio = null;
    public static final int[] soundIds = {504}; 

    public PadManager(OffscreenRenderer gt, Component signalCenter) {
        // Set here because TimeInfoPad draws its text through this shared renderer.
        BasePad.imageCache = new FontText(signalCenter, new TextStyle(Trials.settings, "infopad_"));
        
        timeInfo = new TimeInfoPad(gt, this);
        scorePad = new ScorePad(gt);
        // Built after timeInfo because RewindPad.start calls timeInfo through this manager.
        rewindPad = new RewindPad(gt, this);

        // Static and shared, so RewindPad.start can play sound 0 only after this runs.
        audio = SoundRegistry.getStream("Content/sounds/pad_fx_");
    }


    public void update(OffscreenRenderer gt) {
        timeInfo.update(gt);
        scorePad.update(gt);
        rewindPad.update(gt);
    }

    public int getElapsedSeconds() {
        // Reads values that TimeInfoPad.draw recomputes, so it reflects the last drawn frame; 2
        // minutes and 5 seconds give 125.
        return timeInfo.minutes*60+timeInfo.seconds;
    }

    public void resetAnchor() {
        BasePad.startPos.copyFrom(BasePad.anchor);        
    }
}
