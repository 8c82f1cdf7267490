/*
 * Turns key press and release events into per-control held flags for four directions, fire and
 * jump, using key codes fixed at construction. Callers read the public flags directly. Each key
 * press also calls tick, which stores the time since the previous tick in elapsed. When
 * exclusiveInput is set, pressing a direction clears the flag of its opposite direction.
 */
package com.dornetor.theatre3.input2;

import com.dornetor.theatre3.core.Stopwatch;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

/**
 * Tracks the state of keys and provides overall movement and shooting controls.
 */
public class KeyStateTracker implements KeyListener {
    // control keys
    public int upKeyCode;
    public int downKeyCode;
    public int leftKeyCode;
    public int rightKeyCode;
    public int fireKeyCode;
    public int jumpKeyCode;
    
    // held flags
    public boolean upHeld = false;
    public boolean downHeld = false;
    public boolean leftHeld = false;
    public boolean rightHeld = false;
    public boolean fireHeld = false;
    public boolean jumpHeld = false;

    /**
     * Started in the constructor and restarted by each tick, so it always measures from the last
     * tick (or from construction).
     */
    public Stopwatch timer = new Stopwatch();
    public long elapsed = 0;

    /**
     * Touching the controls while holding another one disables it.
     */
    public boolean exclusiveInput = true;

    public KeyStateTracker(int up, int down, int left, int right, int fire, int jump) {
        this.upKeyCode = up;
        this.downKeyCode = down;
        this.leftKeyCode = left;
        this.rightKeyCode = right;
        this.fireKeyCode = fire;
        this.jumpKeyCode = jump;
        this.timer.start();
    }

    /**
     * Caches delta time.
     */
    public void tick() {
        // The value is read before the restart, so elapsed is the interval between two consecutive
        // ticks.
        this.elapsed = timer.elapsed();
        this.timer.start();
    }

    public void keyPressed(KeyEvent e) {
        int keyCode = e.getKeyCode();
        // In exclusive mode up/down and left/right act as pairs: pressing one sets it and clears
        // the other. Releasing it does not restore the other flag, even if that key is still down.
        if (exclusiveInput) {
            if (keyCode == downKeyCode) {
                downHeld = true;
                upHeld = false;
            } else if (keyCode == upKeyCode) {
                upHeld = true;
                downHeld = false;
            } else if (keyCode == leftKeyCode) {
                leftHeld = true;
                rightHeld = false;
            } else if (keyCode == rightKeyCode) {
                rightHeld = true;
                leftHeld = false;
            }
        } else {
            if (keyCode == downKeyCode) {
                downHeld = true;
            } else if (keyCode == upKeyCode) {
                upHeld = true;
            } else if (keyCode == leftKeyCode) {
                leftHeld = true;
            } else if (keyCode == rightKeyCode) {
                rightHeld = true;
            }
        }
        // This is a separate chain from the direction checks, so a key code bound to both a
        // direction and fire or jump sets both flags.
        if (keyCode == fireKeyCode) {
            fireHeld = true;
        } else if (keyCode == jumpKeyCode) {
            jumpHeld = true;
        }
        // Only presses advance the timer; releases leave elapsed unchanged.
        tick();
    }

    public void keyReleased(KeyEvent e) {
        int keyCode = e.getKeyCode();
        // Releases clear the matching flag in both modes.
        if (keyCode == downKeyCode) {
            downHeld = false;
        } else if (keyCode == upKeyCode) {
            upHeld = false;
        } else if (keyCode == leftKeyCode) {
            leftHeld = false;
        } else if (keyCode == rightKeyCode) {
            rightHeld = false;
        }
        if (keyCode == fireKeyCode) {
            fireHeld = false;
        } else if (keyCode == jumpKeyCode) {
            jumpHeld = false;
        }
    }

    public void keyTyped(KeyEvent e) {
        // not needed...
    }
}
