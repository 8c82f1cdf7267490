/*
 * Edits a single line of typed text for one listener. The last character of text is a cursor slot,
 * and draw switches it between cursorChar and a space each time it is called. Typed characters are
 * inserted in front of that slot. Enter freezes input and stores the line in a history shared by
 * the class. Up and Down cycle through that history until reset or clearSelection allows more
 * input.
 */
package com.dornetor.theatre3.input2;

import com.dornetor.theatre3.audiosystem.Sound;
import com.dornetor.theatre3.graphics.BitmapFont;
import com.dornetor.theatre3.math.Vector2;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Vector;

/**
 * Reads and records text input.
 */
public class TextInputBuffer implements KeyListener {
    // resources
    public static Sound keyClickSound = null;
    public static char cursorChar = '*';
    public static boolean persistText = false;
    /**
     * This is static, so all buffers share one list. Each constructor call replaces it with an
     * empty one.
     */
    private static Vector history = null;
    
    // data
    public StringBuffer text = new StringBuffer(" ");
    /**
     * appendChar only adds while the length is below maxLength - 1. With maxLength 5 the text
     * grows to 3 characters plus the cursor slot.
     */
    private int maxLength = 0;
    private boolean cursorVisible;
    public boolean submitted;
    private int historyIndex = 0;
    
    public TextInputBuffer(int maxLength) {
        this.maxLength = maxLength;
        this.submitted = false;
        this.cursorVisible = true;
        history = new Vector();
        this.historyIndex = 0;
    }

    public String getText() {
        return new String(text);
    }

    /**
     * Resets the buffer.
     */
    public void reset() {
        this.submitted = false;
        // With persistText set, the old line stays and only submission and history position are
        // reset.
        if (!persistText) {
            this.text = new StringBuffer(" ");
        }
        // Back to 0 so that the next Up wraps to the newest entry at size - 1.
        this.historyIndex = 0;
    }

    /**
     * Accepts input again, keeping the text.
     */
    public void clearSelection() {
        this.submitted = false;
    }

    /**
     * Draws the buffer.
     */
    public void draw(Graphics g, BitmapFont f, Vector2 p) {
        // An empty buffer gets its cursor slot back before the slot is written.
        if (text.length() == 0) {
            text = new StringBuffer(" ");
        }
        // The flag changes on every draw, so the cursor blinks at the rate draw is called.
        if (cursorVisible) {
            text.setCharAt(text.length() - 1, cursorChar);
            cursorVisible = false;
        } else {
            text.setCharAt(text.length() - 1, ' ');
            cursorVisible = true;
        }
        f.drawText(g, p, new String(text));
    }

    public void keyTyped(KeyEvent e) {
        // play click sound if needed
        if (keyClickSound != null) {
            // The sound plays for every typed key, even ignored ones and those after submission.
            keyClickSound.playOnce();
        }

        // normal keys
        char key = e.getKeyChar();
        if (!submitted) {

            // Input accepted: A–Z, a–z, space, the six listed accented letters, codes 0x21–0x2f
            // and 0x3a–0x40, and any char above 255.
            if (key >= 'A' && key <= 'Z') {
                // letters
                appendChar(key);
            } else if (key >= 'a' && key <= 'z') {
                // small letters
                appendChar(key);
            } else if (key == ' ') {
                // space character
                appendChar(' ');
            } else if (key == 'ä' || key == 'ö' || key == 'å' || key == 'Ö' || key == 'Ä' || key == 'Å') {
                // swedish letters
                appendChar(key);
            } else if (key >= 0x21 && key <= 0x2f) {
                // punctuation1
                appendChar(key);
            } else if (key >= 0x3a && key <= 0x40) {
                // punctuation 2
                appendChar(key);
            } else if (key > 255) {
                appendChar(key);
            }
        }

    }

    public void keyPressed(KeyEvent e) {
        int keyCode = e.getKeyCode();
        if (!submitted) {
            if (keyCode == KeyEvent.VK_ENTER) {
                // find existing entry from history
                text.setCharAt(text.length() - 1, ' ');
                int found = -1;
                for (int i = 0; i < history.size(); i++) {
                    // Entries are compared with surrounding spaces trimmed. The loop keeps the
                    // last match, and that entry is removed so the new copy moves to the end as
                    // the newest.
                    if (((String) history.get(i)).trim().equals(text.toString().trim())) {
                        found = i;
                    }
                }
                // delete found entry
                if (found != -1) {
                    history.remove(found);
                }
                // add entry to history
                history.add(new String(text));
                // cursor
                cursorVisible = false;
                submitted = true;
            } else if (keyCode == KeyEvent.VK_BACK_SPACE) {
                // This removes the cursor slot and turns the last typed character into the new
                // slot, so one visible character is deleted. A buffer holding only the slot is
                // left unchanged.
                if (text.length() > 1) {
                    text.setLength(text.length() - 1);
                    text.setCharAt(text.length() - 1, ' ');
                }
            } else if (keyCode == KeyEvent.VK_UP) {
                if (history.size() > 0) {
                    // This steps toward older entries and wraps to the newest. Starting from 0, Up
                    // loads entry size - 1.
                    historyIndex--;
                    if (historyIndex < 0) {
                        historyIndex = history.size() - 1;
                    }
                    text = new StringBuffer((String) history.get(historyIndex));
                }
            } else if (keyCode == KeyEvent.VK_DOWN) {
                if (history.size() > 0) {
                    // This steps toward newer entries and wraps to the oldest at 0.
                    historyIndex++;
                    if (historyIndex >= history.size()) {
                        historyIndex = 0;
                    }
                    text = new StringBuffer((String) history.get(historyIndex));
                }
            }
        }
    }

    public void keyReleased(KeyEvent e) {
        // not used...
    }

    private void appendChar(char c) {
        // The cursor slot is dropped, then the new character and a fresh space slot are added. For
        // example, "ab " with 'c' becomes "abc ".
        if (text.length() < maxLength - 1) {
            text.setLength(text.length() - 1);
            text.append(new StringBuffer(String.valueOf(c)).append(" ").toString());
        }
    }
    
    // attaches to a component
    public void attach(Component c) {
        c.addKeyListener(this);
    }
    
    // detaches from a component
    public void detach(Component c) {
        c.removeKeyListener(this);
    }
}
