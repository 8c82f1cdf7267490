/*
 * Evaluates a cubic through four evenly spaced samples that passes through x1 at factor 0 and
 * through x2 at factor 1.
 */
package com.dornetor.theatre3.interpolation;

/**
 * Interpolates a curve using a cubic polynomial formula.
 */

public class CubicInterpolator extends PolynomialInterpolator {

    /**
     * These are scratch fields overwritten on every call, shared by every use of one instance.
     */
    private float cubicTerm;
    private float quadTerm;
    private float linearTerm;
    private float constantTerm;
    private float tSquared;
    
    public float interpolate(float x0, float x1, float x2, float x3, float asFactor) {
        tSquared = asFactor * asFactor;
        cubicTerm = (x3 - x2 - x0 + x1);
        quadTerm = (x0 - x1 - cubicTerm);
        linearTerm = (x2 - x0);
        constantTerm = x1;
        // Example: with x0..x3 = 0,1,2,3 and factor 0.5 the terms are 2, -3, 2 and 1, giving 0.25
        // - 0.75 + 1 + 1 = 1.5.
        return (cubicTerm * asFactor * tSquared + quadTerm * tSquared + linearTerm * asFactor + constantTerm);
    }
}
