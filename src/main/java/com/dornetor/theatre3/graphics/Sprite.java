/*
 * Picture always loaded without alpha, drawn with its top-left at (0, 0).
 */
package com.dornetor.theatre3.graphics;

import java.awt.Graphics;
import java.awt.Image;

public class Sprite extends Picture {
    
    public Sprite(Image image) {
        super(image, false);
    }
    
    public void drawSprite(Graphics g) {
        draw(g);
    }

}
