package com.dornetor.theatre3.math;

/**
 * 4 x 4 matrix class.
 * A Matrix4 is indexed as Row, Column.
 * This means that: matrix = [
 * m00 m01 m02 m03 ]
 * m10 m11 m12 m13 ]
 * m20 m21 m22 m23 ]
 * m30 m31 m32 m33 ]
 * for the matrix to look like this:
 * 
 *  point_or_vector * matrix =
 *  [ right(x), up(y), forward(z), position(w) ]
 * [ m00 m01 m02 m03 ]
 * [ m10 m11 m12 m13 ]
 * [ m20 m21 m22 m23 ]
 * [ m30 m31 m32 m33 ]
 *
 * ... and in terms of a vector:
 * [a b c d] *
 * [
 * m[0][0] m[0][1] m[0][2] m[0][3]
 * m[1][0] m[1][1] m[1][2] m[1][3]
 * m[2][0] m[2][1] m[2][2] m[2][3]
 * m[3][0] m[3][1] m[3][2] m[3][3]
 * ]
 * 
 */
public class Matrix4
{
    /**
     * The actual linear matrix. 
     */
    public float matrix[][] =
        {
        { 0.0f, 0.0f, 0.0f, 0.0f },
        { 0.0f, 0.0f, 0.0f, 0.0f },
        { 0.0f, 0.0f, 0.0f, 0.0f },
        { 0.0f, 0.0f, 0.0f, 0.0f }
        };
    /**
     * Scratch vectors shared by every Matrix4. extractScale overwrites all four, so calls to it
     * must not overlap across threads.
     */
    private static final Vector4[] tempVectors =
        {
        new Vector4(),
        new Vector4(),
        new Vector4(),
        new Vector4()
    };
    /**
     * Public scratch vectors that setFromVectors overwrites. A caller must not keep values in them
     * across that call.
     */
    public static Vector4 tempVectorA = new Vector4();
    public static Vector4 tempVectorB = new Vector4();
    /**
     * Scratch copy that multiply uses to hold the old values of this.matrix. It is shared by all
     * instances, so multiply calls must not overlap across threads.
     */
    public static float[][] tempMatrix =
        {
        { 0.0f, 0.0f, 0.0f, 0.0f },
        { 0.0f, 0.0f, 0.0f, 0.0f },
        { 0.0f, 0.0f, 0.0f, 0.0f },
        { 0.0f, 0.0f, 0.0f, 0.0f }
        };
    
    /**
     * Creates a new Matrix4 with all the components set to zero.
     */
    public Matrix4()
    {
    }
    
    /**
     * Creates a new Matrix4 using the given 4x4 array.
     */
    public Matrix4(float[][] aMatrix)
    {
        // Only the outer length and the first row are checked. The other rows must also have 4
        // entries. The array is kept by reference, so later writes to aMatrix show up in this
        // matrix.
        if (aMatrix.length == 4 && aMatrix[0].length == 4)
            this.matrix = aMatrix;
        else
            throw new RuntimeException("Matrix44 dimensions naturally should be 4x4, thank you!");
    }
    
    /**
     * Copy constructor.
     * @param m The 4x4 matrix to copy.
     */
    public Matrix4(Matrix4 m)
    {
        // The field initializer has already given this object its own zeroed array, so the copy
        // does not share storage with m.
        this.set(m);
    }
    
    /**
     * Sets this matrix to be same as that matrix.
     * @param m the matrix to copy.
     */
    public void set(Matrix4 m)
    {
        // Copies element by element into this object's own array, so m keeps its own storage.
        // Passing m == this changes nothing.
        for (int x = 0; x < 4; x++)
        {
            for (int y = 0; y < 4; y++)
            {
                this.matrix[x][y] = m.matrix[x][y];
            }
        }
    }
    
    /**
     * Returns true if two matrices are identical.
     */
    public boolean equalTo(Matrix4 m)
    {
        // Exact float comparison with no tolerance. -0.0f equals 0.0f, but NaN never compares
        // equal, so a matrix holding NaN is not equalTo itself.
        for (int x = 0; x < 4; x++)
            for (int y = 0; y < 4; y++)
                if (this.matrix[x][y] != m.matrix[x][y])
                    return false;
        return true;
    }
    
    /**
     *  Sets a specific column (0-3) of this matrix to the values passed in as vector.
     */
    public void setColumn(int column, Vector4 v)
    {
        // column must be 0 to 3, or the array access throws.
        this.matrix[0][column] = v.x;
        this.matrix[1][column] = v.y;
        this.matrix[2][column] = v.z;
        this.matrix[3][column] = v.w;
    }
    
