/*
 * Returning false from imageUpdate tells AWT no further image updates are needed.
 */
package com.dornetor.theatre3.graphics;

import java.awt.Image;
import java.awt.image.ImageObserver;

public class NullImageObserver implements ImageObserver {
    
    public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
        return false;
    }

}
