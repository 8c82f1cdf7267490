/*
 * Base of the scene tree: each node has a name, a collision shape starting as a NullCollider, and
 * a visible flag. Name search gathers matches into a list and returns the first; subclasses extend
 * collectByName and getCount. A visible node passes the matrix to its shape's render in
 * applyTransform, and collide tests only static shapes, reporting contacts through the filter.
 */
package com.dornetor.theatre3.engine.scene.node;

import com.dornetor.theatre3.collision.ChainedContactFilter;
import com.dornetor.theatre3.collision.ContactFilter;
import com.dornetor.theatre3.engine.scene.collide.Collider;
import com.dornetor.theatre3.engine.scene.collide.NullCollider;
import com.dornetor.theatre3.engine.scene.collide.Transform;
import com.dornetor.theatre3.graphics.renderer.Camera;
import com.dornetor.theatre3.graphics.renderer.Renderer;
import com.dornetor.theatre3.math.Matrix4;

import java.util.LinkedList;

public abstract class SceneNode {

	// *********************************************************
	// MEMBERS
	// *********************************************************
	protected String name = "";
	protected Collider shape = new NullCollider();
	protected boolean visible = true;

	private static ChainedContactFilter scratch = new ChainedContactFilter();

	// *********************************************************
	// METHODS
	// *********************************************************
	public SceneNode(String name) {
		this.name = name;
	}

	public Collider getShape() {
		return shape;
	}

	/**
	 * A disabled node skips shape updates in applyTransform.
	 */
	public void setDisabled(boolean disabled) {
		visible = !disabled;
	}

	public SceneNode find(String str) {
		LinkedList list = new LinkedList();
		collectByName(str, list);

		if (list.size() > 0) {
			return (SceneNode) list.get(0);
		} else {
			return null;
		}
	}

	public void collectByName(String name, LinkedList nodes) {
		// Matches ignore case; this base version checks only this node.
		if (this.name.equalsIgnoreCase(name)) {
			nodes.add(this);
		}
	}

	public int getCount(boolean deep) {
		return 0;
	}

	public void collide(Collider collider,
						Transform myParentTransform,
						ContactFilter filter) {

		collideSelf(collider, myParentTransform, filter);
	}

	protected void collideSelf(Collider collider,
							   Transform myParentTransform,
							   ContactFilter filter) {

		// Only shapes in state 2 take part; the returned Link is dropped, so contacts reach
		// callers only through filter.onContact.
		if (shape.isStatic()) {
			shape.collide(collider, myParentTransform, filter);
		}
	}

	public abstract void render(Renderer r);

	public abstract void draw(Renderer r);

	public abstract void reset();

	public void applyTransform(Matrix4 param, Camera camera) {
		if (visible) {
			shape.render(param);
		}
	}

	public abstract void update(float deltaTime);

	public abstract void step();

	public abstract void enter();

	public abstract void animate(float deltaTime);

	public abstract boolean isReady();

	public abstract SceneNode copy();
}
