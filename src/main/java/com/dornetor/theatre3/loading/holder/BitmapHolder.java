/*
 * Loads one Picture. By default it reads the image file named by name; when built from a Vector2,
 * it wraps an image that ImageLoader creates from that source. fromSource picks which path runs.
 */
package com.dornetor.theatre3.loading.holder;

import com.dornetor.theatre3.graphics.Picture;
import com.dornetor.theatre3.loading.ImageLoader;
import com.dornetor.theatre3.loading.ProgressTracker;
import com.dornetor.theatre3.math.Vector2;

import java.awt.Component;

public class BitmapHolder extends AbstractHolder
{
	public Picture 		bitmap 		= null;
	public String 		name 		= null;
	public boolean 		fromSource 	= false;
	public Vector2		source 		= null;

    public BitmapHolder(String str)
    {
        this.name = str;
    }

    public BitmapHolder(Vector2 imageSource)
    {
        fromSource = true;
        source = imageSource;
    }

    public void loadResources(Component component, ProgressTracker progress) throws InterruptedException
    {
        if(!fromSource)
            this.bitmap = new ImageLoader(component, progress).loadImageFile(name);
        else
        	this.bitmap = new Picture(new ImageLoader(component, progress).createImage(source));
    }

    /**
     * In source mode name stays null, so this prints "BitmapHolder  null".
     */
    public String toString()
    {
        return "BitmapHolder  " + name;
    }
}
