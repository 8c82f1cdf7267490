package com.dornetor.theatre3.animation.curve;

import com.dornetor.theatre3.core.animation.Keyframe;

/**
 * A key of an InterpolatedCurve. type shapes the span that ends at this key: 0 = line, 1 = spline.
 */
public class CurveKey extends Keyframe {

    public int type;

    public CurveKey(float time, float value, int type) {
        super(time, value);
        this.type = type;
    }
}
