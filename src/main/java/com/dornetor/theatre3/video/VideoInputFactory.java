/*
 * Chooses and opens a VideoInput for a file or camera. Files with a known container extension go
 * to the native player, built as the texture-capable subclass when the USE_3D_VIDEO setting is
 * true. Other files are checked for the DXTV magic. openFile returns null when neither matches,
 * openFileInWindow throws, and openCamera always uses the native player.
 */
package com.dornetor.theatre3.video;

import com.dornetor.theatre3.engine.O3Settings;
import com.dornetor.theatre3.o3.video.DirectShowVideoInput3D;
import com.dornetor.theatre3.o3.video.dxtv.DxtvVideoInput;

import java.awt.Frame;
import java.awt.Rectangle;

public class VideoInputFactory
{
    /**
     * Reads the setting on each call, so a change takes effect on the next open.
     */
    private static DirectShowVideoInput createVideoInput() {
        if (O3Settings.getBoolean("USE_3D_VIDEO")) {
            return new DirectShowVideoInput3D();
        }
        else {
            return new DirectShowVideoInput();
        }
    }

	public static VideoInput openFile(String file, String options, boolean loop, int bitsPerPixel, int nBitmaps) throws Exception
	{
		// The extension check comes first, so a DXTV file named with a video extension goes to the
		// native player.
		if ( DirectShowVideoInput.isSupportedVideoFile( file ))
		{
	        DirectShowVideoInput videoInput = createVideoInput();
	        try{
		        int result = videoInput.initializeFromFile( file, options, loop, bitsPerPixel, nBitmaps );
		        // Runs only after initialization succeeded.
		        videoInput.setColorKeyer( 0 );
		        return videoInput;
	        }catch(Exception e){
	        	// Rewraps the error with the file name, for example "message (clip.avi)". The
	        	// original exception is not attached as cause.
	        	throw new Exception( e.getMessage() + " (" + file+")" );
	        }

		}
		else if ( DxtvVideoInput.isDxtvFile( file ) )
		{
			// Throws if the header is invalid, and the file handle is closed first.
			return new DxtvVideoInput( file );
		}

		// Reached for unsupported files, so callers must check for null.
		return null;
	}
	
	public static VideoInput openFileWithBounds(String file, String options, boolean loop) throws Exception{
		// Passes -1 for bitsPerPixel and nBitmaps.
		return openFile(file, options, loop, -1, -1);
	}
	
	public static VideoInput openFileInWindow(String file, String options, boolean loop, Frame window, Rectangle bounds, int nVerticalSections ) throws Exception
	{
		if ( DirectShowVideoInput.isSupportedVideoFile( file ))
		{
			String oldTitle = window.getTitle();
			// A temporary title of "Video" plus 0 to 9999 is set on the window and passed to the
			// native init as windowName.
			String newTitle = "Video" + (int)( Math.random() * 10000 );
			
			window.setTitle( newTitle );
			
	        DirectShowVideoInput videoInput = createVideoInput();
	        try
	        {
	        	int result = videoInput.initializeFromFileToWindow( file, options, loop, bounds.x, bounds.y, bounds.width, bounds.height, newTitle, nVerticalSections );
	        }
	        finally
	        {
	        	// The old title comes back once initialization has returned or thrown.
	        	window.setTitle( oldTitle );
	        }
	        return videoInput;
		} 
		else 
		{
			// Unlike openFile, DXTV files are not handled here.
			throw new Exception( "Could not find suitable VideoInput implementation for fileformat." );
		}
	}
	
	public static VideoInput openCamera( int id, String options, int width, int height ) throws Exception {
        // No extension or content check is made.
        DirectShowVideoInput videoInput = createVideoInput();
        int result = videoInput.initializeFromCamera( id, options, width, height );
        return videoInput;
	}
}
