/*
 * Records mouse position, button-held flags and pending press counts from AWT mouse and motion
 * events for later polling. Each button press adds one to a counter that consumeClick takes back
 * one at a time, so presses made between polls are not lost. Motion, drag, press and enter events
 * all overwrite the same position.
 */
package com.dornetor.theatre3.input2;

import com.dornetor.theatre3.math.Vector2;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * Tracks the state of the mouse.
 */
public class MouseState implements MouseListener, MouseMotionListener {
    /**
     * Index 0, 1 and 2 match BUTTON1_MASK, BUTTON2_MASK and BUTTON3_MASK in the press and release
     * handlers.
     */
    private boolean[] buttonDown = new boolean[3];
    private int[] clickCount = new int[3];
    private Vector2 position = new Vector2(0.0f, 0.0f);
    private Vector2 entryPosition = new Vector2(0.0f, 0.0f);

    /**
     * Resets the mouse state.
     */
    public void reset() {
        buttonDown[0] = false;
        buttonDown[1] = false;
        clickCount[0] = 0;
        clickCount[1] = 0;
        clickCount[2] = 0;
        position.x = 0.0f;
        position.y = 0.0f;
        entryPosition.x = 0.0f;
        entryPosition.y = 0.0f;
    }

    /**
     * Uses up one pending press of the button and reports whether there was one. For example, two
     * presses followed by three calls return true, true, false. A button index outside 0–2 throws
     * ArrayIndexOutOfBoundsException.
     */
    public boolean consumeClick(int button) {
        if (clickCount[button] > 0) {
            clickCount[button]--;
            return true;
        }
        return false;
    }

    /**
     * Gets the current mouse position.
     */
    public Vector2 getPosition() {
        // Returns a new Vector2 object on each call rather than the stored field, so changing the
        // result does not move the tracked position.
        return new Vector2(position);
    }

    public void mouseClicked(MouseEvent e) {
        int modifiers = e.getModifiers();
    }

    /**
     * One event can carry several button masks, and each set mask marks its button held and adds a
     * pending press.
     */
    public void mousePressed(MouseEvent e) {
        int modifiers = e.getModifiers();
        position.x = (float) e.getX();
        position.y = (float) e.getY();
        // check button 1
        if ((modifiers & MouseEvent.BUTTON1_MASK) != 0) {
            buttonDown[0] = true;
            clickCount[0]++;
        }
        // check button 2
        if ((modifiers & MouseEvent.BUTTON2_MASK) != 0) {
            buttonDown[1] = true;
            clickCount[1]++;
        }
        // check button 3
        if ((modifiers & MouseEvent.BUTTON3_MASK) != 0) {
            buttonDown[2] = true;
            clickCount[2]++;
        }
    }

    /**
     * Release clears only the held flag. Pending presses stay until they are consumed.
     */
    public void mouseReleased(MouseEvent e) {
        int modifiers = e.getModifiers();
        // check button 1
        if ((modifiers & MouseEvent.BUTTON1_MASK) != 0) {
            buttonDown[0] = false;
        }
        // check button 2
        if ((modifiers & MouseEvent.BUTTON2_MASK) != 0) {
            buttonDown[1] = false;
        }
        // check button 3
        if ((modifiers & MouseEvent.BUTTON3_MASK) != 0) {
            buttonDown[2] = false;
        }
    }

    public void mouseExited(MouseEvent e) {
        // not used..
    }

    /**
     * Entry records the position both as the current position and as entryPosition.
     */
    public void mouseEntered(MouseEvent e) {
        position.x = (float) e.getX();
        position.y = (float) e.getY();
        entryPosition.set(position);
    }

    /**
     * Drags update the position exactly as plain moves do.
     */
    public void mouseDragged(MouseEvent e) {
        mouseMoved(e);
    }

    public void mouseMoved(MouseEvent e) {
        position.x = (float) e.getX();
        position.y = (float) e.getY();
    }
}
