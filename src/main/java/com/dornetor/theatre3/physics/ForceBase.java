/*
 * Helpers for subclasses that build 2D transforms and angles. Each add method combines one
 * translation or rotation with the given Matrix33 through Matrix33.multiply and returns the
 * product.
 */
package com.dornetor.theatre3.physics;

import com.dornetor.theatre3.graphics.Camera2;
import com.dornetor.theatre3.math.Matrix33;
import com.dornetor.theatre3.math.Rotation33;
import com.dornetor.theatre3.math.Translation33;
import com.dornetor.theatre3.math.Vector2;

public abstract class ForceBase {
	protected Matrix33 addMapped(Matrix33 transform, Vector2 pos, Camera2 cam) {
		return Matrix33.multiply(new Translation33(cam.toScreen(pos)),
				transform);
	}

	/**
	 * The rotation is the angle that AngleBetween measures from the up vector (0,-1) to the
	 * difference of center_pos and mouse.
	 */
	protected Matrix33 addDirection(Matrix33 transform, Vector2 center_pos,
			Vector2 mouse) {
		return Matrix33.multiply(new Rotation33(AngleBetween.angle(
				Vector2.difference(center_pos, mouse), new Vector2(0, -1))),
				transform);
	}

	/**
	 * Maps x linearly onto 0..1 across l0..l1 and clamps outside that range, so x = 5 over 0..20
	 * gives 0.25.
	 */
	protected float clampRatio(float x, float l0, float l1) {
		if (x < l0)
			return 0;
		if (x > l1)
			return 1;
		if (l1 == l0)
			return l0;
		return (x - l0) / (l1 - l0);
	}

	protected Matrix33 addAngle(Matrix33 transform, AngularParticle p) {
		return Matrix33.multiply(new Rotation33(p.angle), transform);
	}

	/**
	 * Measures from the up vector (0,-1): (1,0) gives π/2, while (-1,0) has a positive dot with
	 * (-1,0) and so gives 2π - π/2 = 3π/2.
	 */
	protected float angleOf(Vector2 vec) {
		vec = Vector2.normalized(vec);
		float d1 = Vector2.dot(vec, new Vector2(0, -1));
		float d2 = Vector2.dot(vec, new Vector2(-1, 0));

		float angle = (float) Math.acos(d1);
		return d2 > 0 ? (float) (Math.PI * 2.0f) - angle : angle;
	}

}
