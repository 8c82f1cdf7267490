package com.dornetor.theatre3.math;

/**
 * Mutable three-component vector. All operations except dot change this instance.
 */
public class Vector3
{
    /**
     * X component of vector.
     */
    public float x;
    /**
     * Y component of vector.
     */
    public float y;
    /**
     * Z component of vector.
     */
    public float z;
    
    /**
     * Creates a new Vector3 with all components cleared to zero.
     */
    public Vector3()
    {
        this.x = this.y = this.z = 0.0f;
    }
    
    public Vector3(float x, float y, float z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }
    
    public Vector3(Vector3 b)
    {
        this.x = b.x;
        this.y = b.y;
        this.z = b.z;
    }
    
    /**
     * Sets all elements of the vector
     */
    public void set(float x, float y, float z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }
    
    /**
     * Returns the magnitude of this vector.
     * @return The vector magnitude as a float.
     */
    public final float length()
    {
        return (float) Math.sqrt(this.x * this.x + this.y * this.y + this.z * this.z);
    }
    
    /**
     * Normalizes this vector to length 1.
     */
    public void normalize()
    {
        // A zero vector stays (0,0,0) because divide replaces the zero length, and 0 / 1e-7 = 0,
        // not NaN.
        float length = this.length();
        this.divide(length);
    }
    
    /**
     * Divides this vector with value passed. A zero divisor is replaced by a tiny value.
     */
    public void divide(float divideTerm)
    {
        // Avoids a division by zero. A zero vector stays zero, but any nonzero component is
        // multiplied by 1e7.
        if (divideTerm == 0)
            divideTerm = 1e-07f;
        x /= divideTerm;
        y /= divideTerm;
        z /= divideTerm;
    }
    
    /**
     * Multiplies this vector with value passed.
     */
    public void scale(float multTerm)
    {
        this.x *= multTerm;
        this.y *= multTerm;
        this.z *= multTerm;
    }
    
    /**
     * Subtracts a second vector from this vector and sets this to be the result.
     * This = this - a.
     */
    public final void subtract(Vector3 a)
    {
        this.x -= a.x;
        this.y -= a.y;
        this.z -= a.z;
    }
    
    /**
     * Returns the dot product of two vectors.
     */
    public static final float dot(Vector3 a, Vector3 b)
    {
        return a.x * b.x + a.y * b.y + a.z * b.z;
    }
    
    /**
     * Sets this vector to the cross product of this vector and another Vector, A x B.
     */
    public void cross(Vector3 aVector3)
    {
        // The old components are saved because x is overwritten before y and z are computed from
        // it. Example: (1,0,0) x (0,1,0) = (0,0,1).
        float originalX = this.x;
        float originalY = this.y;
        float originalZ = this.z;
        this.x = (originalY * aVector3.z) - (originalZ * aVector3.y);
        // Same as originalZ * b.x - originalX * b.z.
        this.y = -((originalX * aVector3.z) - (originalZ * aVector3.x));
        this.z = (originalX * aVector3.y) - (originalY * aVector3.x);
    }
    
    /**
     * Converts this Vector3 to a human- readable string.
     */
    public String toString()
    {
        return "x: " + this.x + "  y: " + this.y + "  z: " + this.z;
    }
}
