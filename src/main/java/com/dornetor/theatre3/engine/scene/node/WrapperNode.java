/*
 * Base for nodes that hold one child and forward each traversal and lifecycle call to it, running
 * the inherited behaviour first where it has any.
 */
package com.dornetor.theatre3.engine.scene.node;

import com.dornetor.theatre3.math.Matrix4;
import com.dornetor.theatre3.graphics.renderer.Camera;
import com.dornetor.theatre3.graphics.renderer.Renderer;
import com.dornetor.theatre3.collision.ContactFilter;
import com.dornetor.theatre3.engine.scene.collide.Collider;
import com.dornetor.theatre3.engine.scene.collide.Transform;

import java.util.LinkedList;

public abstract class WrapperNode extends SceneNode {

	/**
	 * Must be set before any traversal; the forwarding methods dereference it without a null
	 * check.
	 */
	protected SceneNode child = null;

	public WrapperNode(String name) {
		super(name);
	}

	/**
	 * Gives the target a node made by the child's own copy method.
	 */
	protected void copyChildTo(WrapperNode target) {
		target.setChild(child.copy());
	}

	public void setChild(SceneNode child) {
		this.child = child;
	}

	public int getCount(boolean recurse) {
		// Unlike a group, the wrapper counts itself: around a group with two children it gives 1
		// plus that group's count, which is at least 2.
		int count = 1;
		if (recurse)
			count += child.getCount(recurse);
		return count;
	}

	public void collectByName(String query, LinkedList list) {
		super.collectByName(query, list);
		child.collectByName(query, list);
	}

	public void collide(Collider state,
			Transform childViewContext,
			ContactFilter filter) {
		super.collide(state, childViewContext, filter);
		child.collide(state, childViewContext, filter);
	}

	public void render(Renderer renderer) {
		child.render(renderer);
	}

	public void draw(Renderer renderer) {
		child.draw(renderer);
	}

	public void applyTransform(Matrix4 context,
			Camera camera) {
		super.applyTransform(context, camera);
		// The child receives the same context object after the inherited pass, not a copy.
		child.applyTransform(context, camera);
	}

	public void reset() {
		child.reset();
	}

	public void step() {
		child.step();
	}

	public void enter() {
		child.enter();
	}

	public void animate(float time) {
		child.animate(time);
	}

	public void update(float dt) {
		child.update(dt);
	}

	public boolean isReady() {
		return child.isReady();
	}
}
