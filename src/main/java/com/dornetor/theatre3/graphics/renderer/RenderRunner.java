package com.dornetor.theatre3.graphics.renderer;

import com.dornetor.theatre3.util.FpsCounter;
import com.dornetor.theatre3.graphics.Updatable;
import com.dornetor.theatre3.engine.O3Settings;
import com.dornetor.theatre3.log.Log;

/**
 *	The <code>RenderRunner</code> is a throttled render loop
 * Frame rate is adjustable and the maximum frame rate is also configurable in the settings
 */
public class RenderRunner extends Thread {

    public static boolean debugPrint=O3Settings.getBoolean("RENDER_RUNNER_DELAY_DEBUG_PRINT");
	protected int frameDelay=0;
    protected FpsCounter timer = new FpsCounter(6);
	protected volatile boolean running=false;
	protected volatile boolean stopped=true;
	protected boolean paused=false;
	protected Updatable task=null;

    private static int debugCounter=0;

    /**
	 * Creates a render runner and sets the maximum frame rate
	 */
	public RenderRunner() {
		setMaxFps(O3Settings.getInt("MAX_FPS"));
	}

	/** 
	 * Set the delay in between frames in milliseconds
	 * 
	 * @param fps Frame per second rate
	 */
	public void setMaxFps(int fps) {
		// Whole milliseconds: 60 fps gives 16, 30 gives 33. Negative fps clamps to 0; an fps of 0
		// divides to infinity, which the cast turns into Integer.MAX_VALUE.
		frameDelay=(int)Math.max((1000.0f/(float)fps),0.0f);
	}

    /**
     * Starts the timer
     */
    public void resetTimer() {
        timer.start();
    }

    /**
     * Stops the timer
     */
    public void updateTimer() {
        timer.stop();
    }

    /**
	 * Starts the render loop with the given <code>Updatable</code> <code>task</code>
	 * 
	 * @param task the task updated on every frame
	 */
	public void startRendering(Updatable task) {
        running=true;
		this.task=task;
		// A Thread starts only once, so calling this again throws IllegalThreadStateException.
		start();
		stopped=false;
        resetTimer();
	}

	/**
	 * Stops the rendering loop and waits until the thread has finished
	 */
	public void stopRendering() {
        running = false;
        updateTimer();
		// Polls every 50 ms until run() has left its loop and set stopped.
		while(!stopped) {
			try  { Thread.sleep(50); } catch(Exception e) {}
		}
	}

    /**
     * Throttle
     */
    private void throttle()
    {
        if (timer!=null) {
            try {
                // 8 ms or more left in the frame sleeps, 3 to 7 ms only yields, 2 ms or less runs
                // on at once. With a 16 ms delay and a reading of 5, it sleeps 11 ms.
                int sleepTime=(frameDelay-(int)timer.getFps());
                if (sleepTime>=8) {
                    Thread.sleep(sleepTime);
                } else {
                    if (sleepTime>2) {
                        Thread.yield();
                    }
                }

                if (debugPrint) {
                    // The counter is static and shared by all runners; a line is logged every 30th
                    // frame.
                    if ((debugCounter++)%30==0) {
                        Log.info("SleepTime "+sleepTime+"   AvgTime = "+(int)timer.getFps());
                    }
                }
            } catch(Exception quiet) {}
        }
        timer.tick();
    }


    /**
     *	Continuously calls update as long as <code>running</code> is <code>true</code>
	 */
	public void run() {
        Log.info("RenderRunner Thread Started ");
        resetTimer();
        while(running) {			
			if (!paused) {
				task.update();
                throttle();
            }
		}
        updateTimer();
        stopped=true;
        Log.info("RenderRunner Thread Stopped");
	}
}
