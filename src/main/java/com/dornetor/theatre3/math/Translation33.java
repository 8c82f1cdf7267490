/*
 * Identity with the offset in row 2, so transform adds (xt, yt) to every point.
 */
package com.dornetor.theatre3.math;

public class Translation33 extends Identity33 {
	public Translation33(float xt, float yt) {
		values[2][0] = xt;
		values[2][1] = yt;
	}
	public Translation33(Vector2 delta) {
		values[2][0] = delta.x;
		values[2][1] = delta.y;		
	}
}
