package com.dornetor.theatre3.interpolation;

/**
 * Interpolates between samples by constant stairsteps. 
 */

public class ConstantInterpolator extends BlendInterpolator {
    /**
     * Returns the start value.
     */
    public float blend(float a, float b, float t) {
        // b and t are ignored, so the value holds until the next sample.
        return a;
    }
}
