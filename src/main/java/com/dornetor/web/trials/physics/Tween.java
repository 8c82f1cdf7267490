/*
 * Keeps one control value, clamped to [min, max] by shift, and a list of keyframes. Each keyframe
 * maps an interval of that value onto a spring's restLength. apply writes restLength for every
 * keyframe whose interval contains value, and afterwards restores value to resetValue if a reset
 * is pending.
 */
package com.dornetor.web.trials.physics;

import com.dornetor.theatre3.physics.Spring;

import java.util.Vector;

/**
 * Keyframe based animation system, control a set of
 * Spring parameters by blending between 0..1.
 */
public class Tween {
    
    Vector keyframes = new Vector();
    
    public float value = 0.5f;
    float min = 0.0f;
    float max = 1.0f;
    
    boolean pendingReset = false;
    float resetValue = 0.5f;

    /**
     * 
     * Keyframe based tweening animations.
     * Default range 0..1
     */
    public Tween(float value) {
        // Not clamped here; only shift enforces the range.
        this.value = value;
    }
    
    public void shift(float val) {
        value += val;
        if (value < min) {
            value = min;
        } else if (value > max) {
            value = max;
        }                
    }
    
    /**
     * Does not re-clamp the current value.
     */
    public void setRange(float min, float max) {
        this.max = max;
        this.min = min;
    }
    
    public void addKeyframe(Spring ctrl, float startTime, float endTime, float startVal, float endVal) {
        keyframes.addElement(new Keyframe(ctrl, startTime, endTime, startVal, endVal));
    }
    
    public void apply() {
        for (int i=0;i<keyframes.size();i++) {
            Tween.Keyframe kframe = (Tween.Keyframe)keyframes.elementAt(i);            
            // Bounds are inclusive, so at a shared boundary both keyframes apply and the later one
            // in the list wins.
            if (value >= kframe.startTime && value <= kframe.endTime) {
                // in range
                float val = ((value - kframe.startTime) / (kframe.startTime - kframe.endTime)) * (kframe.startValue - kframe.endValue) + kframe.startValue;
                // Keyframe 0..1 mapping 2 to 4 at value 0.5 gives (0.5/-1)*(-2)+2 = 3.
                kframe.property.restLength = val;
            }            
        }
        
        // Runs after the springs are set, so this frame still uses the value from before the
        // reset.
        if (pendingReset) {
            value = resetValue;
            pendingReset = false;
        }
    }
    
    /**
     * Single (spring) keyframe.
     */
    public class Keyframe {
        Spring property;
        float startTime = 0;
        float endTime = 0;
        float startValue = 0;
        float endValue = 0;

        Keyframe(Spring ctrl, float startTime, float endTime, float startValue, float endValue) {
            this.property=ctrl;
            this.startTime=startTime;
            this.endTime=endTime;
            this.startValue=startValue;
            this.endValue=endValue;
        }
    }
}
