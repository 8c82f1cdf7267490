/*
 * Per-tick callback; GameLoop calls update once each frame.
 */
package com.dornetor.theatre3.graphics;

public interface Updatable {
    
    public void update();

}
