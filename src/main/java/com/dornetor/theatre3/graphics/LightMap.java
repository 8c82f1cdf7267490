/*
 * Looks up a light color for a world position from a lower-resolution image, with one image pixel
 * per scale units.
 */
package com.dornetor.theatre3.graphics;

import com.dornetor.theatre3.math.Vector2;
import com.dornetor.theatre3.model.Rgba;

public class LightMap {
    
    private Picture source = null;
    private int[] pixels = null;
    private int scale = 1;
    
    public LightMap(Picture source, int scale) {
        this.source = source;
        if (this.source.buffer.pixels != null)
            this.pixels = this.source.buffer.pixels;
        else
            System.out.println("The lightmap image should be INT imageTYPE: FIX!!");
        this.scale = scale;
    }
    
    public void sample(Vector2 location, Rgba output) {
        // Without direct int pixel access, every sample returns opaque white.
        if (pixels == null) {
            output.set(1.0f, 1.0f, 1.0f, 1.0f);
            
            return;
        }
        
        // Divides by scale, clamps to the image edges, then truncates. With scale 4, location (10,
        // 7) reads pixel (2, 1), and negative locations read column or row 0.
        float x = location.x / scale;
        float y = location.y / scale;
        
        if (x < 0) 
            x = 0;
        if (x > source.size.x -1)
            x = source.size.x -1;
        if (y < 0)
            y = 0;
        if (y > source.size.y - 1)
            y = source.size.y - 1;
        
        output.setArgb(pixels[(int)y * source.size.getIntX() + (int)x]);
    }
    

}
