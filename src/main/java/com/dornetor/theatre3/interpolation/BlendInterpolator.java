package com.dornetor.theatre3.interpolation;

/**
 * This is a simplified base for interpolating a curve.
 * This is the first level of interpolation, which involves
 * the interpolation of values. Interpolates between two samples,
 * using only a target factor and the samples.
 * 
 */

public abstract class BlendInterpolator extends Interpolator {
    
    /**
     * Blends between two sample points.
     * @param a the start of the blend range.
     * @param b the end of the blend range.
     * @param t the target factor in the range [0,1].
     * @return the blended value.
     */
    public abstract float blend(float a, float b, float t);
}
