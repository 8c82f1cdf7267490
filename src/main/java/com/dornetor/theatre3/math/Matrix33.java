/*
 * Points are row vectors [x y 1] times the matrix; columns 0 and 1 give x and y.
 */
package com.dornetor.theatre3.math;

/**
 * 3x3 affine transform matrix for 2D points.
 * Row 2 holds the translation.
 */
public class Matrix33 {
	public float[][] values = new float[][]{{0.0f, 0.0f, 0.0f}, {0.0f, 0.0f, 0.0f}, {0.0f, 0.0f, 0.0f}};
	private Vector2 scratch = new Vector2();
	
	public Matrix33() {
	}
	
	public Matrix33(float[][] values) {
		if(values.length != 3 || values[0].length != 3)
			throw new RuntimeException("Matrix33 dimensions naturally should be 3x3, thank you!");
		this.values = values;
	}
	
	public Vector2 transform(Vector2 v) {
		Vector2 vo = new Vector2(0, 0);
		vo.x = values[0][0]*v.x + values[1][0]*v.y + values[2][0];
		vo.y = values[0][1]*v.x + values[1][1]*v.y + values[2][1];
		return vo;
	}
	
	public void transformInto(Vector2 v, Vector2 vo) {
		// Going through scratch lets vo be v itself without overwriting x before y is computed.
		scratch.x = values[0][0]*v.x + values[1][0]*v.y + values[2][0];
		scratch.y = values[0][1]*v.x + values[1][1]*v.y + values[2][1];
		vo.set(scratch);
	}
	
	/**
	 * Returns m2 times m1, which under transform applies m2 first and then m1: with m1 =
	 * Translation33(5, 0) and m2 = Scale33(2, 2), point (1, 0) scales to (2, 0) then moves to (7,
	 * 0).
	 */
	public static Matrix33 multiply(Matrix33 m1, Matrix33 m2) {
		Matrix33 out = new Matrix33();
		for(short ro = 0; ro < 3; ++ro) {
			for(short co = 0; co < 3; ++co) {
				out.values[ro][co] = m2.values[ro][0] * m1.values[0][co] + 
									 m2.values[ro][1] * m1.values[1][co] + 
									 m2.values[ro][2] * m1.values[2][co];
			}
		}
		return out;
	}
}
