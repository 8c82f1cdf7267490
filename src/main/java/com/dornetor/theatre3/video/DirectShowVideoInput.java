/*
 * Java side of a native video player. The static block loads the VideoCaptureInterface library,
 * and most methods are native. Instances come from a protected constructor and become usable
 * through one of the protected initialize methods (file, file into a window, or camera), which
 * VideoInputFactory calls. close calls the native closeVideo and sets _nativeId to -1. finalize
 * calls close when the object is collected. isSupportedVideoFile decides by extension alone.
 */
package com.dornetor.theatre3.video;

import java.nio.Buffer;

public class DirectShowVideoInput implements VideoInput {

	private int _nativeId = -1;

	static {
		// Runs at class load. If the library is not on java.library.path, this throws
		// UnsatisfiedLinkError.
		System.loadLibrary( "VideoCaptureInterface" );
	}
	
	protected DirectShowVideoInput( ) {
	}
	
	protected native int initializeFromFile(String filePath, String options, boolean looping, int bitsPerPixel, int nBitmaps) throws Exception;
	protected native int initializeFromFileToWindow(String filePath, String options, boolean looping, int bitsPerPixel, int nBitmaps, int x, int y, String windowName,int nVerticalSections) throws Exception;
	protected native int initializeFromCamera(int id, String options, int width, int height) throws Exception;
    public native void setLoop(boolean loop);
	public native void setRate(float rate);
	public native void pause();
	public native void stopNative();
	public native void play();
	public native void setPosition( float pos );
	public native float getPosition();
	public native int getLoopCount();
	public native String getName();
	public native void getFrame( int[] buffer );
	public native void getFrame( Buffer buffer );
	public native void getFrame( byte[] buffer );
	public native void getRawFrame(byte[] buffer);
	public native float getDuration();
	public native void setColorKeyer( int keyer );
	public native void setColorKeyTreshold( int newColorKeyingTreshold );
	public native void setColorKeySpillSuppression( boolean status );
	public native void setColorKeyParameter( int parameter, int value );
	public native int getColorKeyParameter( int parameter );
	public native void setChromaKeys( int[] chromaKeysAsBGR_UINT );
	public native void makeReferenceImage();
	public native int getWidth();
	public native int getHeight();
	public native void setVolume( float volume );
	public native void setJumpPoint( float start, float duration, boolean makeJumpAudioThreadLoopchecks );
	public native void clearJumpPoints();
	
	/**
	 * Delegates to the native stopNative.
	 */
	public  void stop(){
		stopNative();
	}
	
	public native boolean isFinished();

	public  void close(){
		closeVideo();
		_nativeId = -1;
	}
	
    private native void closeVideo();
	
	/**
	 * Runs super.finalize first, then close. Exceptions from close are swallowed.
	 */
	protected void finalize() throws Throwable {
    	super.finalize();
    	try{
    		close();//make sure we call close when garbage-collected!
    	}catch(Exception e){
    	}
	}

	public static boolean isSupportedVideoFile( String file ) {
		// Matching is case-insensitive, so "CLIP.AVI" is accepted while ".mp4" is not.
		String fn = file.toLowerCase();
		if ( fn.endsWith( ".avi" ) ||
			 fn.endsWith( ".mpg" ) || 
			 fn.endsWith( ".mpeg" ) ||
			 fn.endsWith( ".mov" ) ||
			 fn.endsWith( ".wmv" ) ) {
			return true;
		} else { 
			return false;
		}
	}
}
