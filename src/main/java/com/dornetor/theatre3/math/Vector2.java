package com.dornetor.theatre3.math;

import com.dornetor.theatre3.log.Log;
import java.awt.Dimension;
import java.io.Serializable;
import java.util.StringTokenizer;

/**
 * Vector class intended for 2D use only.
 */
public class Vector2 implements Serializable
{
    /**
     * Public fields are read and written directly, with no checks.
     */
    public float x=0;
    public float y=0;
    
    /**
     * Creates a new Vector2 with components 0. 
     */
    public Vector2()
    {
    }
    
    /**
     * Creates a new Vector2 with components x and y.
     */
    public Vector2(float x, float y)
    {
        this.x=x;
        this.y=y;
    }
    
    /**
     * Dimension's int width and height become float components.
     */
    public Vector2(Dimension d)
    {
        this.x=d.width;
        this.y=d.height;
    }
    
    /**
     * Copy constructor.
     */
    public Vector2(Vector2 vector)
    {
        this.x=vector.x;
        this.y=vector.y;
    }
    
    /**
     * Sets the vector to the values specified in vector.
     */
    public void set(Vector2 vector)
    {
        this.x=vector.x;
        this.y=vector.y;
    }
    
    /**
     * Sets the vector to the values specified.
     */
    public void set(float x, float y)
    {
        this.x=x;
        this.y=y;
    }
    
    /**
     * Sets this vector to contain the same values as the vector passed in.
     */
    public void copyFrom(Vector2 vector)
    {
        this.x=vector.x;
        this.y=vector.y;
    }
    
    /**
     * Removes the contents of the vector making it a null vector, length 0.
     */
    public void zero()
    {
        this.set(0,0);
    }
    
    /**
     * This makes sure that the vector components do not go under the values passed.
     */
    public void max(float x, float y)
    {
        // Each component is raised independently. Example: (-3, 5).max(0, 0) gives (0, 5).
        if ( this.x < x ) this.x = x;
        if ( this.y < y ) this.y = y;
    }
    
    /**
     * Caps each component independently. Example: (-3, 5).min(0, 0) gives (-3, 0).
     */
    public void min(float x, float y)
    {
        if ( this.x > x ) this.x = x;
        if ( this.y > y ) this.y = y;
    }
    
    /**
     * The int cast truncates toward zero: 2.9 gives 2 and -1.7 gives -1.
     */
    public int getIntX()
    {
        return (int)this.x;
    }
    
    public int getIntY()
    {
        return (int)this.y;
    }
    
    /**
     * Returns the length/magnitude of this vector, not squared.
     * @return Length as a float.
     */
    public float length()
    {
        return (float)Math.sqrt((this.x*this.x)+(this.y*this.y));
    }
    
    /**
     * Normalizes this vector saving the result inside the original vector.
     */
    public void normalize()
    {
        // A zero vector stays (0,0) through divide's zero-divisor substitution.
        divide(length());
    }
    
    /**
     * Normalizes the vector without actually altering the vector but returns a new vector with the result instead.
     */
    public static Vector2 normalized(Vector2 v)
    {
        // v is left unchanged. A zero vector gives a new (0,0).
        return divided(v,v.length());
    }
    
    /**
     * Inverses this vector.
     */
    public void negate()
    {
        this.x=-x;
        this.y=-y;
    }
    
    /**
     * Inverses the vector without actually altering the vector but returns a new vector with the result instead.
     */
    public static Vector2 negated(Vector2 v)
    {
        return new Vector2(-v.x,-v.y);
    }
    
    /**
     * Divide this vector with a set value. A zero divisor is replaced by a tiny value.
     */
    public void divide(float d)
    {
        // Avoids a division by zero. Nonzero components are multiplied by 1e7.
        if (d==0)
            d=1e-07f;
        x=x/d;
        y=y/d;
    }
    
    /**
     * Divide a vector without actually altering the vector but returns a new vector with the result instead.
     */
    public static Vector2 divided(Vector2 v, float d)
    {
        if (d==0)
            d=1e-07f;
        return new Vector2(v.x/d,v.y/d);
    }
    
    /**
     * Scales this vector with a set value.
     */
    public void scale(float d)
    {
        x=x*d;
        y=y*d;
    }
    
    /**
     * Scales a vector without actually altering the vector but returns a new vector with the result instead.
     */
    public static Vector2 scaled(Vector2 v, float d)
    {
        return new Vector2(v.x*d,v.y*d);
    }
    
    /**
     * Adds another vector to this vector.
     */
    public void add(Vector2 v)
    {
        this.x=x+v.x;
        this.y=y+v.y;
    }
    
    /**
     * Adds two vectors without altering them but creating a new vector instead representing their sum.
     */
    public static Vector2 sum(Vector2 v0,Vector2 v1)
    {
        return new Vector2(v0.x+v1.x,v0.y+v1.y);
    }
    
    /**
     * Subtracts another vector from this vector.
     */
    public void subtract(Vector2 v)
    {
        this.x=x-v.x;
        this.y=y-v.y;
    }
    
    /**
     * Subtracts two vectors without altering them but creating a new vector instead representing their differance.
     */
    public static Vector2 difference(Vector2 v0, Vector2 v1)
    {
        return new Vector2(v0.x-v1.x,v0.y-v1.y);
    }
    
    /**
     * Returns the dot product between two vectors.
     */
    public static float dot(Vector2 v0, Vector2 v1)
    {
        return v0.x * v1.x + v0.y * v1.y;
    }
    
    /**
     * Rotates a quarter turn: (1,0) becomes (0,1), and (0,1) becomes (-1,0). x is saved because it
     * is overwritten before y is set.
     */
    public void rotate90()
    {
        float tempX=x;
        x=-y;
        y=tempX;
    }
    
    public static Vector2 rotated90(Vector2 v)
    {
        return new Vector2(-v.y, v.x);
    }    
    
    /**
     * Linearly interpolates two <code>Vector2</code>'s together. The formula is:
     * Result = ((1.0f - x) * a) + (x * b).
     */
    public static Vector2 lerp(Vector2 a, Vector2 b, float x)
    {
        // x is not clamped. Values of x outside 0 to 1 extrapolate. Example: a = (0,0), b = (1,1),
        // x = 2 gives (2,2).
        return new Vector2((1.0f - x) * a.x + x * b.x, (1.0f - x) * a.y + x * b.y);
    }
    
    /**
     * Returns a human readable string representation of this vector.
     */
    public String toString()
    {
        return "X: "+this.x+"  Y: "+this.y;
    }
    
    /**
     * Reads "x,y", for example "3.5,-2" gives (3.5, -2). Missing tokens leave 0, and tokens after
     * the second are ignored. StringTokenizer skips empty tokens, so ",5" sets x, not y, to 5. A
     * number that fails to parse is logged, and the components read before it are kept.
     */
    public static Vector2 parse(String vector2String)
    {
        Vector2 v = new Vector2();
        try
        {
            StringTokenizer tokens=new StringTokenizer(vector2String, ",");
            if(tokens.hasMoreElements())
                v.x=Float.parseFloat(tokens.nextToken());
            if(tokens.hasMoreElements())
                v.y=Float.parseFloat(tokens.nextToken());
        } catch (Exception ex)
        {
            Log.info("Unable to parse Vector2 from string "+vector2String);
        }        
        return v;
    }
    
    
}
