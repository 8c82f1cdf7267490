/*
 * Returns the angle in radians, from 0 up to 2π, that takes vec to dir; the half turn is chosen by
 * the sign of dir against a perpendicular of vec.
 */
package com.dornetor.theatre3.physics;

import com.dornetor.theatre3.math.Vector2;

public class AngleBetween {

	public static float angle(Vector2 dir, Vector2 vec) {
		
		
		
		Vector2 dirnorm, refnorm;
		
		// A zero-length input has no direction, so 0 is returned instead of normalising it.
		if (dir.length() == 0) return 0;
		if (vec.length() == 0) return 0;
		dirnorm = Vector2.normalized(dir);
		refnorm = Vector2.normalized(vec);
		
		float dot, cross;
		
		dot = Vector2.dot(dirnorm, refnorm);
		refnorm.negate();
		refnorm.rotate90();
		
		cross = Vector2.dot(dirnorm, refnorm);
		
		// Rounding can push the dot of two unit vectors slightly past ±1, where acos returns NaN.
		if (dot > 1) dot = 1;
		if (dot < -1) dot = -1;
		
		float ang = (float) Math.acos(dot);
		
		if (Float.isNaN(ang)) {
			System.out.println("directiongen: radians was NaN, dot=" + dot);
			System.out.println("directiongen: refvec " + vec + " dirvec " + dir);
			ang = 0;
		}
		
		// Folds acos's 0..π result into the other half turn; parallel vectors give 0 and opposite
		// ones give π.
		if (cross > 0) ang = (float) (Math.PI*2.0f) -ang;
		
		return ang;
	}
	
}
