/*
 * Base of the collision shapes: each collider keeps a Transform with current and previous position
 * and matrix, which render refreshes each frame from a parent matrix. collide picks the pair
 * routine from the other collider's class, tags any Link with this collider and runs it through an
 * optional ContactFilter. Sweeps span previous to current position, so render must run before
 * collide each frame.
 */
package com.dornetor.theatre3.engine.scene.collide;

import com.dornetor.theatre3.collision.ContactFilter;
import com.dornetor.theatre3.log.Log;
import com.dornetor.theatre3.math.Matrix4;
import com.dornetor.theatre3.math.Setup;
import com.dornetor.theatre3.math.Vector4;
import com.dornetor.theatre3.physics.joint.Link;

import java.util.Vector;

public abstract class Collider {

	// *********************************************************
	// MEMBERS
	// *********************************************************
	protected Transform transform = null;

	protected int state = 0;   // >= 1 active, 2 static
	protected boolean locked = false;

	private float epsilon = 0.02f;
	private Object userData = null;
	private boolean firstFrame = true;
	private Vector hits = null;


	// *********************************************************
	// METHODS
	// *********************************************************
	public Collider() {
		transform = new Transform(new Vector4(), new Setup());
	}

	public abstract Collider copy();

	/**
	 * The Transform is duplicated, but userData and the hits Vector are shared by reference with
	 * the source.
	 */
	protected void copyFrom(Collider collider) {
		this.state = collider.state;
		this.locked = collider.locked;
		this.transform = new Transform(collider.transform);
		this.epsilon = collider.epsilon;
		this.userData = collider.userData;
		this.firstFrame = collider.firstFrame;
		this.hits = collider.hits;
	}

	public boolean isActive() {
		if (state < 1)
			return false;
		else
			return true;
	}

	public void activate() {
		state = 1;
	}

	public final boolean isStatic() {
		if (state == 2)
			return true;
		else
			return false;
	}

	public Transform getTransform() {
		return transform;
	}

	public void render(Matrix4 param) {
		if (isActive())
			applyTransform(param, null, true);
	}

	/**
	 * Resetting first moves last frame's position into the previous slot before the new one is
	 * written, so a sweep covers one frame.
	 */
	private void applyTransform(Matrix4 parentTransform, Vector4 param, boolean ignoreNormals) {
		if (ignoreNormals)
			transform.reset();

		if (parentTransform != null) {
			// Zeroing then transforming leaves the position at the parent matrix's translation,
			// e.g. (5,0,0) for a parent moving by (5,0,0).
			transform.getPosition().set(0, 0, 0);
			parentTransform.transform(transform.getPosition(), transform.getPosition());
			transform.getMatrix().set(parentTransform);
		} else if (param != null) {
			transform.getPosition().copyFrom(param);
		}
		// On the first frame previous still holds the origin; resetting again makes the first
		// sweep zero length instead of (0,0,0) to (5,0,0).
		if (firstFrame) {
			transform.reset();
			firstFrame = false;
		}
	}

	public abstract float getRadius();

	/**
	 * Any class other than the two handled is logged and yields null.
	 */
	public Link collide(Collider other, Transform otherTransform, ContactFilter filter) {
		Link link = null;

		if (other instanceof NullCollider) {
			link = collideWithNull((NullCollider) other, otherTransform);
		} else if (other instanceof SphereCollider) {
			link = collideWithSphere((SphereCollider) other, otherTransform);
		} else {
			Log.info("No support for " + other.getClass() + " collider, Point & Sphere colliders supported.");
		}

		if (link != null) {
			link.attachment = this;

			// check validity and send data back
			if (filter == null || filter.accepts(this)) {
				if (filter != null) filter.onContact(link);
			} else {
				return null;
			}
		}

		return link;
	}

	public abstract Link collideWithNull(NullCollider nullCollider, Transform transform);

	public abstract Link collideWithSphere(SphereCollider sphereCollider, Transform transform);

	public Matrix4 getMatrix() {
		return transform.getMatrix();
	}
}
