package com.dornetor.theatre3.animation.curve;

import com.dornetor.theatre3.interpolation.HermiteSplineInterpolator;
import com.dornetor.theatre3.interpolation.LinearInterpolator;

import java.util.Vector;

/**
 * A value over time: a constant, or keys joined by lines or splines. While running, advance()
 * moves the position on by the speed (the frame time); getOutput() is the value at the position.
 */
public class InterpolatedCurve {

    private static final LinearInterpolator linear = new LinearInterpolator();
    private static final HermiteSplineInterpolator spline = new HermiteSplineInterpolator();

    /** The current output; a curve without keys keeps it as its constant. */
    public float value = 0.0f;
    /** After the last key: 0 = hold the final value, 1 = repeat. */
    public int postBehavior = 0;
    public float endTime = 0.0f;

    protected CurveListenerAdapter listener = null;
    protected Vector keys = new Vector();
    protected float finalValue = 0.0f;
    protected float position = 0.0f;
    protected float speed = 0.0f;
    protected boolean running = false;

    public InterpolatedCurve(float constant) {
        value = constant;
        finalValue = constant;
    }

    public InterpolatedCurve(CurveListenerAdapter listener) {
        this.listener = listener;
    }

    /**
     * Shares the keys; the copy's position and running state are its own.
     */
    public InterpolatedCurve(InterpolatedCurve curve) {
        listener = curve.listener;
        keys = curve.keys;
        value = curve.value;
        postBehavior = curve.postBehavior;
        endTime = curve.endTime;
        finalValue = curve.finalValue;
        position = curve.position;
        speed = curve.speed;
        running = curve.running;
    }

    /**
     * Keys are kept in time order.
     */
    public void addKeyframe(CurveKey key) {
        int i = keys.size();
        while (i > 0 && ((CurveKey)keys.get(i - 1)).time > key.time) i--;
        keys.add(i, key);
    }

    public void setFinal(float value) {
        finalValue = value;
    }

    /**
     * Takes the final value from the last key and the output from the current position.
     */
    public void updateFinal() {
        if (keys.isEmpty()) return;
        finalValue = ((CurveKey)keys.lastElement()).value;
        value = sample(position);
    }

    public float getOutput() {
        return value;
    }

    public void setPosition(float time) {
        position = time;
        value = sample(time);
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void advance() {
        if (running) position += speed;
        value = sample(position);
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * True once the position is past the end of a curve that holds its final value.
     */
    public boolean isFinished() {
        return postBehavior == 0 && position >= endTime;
    }

    protected float sample(float t) {
        int n = keys.size();
        if (n == 0) return value;
        CurveKey first = (CurveKey)keys.firstElement();
        if (n == 1 || t <= first.time) return first.value;
        if (t >= endTime) {
            if (postBehavior == 0 || endTime <= first.time) return finalValue;
            t = first.time + (t - first.time) % (endTime - first.time);
        }
        int i = 1;
        while (i < n - 1 && ((CurveKey)keys.get(i)).time <= t) i++;
        CurveKey k1 = (CurveKey)keys.get(i - 1);
        CurveKey k2 = (CurveKey)keys.get(i);
        float span = k2.time - k1.time;
        float f = span > 0 ? (t - k1.time) / span : 1.0f;
        if (k2.type == 0) return linear.blend(k1.value, k2.value, f);
        CurveKey k0 = i > 1 ? (CurveKey)keys.get(i - 2) : k1;
        CurveKey k3 = i < n - 1 ? (CurveKey)keys.get(i + 1) : k2;
        return spline.interpolate(k0, k1, k2, k3, f);
    }
}