    /**
     *  Sets this matrix to the identity matrix.
     *
     *           1 0 0 0
     *           0 1 0 0
     *           0 0 1 0
     *           0 0 0 1
     */
    public void setIdentity()
    {
        // Zeroing first clears every off-diagonal element, including the translation row.
        this.setZero();
        this.matrix[0][0] = 1.0f;
        this.matrix[1][1] = 1.0f;
        this.matrix[2][2] = 1.0f;
        this.matrix[3][3] = 1.0f;
    }
    
    /**
     * Sets every element of the matrix to zero
     */
    public void setZero()
    {
        for (int x = 0; x < 4; x++)
            for (int y = 0; y < 4; y++)
                this.matrix[x][y] = 0.0f;
    }
    
    /**
     * Clears the translation part, leaving scale and rotation intact.
     */
    public void clearTranslation()
    {
        // Only m30, m31 and m32 are cleared. m33 keeps its value.
        this.setTranslation(0.0f, 0.0f, 0.0f);
    }
    
    /**
     * Sets the translation part of the matrix to the values specified by the vector.
     */
    public void setTranslation(Vector4 trans)
    {
        this.setTranslation(trans.x, trans.y, trans.z);
    }
    
    /**
     *  Sets the translation part of the matrix to the values specified as arguments.
     */
    public void setTranslation(float trans_x, float trans_y, float trans_z)
    {
        // Motion in direction X, Y and Z.
        this.matrix[3][0] = trans_x;
        // Translation lives in row 3 because transform multiplies a row vector by the matrix. With
        // w = 1, the result's x gains 1 * m30.
        this.matrix[3][1] = trans_y;
        this.matrix[3][2] = trans_z;
    }
    
    /**
     *  Sets the scale part of the matrix to the values specified by the vector.
     *  @param scale The scale to set to.
     */
    public void setScale(Vector4 scale)
    {
        this.setScale(scale.x, scale.y, scale.z);
    }
    
    /**
     *  Sets the scale part of the matrix to the values specified as arguments.
     */
    public void setScale(float scale_x, float scale_y, float scale_z)
    {
        // Only the diagonal is written. On a rotated matrix the off-diagonal terms remain, so the
        // result is not a pure scale.
        this.matrix[0][0] = scale_x;
        this.matrix[1][1] = scale_y;
        this.matrix[2][2] = scale_z;
    }
    
    /**
     * Extracts the current scale of the matrix, replacing its rotation part with the scale only.
     */
    public void extractScale()
    {
        //Find scale be transforming 4 points.
        tempVectors[0].set(1.0f, 0.0f, 0.0f);
        tempVectors[1].set(0.0f, 1.0f, 0.0f);
        tempVectors[2].set(0.0f, 0.0f, 1.0f);
        // The fourth point is the origin. Its image is the part that every point shares, which is
        // the translation when w is 1.
        tempVectors[3].set(0.0f, 0.0f, 0.0f);
        // Transform.
        this.transform(tempVectors[0], tempVectors[0]);
        this.transform(tempVectors[1], tempVectors[1]);
        this.transform(tempVectors[2], tempVectors[2]);
        // The source and destination are the same vector. transform reads all inputs before
        // writing, so this works.
        this.transform(tempVectors[3], tempVectors[3]);
        /// subtract translations.
        tempVectors[0].subtract(tempVectors[3]);
        tempVectors[1].subtract(tempVectors[3]);
        tempVectors[2].subtract(tempVectors[3]);
        // Replace the rotation part with the scale.
        this.matrix[0][0] = tempVectors[0].length();
        this.matrix[0][1] = 0.0f;
        this.matrix[0][2] = 0.0f;
        this.matrix[1][0] = 0.0f;
        this.matrix[1][1] = tempVectors[1].length();
        this.matrix[1][2] = 0.0f;
        this.matrix[2][0] = 0.0f;
        this.matrix[2][1] = 0.0f;
        this.matrix[2][2] = tempVectors[2].length();
    }
    
