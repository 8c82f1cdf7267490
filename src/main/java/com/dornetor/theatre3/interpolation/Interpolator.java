package com.dornetor.theatre3.interpolation;

/**
 * Abstract interpolation base. Interpolators perform the task
 * of blending a starting value towards a target value based on
 * a factor. An interpolator divides further into three categories;
 * Blend-interpolators (BlendInterpolator), Polynomial-interpolators (PolynomialInterpolator)
 * and Curve-interpolators (CurveInterpolator).
 * @see BlendInterpolator
 * @see PolynomialInterpolator
 * @see CurveInterpolator
 */

public abstract class Interpolator {
 
    // empty
    
    
}
