package com.dornetor.theatre3.interpolation;

/**
 * Interpolates between samples by linear blending.
 */

public class LinearInterpolator extends BlendInterpolator {

    /**
     * Linear blends between a and b.
     */
    public float blend(float a, float b, float t) {
        // t 0 gives a and t 1 gives b; t outside [0,1] extrapolates.
        return a * (1 - t) + b * t;
    }

}
