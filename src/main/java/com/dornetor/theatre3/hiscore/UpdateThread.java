package com.dornetor.theatre3.hiscore;

import com.dornetor.theatre3.graphics.Updatable;

/**
 * Generic threaded {@link Updatable} component
 * Wraps and runs the specified {@link Updatable}
 */
public class UpdateThread implements Runnable {
  /**
   * Wrapped component
   */
  private Updatable target;
  /**
   * Backing {@link Thread}
   */
  private Thread thread;
  /**
   * Default constructor
   * @param update wrapped {@link Updatable}
   */
  public UpdateThread(Updatable update) {
    target = update;
  }
  
  /**
   * Start the update method repeater 
   */
  public void start() {
    stopped = false;
    thread = new Thread(this);
    thread.start();
  }
  
  /**
   * Updates the wrapped component every 20 ms until stopped
   */
  public synchronized void run() {
    // Interrupts are swallowed; only stop() ends the loop, which checks the flag once per 20 ms
    // cycle.
    while (!stopped) {
      try {
        target.update();
        Thread.sleep(20);
      } catch (InterruptedException ie) {
      }      
    }    
  }
  
  /**
   * Stop the update method repeater 
   */
  public void stop() {
    // Only sets the flag; the thread exits after its current update and sleep, without being
    // joined.
    stopped = true;
  }
  /**
   * Repeater workflow cancellation flag 
   */
  private volatile boolean stopped;
}
