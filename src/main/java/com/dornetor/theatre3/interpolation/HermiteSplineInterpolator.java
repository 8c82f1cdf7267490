/*
 * Evaluates the segment between keyframes k2 and k3 as a cubic Hermite curve. Each end slope is a
 * weighted mix of the slopes of the two neighbouring segments. The weights come from the
 * keyframe's getValue(0), getValue(1) and getValue(2) combined with tension. Before the basis is
 * applied, the time factor is reshaped by applyEasing using k2.getValue(4) and k3.getValue(3).
 */
package com.dornetor.theatre3.interpolation;

import com.dornetor.theatre3.core.animation.Keyframe;

/**
 * Interpolates a curve using hermite splines in accordance with
 * keyframe shaping attributes.
 * @see Keyframe
 */

public class HermiteSplineInterpolator extends CurveInterpolator {

    /**
     * This is fixed at 1, since nothing shown assigns it.
     */
    private float tension = 1;

    // hermite spline interpolation in respect to:
    // - tension
    // - in-out ease
    public float interpolate(Keyframe k1, Keyframe k2, Keyframe k3, Keyframe k4, float factor) {
        // The outgoing slope is taken at k2 and the incoming slope at k3, each from the keyframe
        // and its two neighbours.
        float m1 = outTangent(k1, k2, k3);
        float m2 = inTangent(k2, k3, k4);
        return hermite(k2.value, m1, k3.value, m2, factor, k2.getValue(4), k3.getValue(3));
    }

    private float outTangent(Keyframe k0, Keyframe k1, Keyframe k2) {
        float d1 = k2.time - k1.time;
        float d2 = k1.time - k0.time;
        // A zero duration leaves the multiplier at 0, so that segment's slope adds nothing instead
        // of dividing by zero.
        if (d1 != 0) {
            d1 = 1 / d1;
        }
        if (d2 != 0) {
            d2 = 1 / d2;
        }
        // Each slope is turned into a rate per time unit, mixed by the weights, and then scaled by
        // the duration of the segment being drawn.
        return ((k1.value - k0.value) * d2 * ((tension - k1.getValue(0)) * (tension + k1.getValue(1)) * (tension + k1.getValue(2)) / 2)
                + (k2.value - k1.value) * d1 * ((tension - k1.getValue(0)) * (tension - k1.getValue(1)) * (tension - k1.getValue(2)) / 2))
                * (k2.time - k1.time);
    }

    private float inTangent(Keyframe k0, Keyframe k1, Keyframe k2) {
        float d1 = k2.time - k1.time;
        float d2 = k1.time - k0.time;
        if (d1 != 0) {
            d1 = 1 / d1;
        }
        if (d2 != 0) {
            d2 = 1 / d2;
        }
        return ((k1.value - k0.value) * d2 * ((tension - k1.getValue(0)) * (tension - k1.getValue(1)) * (tension + k1.getValue(2)) / 2)
                + (k2.value - k1.value) * d1 * ((tension - k1.getValue(0)) * (tension + k1.getValue(1)) * (tension - k1.getValue(2)) / 2))
                * (k1.time - k0.time);
    }

    private float applyEasing(float value, float easeIn, float easeOut) {
        float result = 0;
        float norm = easeIn + easeOut;
        // The endpoints 0 and 1 pass through unchanged. Ease amounts that add up to more than 1
        // are scaled to add up to 1.
        if ((value == 0.0) || (value == 1.0)) {
            result = value;
        } else if (norm == 0) {
            result = value;
        } else {
            if (norm > 1) {
                easeIn /= norm;
                easeOut /= norm;
            }
            // Example: with ease in and ease out both 0.5, scale is 1. Input 0.25 maps to 1/0.5 ×
            // 0.0625 = 0.125, and 0.5 maps to 1 - 2 × 0.25 = 0.5.
            float scale = 1 / (2 - (easeIn + easeOut));
            if (value < easeIn) {
                result = scale / easeIn * value * value;
            } else if (value < (1.0 - easeOut)) {
                result = scale * (2 * value - easeIn);
            } else {
                value = 1 - value;
                result = 1 - (scale / easeOut * value * value);
            }
        }
        return result;
    }

    private float hermite(float value1, float tangent1, float value2, float tangent2, float asFactor, float ease1, float ease2) {
        asFactor = applyEasing(asFactor, ease1, ease2);
        float sq = asFactor * asFactor;
        float cb = sq * asFactor;
        // These are the standard Hermite basis weights for the two values (p0, p1) and the two
        // tangents (p2, p3).
        float p0 = (2 * cb) - (3 * sq) + 1;
        float p1 = (-2 * cb) + (3 * sq);
        float p2 = cb - (2 * sq) + asFactor;
        float p3 = cb - sq;
        return (value1 * p0) + (value2 * p1) + (tangent1 * p2) + (tangent2 * p3);
    }
    
}
