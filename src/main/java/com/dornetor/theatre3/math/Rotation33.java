/*
 * Rotation by angleRad under Matrix33.transform: at pi / 2, point (1, 0) goes to (0, 1).
 */
package com.dornetor.theatre3.math;

public class Rotation33 extends Identity33 {
	public Rotation33(float angleRad) {
		float c = (float)Math.cos(angleRad);
		float s = (float)Math.sin(angleRad);
		values[0][0] = c;
		values[0][1] = s;
		values[1][0] = -s;
		values[1][1] = c;
	}
}