    /**
     *  Sets this matrix to be a rotation matrix rotating around the X axis angle rad.
     * @param angle The angle in radians.
     */
    public void setRotationX(float angle)
    {
        // Only the upper-left 3x3 is written. Translation and column 3 stay unchanged. On a zeroed
        // matrix m33 stays 0. With angle = pi/2, row 1 becomes (0, 0, 1), so y maps to z.
        float c = (float) Math.cos(angle);
        float s = (float) Math.sin(angle);
        this.matrix[0][0] = 1.0f;
        this.matrix[0][1] = 0.0f;
        this.matrix[0][2] = 0.0f;
        this.matrix[1][0] = 0.0f;
        this.matrix[1][1] = c;
        this.matrix[1][2] = s;
        this.matrix[2][0] = 0.0f;
        this.matrix[2][1] = -s;
        this.matrix[2][2] = c;
    }
    
    /**
     *  Sets this matrix to be a rotation matrix rotating around the Y axis angle rad.
     */
    public void setRotationY(float angle)
    {
        // With angle = pi/2, row 0 becomes (0, 0, 1), so x maps to +z. Only the upper-left 3x3 is
        // written.
        float c = (float) Math.cos(angle);
        float s = (float) Math.sin(angle);
        this.matrix[0][0] = c;
        this.matrix[0][1] = 0.0f;
        this.matrix[0][2] = s;
        this.matrix[1][0] = 0.0f;
        this.matrix[1][1] = 1.0f;
        this.matrix[1][2] = 0.0f;
        this.matrix[2][0] = -s;
        this.matrix[2][1] = 0.0f;
        this.matrix[2][2] = c;
    }
    
    /**
     *  Sets this matrix to be a rotation matrix rotating around the Z axis angle rad.
     */
    public void setRotationZ(float angle)
    {
        // With angle = pi/2, row 0 becomes (0, 1, 0), so x maps to y. Only the upper-left 3x3 is
        // written.
        float c = (float) Math.cos(angle);
        float s = (float) Math.sin(angle);
        this.matrix[0][0] = c;
        this.matrix[0][1] = s;
        this.matrix[0][2] = 0.0f;
        this.matrix[1][0] = -s;
        this.matrix[1][1] = c;
        this.matrix[1][2] = 0.0f;
        this.matrix[2][0] = 0.0f;
        this.matrix[2][1] = 0.0f;
        this.matrix[2][2] = 1.0f;
    }
    
    /**
     * Sets the rotation part of this matrix from two vectors, using their cross products
     * as the remaining basis vectors.
     */
    public void setFromVectors( Vector4 yUp, Vector4 zForward)
    {
        // zForward is only read here. Later steps use the copy, so zForward itself is never
        // written.
        Matrix4.tempVectorB.copyFrom(zForward);
        Vector4.crossInto(yUp,Matrix4.tempVectorB,Matrix4.tempVectorA);
        // The second cross product is taken against the first result, so the three vectors are
        // mutually perpendicular, provided yUp and zForward are not parallel.
        Vector4.crossInto(Matrix4.tempVectorA,yUp,Matrix4.tempVectorB);
        // yUp is passed straight to setFromBasis, which calls negate() and normalize() on it.
        this.setFromBasis(yUp, Matrix4.tempVectorB, Matrix4.tempVectorA);
    }
    
    /**
     * Sets this matrix from three basis vectors
     */
    public void setFromBasis(Vector4 zAxis, Vector4 yAxis, Vector4 xAxis)
    {
        // All three arguments are modified in place: the first is negated, and all are normalized.
        // Row 2 receives the negated first argument. Row 3 and column 3 are left unchanged.
        zAxis.negate();
        zAxis.normalize();
        xAxis.normalize();
        yAxis.normalize();
        
        this.matrix[0][0] = xAxis.x;
        this.matrix[0][1] = xAxis.y;
        this.matrix[0][2] = xAxis.z;
        
        this.matrix[1][0] = yAxis.x;
        this.matrix[1][1] = yAxis.y;
        this.matrix[1][2] = yAxis.z;
        
        this.matrix[2][0] = zAxis.x;
        this.matrix[2][1] = zAxis.y;
        this.matrix[2][2] = zAxis.z;
        
    }
    
