/*
 * Starts counting at construction, so elapsed works without a start call; start resets the origin.
 */
package com.dornetor.theatre3.core;

/**
 * Measures milliseconds since the last start.
 */
public class Stopwatch {
    private long startTime = System.currentTimeMillis();

    public void start() {
        startTime = System.currentTimeMillis();
    }

    public long elapsed() {
        return System.currentTimeMillis() - startTime;
    }
}
