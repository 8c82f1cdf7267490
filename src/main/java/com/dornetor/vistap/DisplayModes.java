package com.dornetor.vistap;

import java.awt.DisplayMode;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Window;

/**
 * Shared static state: one selected screen and one stored original mode for the whole process.
 */
public class DisplayModes
{
	private static GraphicsDevice screenDevice = null;
	private static GraphicsEnvironment graphicsEnvironment = null;
	private static DisplayMode originalMode = null;	
	
	public static void useDefaultScreen()
	{
		// -1 selects the default screen device.
		selectScreen(-1);
	}
	
	/** Select a screen by a screen number. Set the number to -1 to use the default screen. */
	public static void selectScreen(int screenNumber)
	{
		graphicsEnvironment = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice[] devices = graphicsEnvironment.getScreenDevices();
		
		if(screenNumber == -1)
		{
			screenDevice = graphicsEnvironment.getDefaultScreenDevice();
		}
		else
		{
			// If the device isn't found, throw exception
			if(screenNumber > devices.length - 1)
			{
				throw new IllegalArgumentException("Device not found: " + screenNumber + ", maximum = " + (devices.length-1));
			}
			
			// A screen without full-screen support leaves the previous selection, possibly null,
			// in place.
			if(devices[screenNumber].isFullScreenSupported())
			{
				screenDevice = devices[screenNumber];
			}
		}
	}
	
	/**
	 * Set a new displayMode for the screen.
	 * @return The success of the operation.
	 */
	public static boolean setDisplayMode(int width, int height, int bitDepth, boolean storeOriginal)
	{
		// No screen selected
		if(screenDevice == null) return false;
		
		// Changing is not allowed on the selected screen
		if(!screenDevice.isDisplayChangeSupported()) return false;
		
		// originalMode is kept across calls unless it is overwritten here. Its refresh rate is
		// tried first below.
		if(storeOriginal)
		{
			originalMode = screenDevice.getDisplayMode();
		}
		
		// Find a matching display mode
		DisplayMode[] modes = screenDevice.getDisplayModes();
		DisplayMode mode = null;
		// Preference order: the original refresh rate (the current one if none is stored), then 72,
		// 75 and 70 Hz, then the first mode with matching size and depth at any rate.
		int refreshRate = (originalMode != null ? originalMode : screenDevice.getDisplayMode()).getRefreshRate();

		// Look for similar mode with same refresh rate
		mode = findExactMode(modes, width, height, bitDepth, refreshRate);				

		// Fall back to common refresh rates
		if(mode == null)
		{
			mode = findExactMode(modes, width, height, bitDepth, 72);				
		}
		
		if(mode == null)
		{
			mode = findExactMode(modes, width, height, bitDepth, 75);	
		}
		
		if(mode == null)
		{
			mode = findExactMode(modes, width, height, bitDepth, 70);	
		}
		
		if(mode == null)
		{
			mode = findMatchingMode(modes, width, height, bitDepth);
		}
		
		if(mode == null)
		{
			System.out.println("There is no compatible (" + width + "x" + height + "/" + bitDepth + "bit) display mode!!");
			return false;
		}
		else
		{
			System.out.println("Selected Display Mode " + width + "x" + height + "/" + bitDepth + "bit refreshRate " + mode.getRefreshRate());
		}
		
		try
		{
			// Switch to the new display mode
			screenDevice.setDisplayMode(mode);
			// The full-screen window is resized to the new mode.
			screenDevice.getFullScreenWindow().setSize(width, height);	
		}
		catch(Exception e)
		{
			e.printStackTrace(System.out);
			
			return false;
		}
		
		return true;
	}
	
	/** Restores the original mode to the display. */
	public static void restoreDisplayMode()
	{
		// No screen selected
		if(screenDevice == null) return;
		
		// Changing is not allowed on the selected screen
		if(!screenDevice.isDisplayChangeSupported()) return;
		
		// Nothing to restore if setDisplayMode never stored a mode.
		if(originalMode == null) return;
		
		screenDevice.setDisplayMode(originalMode);
	}
	
	private static DisplayMode findExactMode(DisplayMode[] modes, int width, int height, int depth, int refreshRate)
	{
		DisplayMode mode = null;
		
		for(int i=0; i < modes.length; i++)
		{
			if(		(modes[i].getWidth() == width) 
				&&	(modes[i].getHeight() == height)
				&&	(modes[i].getBitDepth() == depth)
				&&	(modes[i].getRefreshRate() == refreshRate)
				)
			{
				// The last match is used
				mode = modes[i];
			}
		}			
		return mode;
	}
	
	private static DisplayMode findMatchingMode(DisplayMode[] modes, int width, int height, int depth)
	{
		DisplayMode mode = null;
		
		for(int i=0; i < modes.length; i++)
		{
			if(		(modes[i].getWidth() == width) 
				&&	(modes[i].getHeight() == height)
				&&	(modes[i].getBitDepth() == depth)
				&&	mode == null
				)
			{
				// The first match is used
				mode = modes[i];
			}
		}			
		return mode;
	}	
	
	/**
	 * Switch to fullscreen/windowed mode
	 * @return The success of the operation.
	 */
	public static boolean setFullScreenWindow(boolean fullscreen, Window window)
	{
		// Returns false only when no screen is selected. AWT may emulate full screen, so true does
		// not guarantee exclusive mode.
		if(screenDevice == null) return false;
		
		if(fullscreen)
		{
			screenDevice.setFullScreenWindow(window);
		}
		else
		{
			screenDevice.setFullScreenWindow(null);
		}

		return true;
	}
}
