/*
 * Entry point that creates the standalone window with the command-line arguments and starts the
 * Trials runner inside it.
 */
package com.dornetor.web.trials;

import com.dornetor.vistap.StandaloneFrame;

import java.awt.Frame;

public class TrialsFrame extends Frame {
   public static StandaloneFrame frame = null;
    
    public static void main(String[] args) {
        frame = new StandaloneFrame("Trials(c) Example Studio", args);
    
        StandaloneFrame.start(frame, new Trials(frame), true, false);
    }
}
