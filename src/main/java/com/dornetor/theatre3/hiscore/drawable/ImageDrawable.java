/*
 * Loads one picture through the given loader and draws it at the graphics origin, so callers
 * translate the Graphics2D to place it; getImage returns that picture.
 */
package com.dornetor.theatre3.hiscore.drawable;

import com.dornetor.theatre3.graphics.Picture;
import com.dornetor.theatre3.loading.HolderLoader;

import java.awt.Graphics2D;
import java.io.IOException;

public class ImageDrawable implements Drawable
{
    Picture image = null;

    public ImageDrawable(String path, HolderLoader loader) throws IOException
    {
        this.image = loader.loadImageSized(path, 1);
    }

	public void draw(Graphics2D graphics)
	{
        graphics.drawImage(this.image.buffer, 0, 0, null);
	}

    public Picture getImage()
    {
        return this.image;
    }
}
