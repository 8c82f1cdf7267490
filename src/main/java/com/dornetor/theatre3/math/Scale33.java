/*
 * Identity with xs and ys on the diagonal, scaling x and y.
 */
package com.dornetor.theatre3.math;

public class Scale33 extends Identity33 {
	public Scale33(float xs, float ys) {
		values[0][0] = xs;
		values[1][1] = ys;
	}
}
