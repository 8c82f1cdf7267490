package com.dornetor.theatre3.interpolation;

import com.dornetor.theatre3.core.animation.Keyframe;

/**
 * Interpolates a curve using four sample values.
 */

public abstract class CurveInterpolator extends Interpolator {
    
    /**
     * Interpolates a curve point from four sample keyframes
     * and a time factor. 
     */
    public abstract float interpolate(Keyframe k1, Keyframe k2, Keyframe k3, Keyframe k4, float factor);
}
