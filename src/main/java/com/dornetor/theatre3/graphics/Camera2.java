/*
 * Scrolling view onto a large level image. centerOn sets offset so a point sits mid-view, clamped
 * to the level; draw copies the view-sized region at that offset to the screen's top-left; and the
 * screen helpers subtract the same offset to map level coordinates to view coordinates.
 */
package com.dornetor.theatre3.graphics;

import com.dornetor.theatre3.math.Vector2;

import java.awt.Graphics;

public class Camera2 {
        
    private Picture levelImage = null;
    public Vector2 offset = new Vector2(0, 0);
    private Vector2 viewSize = null;
    private static Vector2 zero = new Vector2(0, 0);
    
    public Camera2(Picture levelImage, Vector2 viewSize) {
        this.levelImage = levelImage;
        this.viewSize = viewSize;
    }
    
    public void draw(Graphics g) {
        levelImage.drawRegion(g, zero, offset, viewSize);
    }
    
    
    public void centerOn(Vector2 location)
    {
        // Example: with a view 320 wide and a level 1000 wide, centering on x=950 gives 790, which
        // is clamped to 680 so the view's right edge meets the level's.
        offset = Vector2.difference(location, Vector2.divided(viewSize, 2f));
        
        // Makes sure the camera don't get out of bounds:
        float rightEdge = levelImage.size.x - viewSize.x;
        
        if (offset.x < 0) 
            offset.x = 0;
        if (offset.x > rightEdge)
            offset.x = rightEdge;
        
        float bottomEdge = levelImage.size.y - viewSize.y;
        
        if (offset.y < 0) 
            offset.y = 0;
        if (offset.y > bottomEdge)
            offset.y = bottomEdge;
    }
    
    public Vector2 toScreen(Vector2 point) {
        return Vector2.difference(point, offset);
    }
    
    public float screenX(float x) {
        return x - offset.x;
    }
    
    public float screenY(float y) {
        return y - offset.y;
    }


}
