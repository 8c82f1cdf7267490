package com.dornetor.theatre3.interpolation;

/**
 * This is a simplified base for interpolating polynomial curves.
 * This is the second level of interpolation, which involves
 * the interpolation of curves. Interpolates between four samples,
 * using only a target factor and the samples in respect to time.
 * 
 */
public abstract class PolynomialInterpolator extends Interpolator {
   
    /**
     * Interpolates a curve value including progress between samples.
     * NOTE: x1-x2 is the target range, x0 and x3 is the targets
     * surrounding range that influence the curve inbetween range
     * x1 and x2.
     * @param x0 the value at sample 0.
     * @param x1 the value at sample 1.
     * @param x2 the value at sample 2.
     * @param x3 the value at sample 3.
     * @param asFactor the progress between [x1,x2> towards x2 in the range [0,1].
     * @return the interpolated value.
     */
    public abstract float interpolate(float x0, float x1, float x2, float x3, float asFactor);

}
