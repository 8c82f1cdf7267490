/*
 * Keeps the arguments for one ImageLoader.loadImageSet call. loadResources makes that call and
 * stores the resulting ImageArray in bitmaps.
 */
package com.dornetor.theatre3.loading.holder;

import com.dornetor.theatre3.graphics.ImageArray;
import com.dornetor.theatre3.loading.ImageLoader;
import com.dornetor.theatre3.loading.ProgressTracker;

import java.awt.Component;

public class BitmapsHolder extends AbstractHolder
{
	public ImageArray bitmaps = null;

    public int 		type = 0;
    public String 	path = null;
    public String 	secondaryPath = null;
    public boolean	flag = false;

    public BitmapsHolder(int type, String path, String secondaryPath, boolean flag)
    {
        this.type = type;
        this.path = path;
        this.secondaryPath = secondaryPath;
        this.flag = flag;
    }

    /**
     * Leaves flag at false, so this behaves like the four-argument form with flag false.
     */
    public BitmapsHolder(int type, String path, String secondaryPath)
    {
        this.type = type;
        this.path = path;
        this.secondaryPath = secondaryPath;
    }

    public void loadResources(Component component, ProgressTracker progress) throws InterruptedException
    {
        // The trailing -1 is passed on every call; only type, path, secondaryPath and flag vary
        // per holder.
        bitmaps = new ImageLoader(component, progress).loadImageSet(type, path, secondaryPath, flag, -1);
    }

    public String toString()
    {
        return "BitmapsHolder  " + path;
    }
}
