/*
 * Keeps RGBA colour keys sorted by time and blends linearly between the two keys around a
 * requested time. Times before the first key or at or after the last one clamp to that key's
 * colour. toBitmap draws the ramp from left to right, with one sampled colour per column.
 */
package com.dornetor.theatre3.graphics.renderer;

import com.dornetor.theatre3.math.Vector4;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Collections;
import java.util.Vector;

public class ColorRamp
{
    /**
     * Raw Vector of Key, kept sorted by time because addKey sorts after every insert.
     */
    private Vector keys = new Vector();

    public ColorRamp() {}

    /**
     * Collections.sort is stable, so keys with equal times keep their insertion order.
     */
    public void addKey( float r, float g, float b, float a, float time )
    {
        keys.add( new Key( r, g, b, a, time ) );

        Collections.sort( keys );
    }

    /**
     * With no keys the result is (0,0,0,0); otherwise a new vector is built only when blending
     * between two keys.
     */
    public Vector4 sample( float time )
    {
        Vector4 current = new Vector4( 0, 0, 0, 0 );

        if (keys.size() < 1) return current;

        Key last = null, next = null;

        // grab last key before time
        for (int i = 0; i < keys.size(); ++i)
        {
            Key key = ((Key)keys.get( i ));

            // When the loop ends, last is the final key whose time is at most time, and next is
            // the key after it. Because the keys are sorted, next.time > time >= last.time, so
            // step lies in [0,1) and the divisor is never zero.
            if (time >= key.time)
            {
                last = key; 

                if (i < keys.size()-1) 
                {
                    next = ((Key)keys.get( i + 1 ));
                }
            }
        }

        // These two clamp cases return the key's own colour vector, so changing the result changes
        // the ramp.
        if (last == null) return ((Key)keys.get( 0 )).color; 
        if (last == ((Key)keys.get( keys.size() - 1 ))) return ((Key)keys.get( keys.size() - 1 )).color; 

        // Example: keys at times 0 and 1 with time 0.25 give step 0.25 and a result of 0.75 *
        // first + 0.25 * second.
        float step = (time - last.time) / (next.time - last.time);

        // flerp
        current.assignFrom( last.color );
        current.scale( 1 - step );

        Vector4 tmp = new Vector4( next.color );
        tmp.scale( step );

        current.add( tmp );

        return current;
    }

    /**
     * Column i samples time i / width, so with width 4 the columns use 0, 0.25, 0.5 and 0.75, and
     * time 1.0 is never sampled. Components are scaled by 255, so 1.0 maps to 255, and every row
     * of a column gets the same pixel.
     */
    public BufferedImage toBitmap( int width, int height )
    {
        BufferedImage map = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );
        int[] pixels = ((DataBufferInt)map.getRaster().getDataBuffer()).getData();

        for (int i = 0; i < width; ++i)
        {
            float time = i / (float)width;
            Vector4 color = sample( time );

            int co = 
                  (((int)(color.w * 255)) << 24)    // alpha
                + (((int)(color.x * 255)) << 16)    // red
                + (((int)(color.y * 255)) << 8)     // green
                + (((int)(color.z * 255)) << 0);    // blue

            for (int j = 0; j < height; ++j) pixels[j*width+i] = co;
        }

        return map;
    }

    public String toString()
    {
        String result = "Keys: " + keys.size() + " (";

        for (int i = 0; i < keys.size(); ++i) 
        {
            Key key = ((Key)keys.get( i ));
            result += "{ " + key.time + "; " + key.color + " }, ";
        }

        return result + ")";
    }

    public class Key implements Comparable
    {
        public Vector4 color;
        public float time;

        public Key( float r, float g, float b, float a, float time )
        {
            color = new Vector4( r, g, b, a );
            this.time = time;
        }

        /**
         * Orders keys by ascending time; any object that is not a Key compares as greater.
         */
        public int compareTo( Object other )
        {
            if (other instanceof Key)
            {
                Key key = (Key)other;

                if (time > key.time) return 1;
                else if (time < key.time) return -1;
                else return 0;            
            }

            return -1;
        }
    } 
}
