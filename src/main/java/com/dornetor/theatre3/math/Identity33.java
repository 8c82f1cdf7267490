/*
 * Identity matrix: a fresh all-zero Matrix33 with its diagonal set to 1.
 */
package com.dornetor.theatre3.math;

public class Identity33 extends Matrix33 {
	public Identity33() {
		values[0][0] = 1;
		values[1][1] = 1;
		values[2][2] = 1;
	}
}
