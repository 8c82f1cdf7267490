/*
 * Each push call blends value a fraction riseRate toward +1 or -1, or shrinks it by decayRate when
 * neither input is held. isSettled reports when value is within threshold of zero.
 */
package com.dornetor.web.trials.physics;

/**
 * Smoothly approaches +1 or -1 while pushed and decays towards zero when released.
 */
public class Damper {
    public float value = 0f;
    private float riseRate = 0.25f;
    private float decayRate = 0.25f;
    private float threshold = 0.01f;
    
    /**
     * Ctor.
     */
    public Damper(float activationRate, float deactivationRate, float threshold) {
        this.riseRate = activationRate;
        this.decayRate = deactivationRate;                
        this.threshold = threshold;
    }
    
    public void push(boolean positive, boolean negative) {
        if (positive) {
            // With rate 0.25 from 0 the value goes 0.25, 0.4375, 0.578 and so on, nearing 1
            // without reaching it.
            value = (value * (1 - riseRate)) + (+1 * riseRate);
        } 
        
        // If both inputs are held, both blends apply in turn and the negative one comes last.
        if (negative) {
            value = (value * (1 - riseRate)) + (-1 * riseRate);
        }
        
        if (!positive && !negative) {
            // With 0.25 the value becomes 0.75 to the power n after n released frames.
            value *= 1 - decayRate;
        }
    }
    
    public boolean isSettled() {
        if (Math.abs(value) < threshold) {
            return true;
        } else {
            return false;
        }
    }
}