    /**
     *  Transforms a vector with the matrix, @return the result.
     *  
     *           Result = (x*m00+y*m10+z*m20+w*m30,
     *                                         x*m01+y*m11+z*m21+w*m31,
     *                                         x*m02+y*m12+z*m22+w*m32,
     *                                         x*m03+y*m13+z*m23+w*m33)
     */
    public final Vector4 transform(Vector4 v, Vector4 result)
    {
        // Components are read into locals before any write, so result may be the same object as v.
        float x = v.x;
        float y = v.y;
        float z = v.z;
        float w = v.w;
        
        result.x = x * this.matrix[0][0] + y * this.matrix[1][0] + z * this.matrix[2][0] + w * this.matrix[3][0];
        result.y = x * this.matrix[0][1] + y * this.matrix[1][1] + z * this.matrix[2][1] + w * this.matrix[3][1];
        result.z = x * this.matrix[0][2] + y * this.matrix[1][2] + z * this.matrix[2][2] + w * this.matrix[3][2];
        result.w = x * this.matrix[0][3] + y * this.matrix[1][3] + z * this.matrix[2][3] + w * this.matrix[3][3];
        return result;
    }
    
    /**
     *  Multiplies rhs with this matrix, this=rhs*this
     */
    public void multiply(Matrix4 rhs)
    {
        // this.matrix is copied first because the loop below overwrites it while the old values
        // are still needed. rhs must be a different object from this, since row x of rhs is read
        // while row x of this is written.
        for (short x = 0; x < 4; x++)
        {
            for (short y = 0; y < 4; y++)
            {
                Matrix4.tempMatrix[y][x] = this.matrix[y][x];
            }
        }
        
        // Result is rhs * this, so transforming by it applies rhs first and then the old this.
        // Example: this = translation (5,0,0), rhs = scale 2. Row 0 becomes (2,0,0,0) and row 3
        // stays (5,0,0,1), so points are scaled, then moved.
        for (short x = 0; x < 4; x++)
        {
            for (short y = 0; y < 4; y++)
            {
                this.matrix[x][y] = rhs.matrix[x][0] * Matrix4.tempMatrix[0][y] + rhs.matrix[x][1] * Matrix4.tempMatrix[1][y] + rhs.matrix[x][2] * Matrix4.tempMatrix[2][y] + rhs.matrix[x][3] * Matrix4.tempMatrix[3][y];
            }
        }
    }
    
    /**
     * Converts this Matrix4 to a human- readable string.
     */
    public String toString()
    {
        // Lists elements row by row, each row in braces, with values separated by commas.
        String returnVales = "m{";
        for (int x = 0; x < 4; x++)
        {
            returnVales = returnVales + "{";
            for (int y = 0; y < 4; y++)
            {
                returnVales = returnVales + this.matrix[x][y];
                
                if (y < 3)
                    returnVales = returnVales + ",";
            }
            returnVales = returnVales + "}";
            if (x < 3)
                returnVales = returnVales + ",";
        }
        returnVales = returnVales + "}";
        return returnVales;
    }
    
    /**
     * Computes the determinant of this Matrix4
     * @return The determinant of the matrix
     */
    public float determinant()
    {
        float m00 = this.matrix[0][0];
        float m01 = this.matrix[0][1];
        float m02 = this.matrix[0][2];
        float m03 = this.matrix[0][3];
        
        float m10 = this.matrix[1][0];
        float m11 = this.matrix[1][1];
        float m12 = this.matrix[1][2];
        float m13 = this.matrix[1][3];
        
        float m20 = this.matrix[2][0];
        float m21 = this.matrix[2][1];
        float m22 = this.matrix[2][2];
        float m23 = this.matrix[2][3];
        
        float m30 = this.matrix[3][0];
        float m31 = this.matrix[3][1];
        float m32 = this.matrix[3][2];
        float m33 = this.matrix[3][3];
        
        // Cofactor expansion along row 0. Example: the identity gives 1, and the identity after
        // setScale(2, 2, 2) gives 8.
        return m00 * (m11 * m22 * m33 + m12 * m23 * m31 + m13 * m21 * m32 - m13 * m22 * m31 - m11 * m23 * m32 - m12 * m21 * m33) -
               m01 * (m10 * m22 * m33 + m12 * m23 * m30 + m13 * m20 * m32 - m13 * m22 * m30 - m10 * m23 * m32 - m12 * m20 * m33) +
               m02 * (m10 * m21 * m33 + m11 * m23 * m30 + m13 * m20 * m31 - m13 * m21 * m30 - m10 * m23 * m31 - m11 * m20 * m33) -
               m03 * (m10 * m21 * m32 + m11 * m22 * m30 + m12 * m20 * m31 - m12 * m21 * m30 - m10 * m22 * m31 - m11 * m20 * m32);
    }
    
