package com.dornetor.theatre3.o3.renderer.jogl;

import com.dornetor.theatre3.math.Matrix4;

/**
 * Copies between Matrix4 and the 16-float arrays GL loads. Matrix4 uses row vectors with the
 * translation in row 3, so its rows in order are already GL's column-major layout.
 */
public class MatrixConverter {

	public static float[] toFloats(Matrix4 m, float[] out) {

		for (int r = 0; r < 4; r++)
			for (int c = 0; c < 4; c++)
				out[r * 4 + c] = m.matrix[r][c];

		return out;
	}

	public static Matrix4 toMatrix(float[] in, Matrix4 out) {

		for (int r = 0; r < 4; r++)
			for (int c = 0; c < 4; c++)
				out.matrix[r][c] = in[r * 4 + c];

		return out;
	}
}
