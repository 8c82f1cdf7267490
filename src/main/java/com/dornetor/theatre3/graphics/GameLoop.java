package com.dornetor.theatre3.graphics;

public class GameLoop extends Thread {
    Updatable scene;
    int frameDelayMs;

    /**
     * Checked once per frame, so a stop takes effect only after the current update and sleep.
     */
    public volatile boolean stopped;

    public GameLoop(Updatable scene, int frameDelayMs) {
        this.scene = scene;
        this.frameDelayMs = frameDelayMs;
        stopped = false;
    }

    /**
     * Fixed-rate pacing: each frame sleeps for whatever is left of frameDelayMs after update().
     * Example: a 33 ms delay and a 10 ms update give a 23 ms sleep. An update longer than the
     * delay starts the next frame at once, with no catching up.
     */
    public void run() {
        long lastTick = System.currentTimeMillis();

        while(!stopped) {
            long timeBeforeUpdate = System.currentTimeMillis();
            scene.update();
 
            try {
                // As we stored the number of milliseconds that we have
                // to update the scene, we just wait for the remainder
                // of time left:
                long sleepTime = frameDelayMs - (System.currentTimeMillis() - timeBeforeUpdate);
                if (sleepTime > 0) { 
                    Thread.sleep(sleepTime);
                }
            } catch (InterruptedException ex) {
                // An interrupt should stop the loop from running
                break;
            }
        }
    }
}
