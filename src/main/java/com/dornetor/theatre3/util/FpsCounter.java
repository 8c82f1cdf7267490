package com.dornetor.theatre3.util;

/**
 * Average frame time in milliseconds over the last frames.
 */
public class FpsCounter {

    private long[] frames;
    private int count = 0;
    private int next = 0;
    private long last = 0;
    private boolean running = false;

    /**
     * @param window number of frames averaged
     */
    public FpsCounter(int window) {
        frames = new long[window];
    }

    public void start() {
        count = 0;
        next = 0;
        last = System.currentTimeMillis();
        running = true;
    }

    public void stop() {
        running = false;
    }

    /**
     * Ends a frame.
     */
    public void tick() {
        if (!running) return;
        long now = System.currentTimeMillis();
        frames[next] = now - last;
        next = (next + 1) % frames.length;
        if (count < frames.length) count++;
        last = now;
    }

    /**
     * The average milliseconds between the last ticks; 0 before the first tick.
     */
    public float getFps() {
        if (count == 0) return 0;
        long sum = 0;
        for (int i = 0; i < count; i++) sum += frames[i];
        return sum / (float)count;
    }
}
