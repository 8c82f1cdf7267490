/*
 * Holds a fixed-length array of InterpolatedCurve slots and forwards start, stop, position, speed
 * and advance calls to each filled slot, skipping null ones. Callers fill the slots by index.
 * writeOutput reads three consecutive slots into a vector, and copy rebuilds each filled slot in
 * the same place.
 */
package com.dornetor.theatre3.util.curve;

import com.dornetor.theatre3.animation.curve.InterpolatedCurve;
import com.dornetor.theatre3.math.Vector4;

/**
 * A fixed number of curve slots driven together; empty slots are skipped.
 */
public class CurveSet {

    /**
     * Public and filled by callers; the length is set by the constructor, and a null entry is an
     * empty slot.
     */
    public InterpolatedCurve[] curves;

    public CurveSet(int count) {
        curves = new InterpolatedCurve[count];
    }

    /**
     * Places every curve at the given time.
     */
    public void initCurves(float time) {
        // Only delegates to setCurveValues, so both place each filled curve at the same time.
        setCurveValues(time);
    }

    public void startCurves() {
        for (int i = 0; i < curves.length; i++) if (curves[i] != null) curves[i].start();
    }

    public void resetCurves() {
        // Calls stop on each filled curve.
        for (int i = 0; i < curves.length; i++) if (curves[i] != null) curves[i].stop();
    }

    public void setCurveValues(float time) {
        for (int i = 0; i < curves.length; i++) if (curves[i] != null) curves[i].setPosition(time);
    }

    public void setCurveSpeeds(float speed) {
        for (int i = 0; i < curves.length; i++) if (curves[i] != null) curves[i].setSpeed(speed);
    }

    /**
     * Returns true at the first filled slot whose curve is running.
     */
    public boolean anyCurveActive() {
        for (int i = 0; i < curves.length; i++) if (curves[i] != null && curves[i].isRunning()) return true;
        return false;
    }

    /**
     * True when no curve has any change left.
     */
    public boolean isFinished() {
        // A set with no filled slots, including one of length zero, counts as finished.
        for (int i = 0; i < curves.length; i++) if (curves[i] != null && !curves[i].isFinished()) return false;
        return true;
    }

    public void updateCurves() {
        for (int i = 0; i < curves.length; i++) if (curves[i] != null) curves[i].advance();
    }

    public CurveSet copy() {
        CurveSet copy = new CurveSet(curves.length);
        // Each curve is rebuilt with the InterpolatedCurve copy constructor at the same index, so
        // writeOutput offsets still match in the copy.
        for (int i = 0; i < curves.length; i++) if (curves[i] != null) copy.curves[i] = new InterpolatedCurve(curves[i]);
        return copy;
    }

    /**
     * Writes curves first, first + 1 and first + 2 into x, y and z.
     */
    public void writeOutput(Vector4 v, int first) {
        // first must leave room for three slots: with length 6, first = 3 reads slots 3, 4 and 5.
        // An empty slot leaves its component unchanged.
        if (curves[first] != null) v.x = curves[first].getOutput();
        if (curves[first + 1] != null) v.y = curves[first + 1].getOutput();
        if (curves[first + 2] != null) v.z = curves[first + 2].getOutput();
    }
}
