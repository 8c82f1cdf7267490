package com.dornetor.theatre3.core.animation;

/**
 * A curve key: a value at a time, shaped by tension, continuity, bias (0..2) and ease in/out (3, 4).
 */
public class Keyframe {

    public float time;
    public float value;
    protected float[] shape = new float[5];

    public Keyframe(float time, float value) {
        this.time = time;
        this.value = value;
    }

    public float getValue(int index) {
        return shape[index];
    }
}
