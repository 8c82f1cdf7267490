package com.dornetor.theatre3.animation.curve;

/**
 * Listener of a curve's events; this adapter ignores them all.
 */
public class CurveListenerAdapter {
}
