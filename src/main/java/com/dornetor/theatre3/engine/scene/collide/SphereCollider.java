/*
 * A sphere at this collider's position, tested against a moving point's path from previous to
 * current position; sphere against sphere always returns null.
 */
package com.dornetor.theatre3.engine.scene.collide;

import com.dornetor.theatre3.collision.TriangleSweep;
import com.dornetor.theatre3.math.Vector4;
import com.dornetor.theatre3.physics.joint.Link;

public class SphereCollider extends Collider {

	/**
	 * Used by the no-argument constructor.
	 */
	private static float defaultRadius = 100000000.0f;

	private float radius = 0.0f;

	private Vector4 center = new Vector4();

	public SphereCollider() {
		radius = defaultRadius;
	}

	public SphereCollider(float radius) {
		this.radius = radius;
	}

	public Collider copy() {
		Collider copy = new SphereCollider(radius);
		copy.copyFrom(this);
		return copy;
	}

	public float getRadius() {
		return radius;
	}

	public Link collideWithNull(NullCollider nullCollider, Transform transform) {

		Vector4 hit = TriangleSweep.sweepVertex(transform.getPrevPosition(), transform.getPosition(), getTransform().getPosition(), radius, center);

		if (hit != null) {
			// Both vectors are copied because center is reused by every call on this instance.
			return new Link(new Vector4(center), new Vector4(hit));
		} else {
			return null;
		}
	}

	public Link collideWithSphere(SphereCollider sphereCollider, Transform transform) {
		return null;
	}

}