    /**
     * 3x3 determinant with rows (a1,a2,a3), (b1,b2,b3), (c1,c2,c3).
     */
    private float determinant3(float a1, float a2, float a3,
                               float b1, float b2, float b3,
                               float c1, float c2, float c3)
    {
        return a1 * (b2 * c3 - b3 * c2) + a2 * (b3 * c1 - b1 * c3) + a3 * (b1 * c2 - b2 * c1);
    }
    
    /**
     *  Inverts this matrix.
     */
    public void invert()
    {
        float a1 = this.matrix[0][0];
        float b1 = this.matrix[0][1];
        float c1 = this.matrix[0][2];
        float d1 = this.matrix[0][3];
        
        float a2 = this.matrix[1][0];
        float b2 = this.matrix[1][1];
        float c2 = this.matrix[1][2];
        float d2 = this.matrix[1][3];
        
        float a3 = this.matrix[2][0];
        float b3 = this.matrix[2][1];
        float c3 = this.matrix[2][2];
        float d3 = this.matrix[2][3];
        
        float a4 = this.matrix[3][0];
        float b4 = this.matrix[3][1];
        float c4 = this.matrix[3][2];
        float d4 = this.matrix[3][3];
        float det = this.determinant();
        // Only an exactly zero determinant is rejected. A nearly singular matrix is still divided
        // through, which can give very large entries.
        if (det != 0.0f)
        {
            det = 1.0f / det;
            
            // Each rNM is the signed minor of element (M, N), so it already equals the adjugate
            // entry [N][M]. The result is then [N][M] = rNM / det.
            float r00 = determinant3(b2, c2, d2, b3, c3, d3, b4, c4, d4);
            float r01 = -determinant3(b1, c1, d1, b3, c3, d3, b4, c4, d4);
            float r02 = determinant3(b1, c1, d1, b2, c2, d2, b4, c4, d4);
            float r03 = -determinant3(b1, c1, d1, b2, c2, d2, b3, c3, d3);
            
            float r10 = -determinant3(a2, c2, d2, a3, c3, d3, a4, c4, d4);
            float r11 = determinant3(a1, c1, d1, a3, c3, d3, a4, c4, d4);
            float r12 = -determinant3(a1, c1, d1, a2, c2, d2, a4, c4, d4);
            float r13 = determinant3(a1, c1, d1, a2, c2, d2, a3, c3, d3);
            
            float r20 = determinant3(a2, b2, d2, a3, b3, d3, a4, b4, d4);
            float r21 = -determinant3(a1, b1, d1, a3, b3, d3, a4, b4, d4);
            float r22 = determinant3(a1, b1, d1, a2, b2, d2, a4, b4, d4);
            float r23 = -determinant3(a1, b1, d1, a2, b2, d2, a3, b3, d3);
            
            float r30 = -determinant3(a2, b2, c2, a3, b3, c3, a4, b4, c4);
            float r31 = determinant3(a1, b1, c1, a3, b3, c3, a4, b4, c4);
            float r32 = -determinant3(a1, b1, c1, a2, b2, c2, a4, b4, c4);
            float r33 = determinant3(a1, b1, c1, a2, b2, c2, a3, b3, c3);
            // Every cofactor is computed from the saved locals before the first write, so the
            // in-place writes cannot feed back into later terms.
            this.matrix[0][0] = r00 * det;
            this.matrix[1][1] = r11 * det;
            this.matrix[2][2] = r22 * det;
            this.matrix[3][3] = r33 * det;
            
            this.matrix[0][1] = r01 * det;
            this.matrix[1][0] = r10 * det;
            this.matrix[2][0] = r20 * det;
            
            this.matrix[0][2] = r02 * det;
            this.matrix[1][2] = r12 * det;
            this.matrix[2][1] = r21 * det;
            
            this.matrix[0][3] = r03 * det;
            this.matrix[3][0] = r30 * det;
            
            this.matrix[1][3] = r13 * det;
            this.matrix[3][1] = r31 * det;
            
            this.matrix[3][2] = r32 * det;
            this.matrix[2][3] = r23 * det;
        }
        else
        {
            // A singular matrix is not reported to the caller. It prints this message and a stack
            // trace, then becomes the identity.
            System.err.println("Matrix is not invertible, " + this + " passing normal matrix...");
            /* Display stack trace.*/
            try
            {
                // Thrown and caught locally only to print the current call stack. setIdentity runs
                // in the catch.
                throw new Exception("Foo");
            }
            catch (Exception exception)
            {
                exception.printStackTrace();
                this.setIdentity();
            }
        }
    }
}
