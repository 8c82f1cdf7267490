/*
 * A zero-radius shape that reports no contacts itself; Collider.collide routes to collideWithNull
 * whenever the other collider is of this type.
 */
package com.dornetor.theatre3.engine.scene.collide;

import com.dornetor.theatre3.physics.joint.Link;

public class NullCollider extends Collider {

	public Collider copy() {
		Collider copy = new NullCollider();
		copy.copyFrom(this);
		return copy;
	}


	public float getRadius() {
		return 0.0f;
	}

	public Link collideWithNull(NullCollider nullCollider, Transform transform) {
		return null;
	}

	public Link collideWithSphere(SphereCollider sphereCollider, Transform transform) {
		return null;
	}
}
