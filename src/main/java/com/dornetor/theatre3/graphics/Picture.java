/*
 * Wraps an AWT image. load records its size and, unless the size is still unknown, copies the
 * image into a PixelBuffer that every draw and pixel-grab method then reads. Drawing comes in four
 * forms: the whole image at the origin, at a location offset by origin, scaled, and a
 * sub-rectangle copy used by glyphs and camera views. Pixel grabs return row-major packed ints.
 * Every draw call passes the shared static observer.
 */
package com.dornetor.theatre3.graphics;

import com.dornetor.theatre3.log.Log;
import com.dornetor.theatre3.math.Vector2;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;

public class Picture {
    
    // Default image observer ignores all updates
    public static ImageObserver observer = new NullImageObserver();

    public PixelBuffer buffer = null;
    public Vector2 origin = null;
    public Vector2 size = null;
    
    private void load(Image image, int imageType) {
        
        // AWT reports -1 for a dimension not yet known; when both are -1, the buffer stays null
        // and isUnloaded returns true.
        size = new Vector2(image.getWidth(observer), image.getHeight(observer));
        origin = new Vector2(0, 0);
        
        if (isUnloaded())
            return;
            
        buffer = PixelBuffer.fromImage(image, imageType);
    }
    
    public Picture(Image image) {
        // Defaults to keeping alpha.
        load(image, BufferedImage.TYPE_INT_ARGB);
    }

    public Picture(Image image, boolean hasAlpha) {
        load(image, hasAlpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
    }


    public Picture(Image image, int imageType) {
        load(image, imageType);
    }
    
    public boolean isUnloaded() {
        if (size.x == -1 && size.y == -1) {
            return true;
        }
        
        return false;
    }

    public void draw(Graphics g) {
        g.drawImage(buffer, 0, 0, observer);
    }

    public void drawAt(Graphics g, Vector2 location) {
        // load sets origin to (0, 0), so the location is the top-left unless a caller changes
        // origin.
        g.drawImage(buffer, location.getIntX() - origin.getIntX(), 
                location.getIntY() - origin.getIntY(), observer);
    }

    public void drawScaled(Graphics g, Vector2 location, Vector2 targetSize) {
        g.drawImage(buffer, location.getIntX() - origin.getIntX(),
                location.getIntY() - origin.getIntY(), targetSize.getIntX(),
                targetSize.getIntY(), observer);
    }

    public void drawRegion(Graphics g, Vector2 location, Vector2 offset, Vector2 regionSize)
    {
        // Copies a regionSize rectangle starting at offset in the buffer to location at the same
        // size, so there is no scaling; origin is ignored here.
        g.drawImage(buffer, location.getIntX(), location.getIntY(),
                location.getIntX() + regionSize.getIntX(),
                location.getIntY() + regionSize.getIntY(),
                offset.getIntX(), offset.getIntY(),
                offset.getIntX() + regionSize.getIntX(),
                offset.getIntY() + regionSize.getIntY(),
                observer);
    }

    public Graphics getGraphics() {
        return buffer.getGraphics();
    }
    
    public Graphics2D createGraphics() {
        return buffer.createGraphics();
    }
    
    public int[] grabAllPixels() {
        return grabPixels(new Vector2(0, 0), size);
    }
    
    public int[] grabPixels(Vector2 offset, Vector2 size) {
        // PixelGrabber fills the array row-major with scan width size.x, so pixel (x, y) of the
        // region is at x + y * width.
        int[] pixels = new int[size.getIntX() * size.getIntY()];

        PixelGrabber grabber = new PixelGrabber(
            buffer, 
            offset.getIntX(), 
            offset.getIntY(),
            size.getIntX(),
            size.getIntY(),
            pixels, 0,
            size.getIntX()
        );

        try {
            grabber.grabPixels();
        }
        catch (InterruptedException e) {
            // On interrupt the array is still returned, possibly only partly filled.
            Log.info("Pixelgrab interrupted, might be a bad thing");
        }

        return pixels;
    }
    
    public int[] grabRegion(int x, int y, int width, int height) {
        return grabPixels(new Vector2(x, y), new Vector2(width, height));
    }
    
    public BufferedImage toBufferedImage() {
        return createBufferedImage(buffer, size, true);
    }
    
    public static BufferedImage createBufferedImage(Image image, Vector2 size, boolean hasAlpha) {
        BufferedImage newImage = null;
        int imageType = BufferedImage.TYPE_INT_ARGB;
        
        if (!hasAlpha) {
            imageType = BufferedImage.TYPE_INT_RGB;
        }

        // A size of -1 means the source never reported its dimensions; a blank 16x16 image is
        // returned instead of drawing the source.
        if (size.getIntX() == -1 || size.getIntY() == -1) {
            Log.info("Image is not loaded, creating dummy buffered image 16x16");
            newImage = new BufferedImage(16, 16, imageType);
        }
        else {
            newImage = new BufferedImage(size.getIntX(), size.getIntY(), imageType);
            Graphics2D g2d = newImage.createGraphics();
            g2d.drawImage(image, 0, 0, observer);        
            g2d.dispose();
        }
        
        return newImage;
    }


}
