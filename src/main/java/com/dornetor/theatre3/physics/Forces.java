/*
 * Holds the gravity, friction and damping that particles read while stepping and colliding;
 * particles keep a reference to it, so changing it reaches every particle that uses it.
 */
package com.dornetor.theatre3.physics;

import com.dornetor.theatre3.math.Vector2;

public class Forces {
	/**
	 * Added to a particle's velocity once per step.
	 */
	public Vector2 gravity = new Vector2(0,0.2f);
	public float friction = 0.002f;
	public float damping = 0.003f;

	public Forces(Vector2 gravity, float friction, float damping) {
		this.gravity = gravity;
		this.friction = friction;
		this.damping = damping;
	}

	public Forces() {

	}
}
