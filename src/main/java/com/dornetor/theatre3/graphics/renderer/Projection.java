package com.dornetor.theatre3.graphics.renderer;

import com.dornetor.theatre3.math.Matrix4;
import com.dornetor.theatre3.math.Vector4;

/**
 * Projection and view matrix helpers
 *
 */
public class Projection 
{
    /**
     * Shared static temporaries, so concurrent setLookAt calls overwrite each other.
     */
    private static Vector4 tempA=new Vector4();
    private static Vector4 tempB=new Vector4();
    private static Vector4 tempC=new Vector4();
	private static Matrix4 tempMatrix=new Matrix4();
	
    public Projection() 
	{
    }
	
	
	/**
	 * Write frustum projection matrix to a matrix
	 * 
	 * @param m target matrix
	 * @param left
	 * @param right
	 * @param bottom
	 * @param top
	 * @param zNear
	 * @param zFar
	 */
	public static void setFrustum(Matrix4 m, double left, double right, double bottom, double top, double zNear, double zFar) {
		// make the frustum matrix

	    // x,y,z scaling
	    double x_scale = 2.0f * zNear / (right - left);
	    double y_scale = 2.0f * zNear / (top - bottom);
	    double z_scale = (zFar + zNear) / (zNear - zFar);

	    // x,y offset from optical axis
	    double x_off = (right + left) / (right - left);
	    // A symmetric frustum such as left -1 and right 1 gives zero offsets; with near 1 it also
	    // gives x_scale 1.
	    double y_off = (top + bottom) / (top - bottom);

	    double z_off = 2.0f * zFar * zNear / (zNear - zFar);
	    
	    m.setIdentity();
	    m.matrix[0][0]=(float)x_scale;
	    m.matrix[1][1]=(float)y_scale;
	    m.matrix[0][2]=(float)x_off;
	    m.matrix[1][2]=(float)y_off;
	    m.matrix[2][2]=(float)z_scale;
	    m.matrix[2][3]=(float)z_off;
	    m.matrix[3][2]=(float)-1;
	    m.matrix[3][3]=(float)0;
	}
	
	/**
	 * Gl out entry for frustum
	 * 
	 * @param matrix target matrix
	 * @param fovy
	 * @param aspect
	 * @param nearPlane
	 * @param farPlane
	 */
	public static void setPerspective(Matrix4 matrix, double fovy, double aspect, double nearPlane, double farPlane)
	{
		double f_d2 = fovy * 0.5f; // fov divided by two
		double top = nearPlane * Math.tan(f_d2); // top of the frustum
		double right = top * aspect;

		setFrustum(matrix,-right, right, -top, top, nearPlane, farPlane);
	}
	
	/**
	 * Calculate a view matrix using direction, eye and up vector
	 * 
	 * @param matrix target matrix
	 * @param eye Eye vector
	 * @param center Center vector
	 * @param up Up vector
	 * 
	 */
    public static void setLookAt(Matrix4 matrix, Vector4 eye, Vector4 center, Vector4 up)
    {
        // mat4x4 look at calc
        tempA.copyFrom(center);
        tempA.subtract(eye);
        tempA.normalize();

        // The side vector is forward × up, then the corrected up is side × forward; forward is
        // negated afterwards so the view looks down its -z axis. An up parallel to the view
        // direction gives a zero side vector.
        Vector4.crossInto(tempA,up,tempB);
        Vector4.crossInto(tempB,tempA,tempC);

        tempA.negate();
        // Normalizing side only after it fed the second cross product changes just the length of
        // that result, which is normalized next.
        tempB.normalize();
        tempC.normalize();
        tempA.w=0.0f;
        tempB.w=0.0f;
        tempC.w=0.0f;

        // set matrix rotation
        matrix.setIdentity(); // make 1

        matrix.setColumn(0,tempB);
        matrix.setColumn(1,tempC);
        matrix.setColumn(2,tempA);

        // set eye translation into matrix
        tempMatrix.setIdentity();
        tempMatrix.setTranslation(-eye.x,-eye.y,-eye.z);

        matrix.multiply(tempMatrix);
    }
}
