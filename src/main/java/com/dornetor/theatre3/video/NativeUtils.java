/*
 * Static native helpers from the VideoCaptureInterface library: pin a window found by title on
 * top, move the cursor, read a performance counter.
 */
package com.dornetor.theatre3.video;

public class NativeUtils {
	
    static {
        System.loadLibrary("VideoCaptureInterface");
    }
    
    public native static void setWindowAlwaysOnTop( String strWindowTitle, boolean top );
    public native static void setCursorPos( int x, int y );
    public native static long getPerformanceCounter();
}
