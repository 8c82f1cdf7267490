/*
 * Shows at most one child at a time: collision, rendering, drawing, transforms and lifecycle calls
 * go only to the active child. Selecting a child can reset it, sync it to the switch's own clock,
 * or both. That clock, time, advances by speed on each transform pass while running, and the
 * switch can drop the active child once it stops reporting ready.
 */
package com.dornetor.theatre3.engine.scene.node;

import com.dornetor.theatre3.math.Matrix4;
import com.dornetor.theatre3.graphics.renderer.Camera;
import com.dornetor.theatre3.graphics.renderer.Renderer;
import com.dornetor.theatre3.collision.ContactFilter;
import com.dornetor.theatre3.engine.scene.collide.Collider;
import com.dornetor.theatre3.engine.scene.collide.Transform;

import java.util.LinkedList;

public class SwitchNode extends GroupNode {

	private SceneNode activeChild = null;
	private int activeIndex = 0;

	protected boolean resetOnActivate = false;
	protected boolean clearWhenDone = false;
	protected boolean syncState = false;
	protected float childTime = 0;
	protected float speed = 1;
	protected float time = 0;
	protected boolean running = false;

	public Matrix4 switchBounds = new Matrix4();

	public SwitchNode(String name) {
		super(name);
	}

	public SwitchNode(String name, boolean resetOnActivate) {
		super(name);
		this.resetOnActivate = resetOnActivate;
	}

	/**
	 * Matches this switch itself, then searches every child, putting the active child's matches
	 * first.
	 */
	public void collectByName(String query, LinkedList list) {
		if (name.equalsIgnoreCase(query))
			list.add(this);
		if (activeChild != null)
			activeChild.collectByName(query, list);
		for (int i = 0; i < children.length; i++) {
			if (children[i] != activeChild)
				children[i].collectByName(query, list);
		}
	}

	public void selectChild(int index) {
		// An index at or beyond the child count is ignored and leaves the active child unchanged.
		if (index < childList.size()) {
			SceneNode c = (SceneNode) childList.get(index);
			activateChild(c);
		}
	}

	public void activateChild(SceneNode activeNode) {
		if (resetOnActivate) {
			activeNode.enter();
			activeNode.animate(0);
			activeNode.step();
		}
		// With both flags set, the sync runs after the reset, so the child ends at the switch's
		// time and running state.
		if (syncState) {
			activeNode.animate(time);
			if (running)
				activeNode.step();
			else
				activeNode.enter();
		}
		activeChild = activeNode;
		// A node that is not in the child list gives -1 here.
		activeIndex = indexOfChild(activeChild);
		childTime = 0;
	}

	public void clearActiveChild() {
		activeChild = null;
	}

	public void collide(Collider state,
			Transform childViewContext, ContactFilter filter) {
		collideSelf(state, childViewContext, filter);
		if (activeChild != null)
			activeChild.collide(state, childViewContext, filter);
	}

	public void render(Renderer renderer) {
		if (activeChild != null)
			activeChild.render(renderer);
	}

	public void draw(Renderer renderer) {
		if (activeChild != null)
			activeChild.draw(renderer);
	}

	public void applyTransform(Matrix4 context,
			Camera camera) {
		shape.render(context);
		if (activeChild != null) {
			// childTime and time both advance by the last update value per pass; with speed 0.5
			// and running, four passes add 2 to time.
			childTime += speed;
			activeChild.applyTransform(context, camera);
			// Readiness is checked after the child's transform, so a finished child is cleared in
			// the same pass.
			if (clearWhenDone && !activeChild.isReady())
				clearActiveChild();
		}
		if (running)
			time += speed;
	}

	public void reset() {
		if (activeChild != null)
			activeChild.reset();
	}

	public void step() {
		if (activeChild != null)
			activeChild.step();
		if (syncState)
			running = true;
	}

	public void enter() {
		if (activeChild != null)
			activeChild.enter();
		if (syncState)
			running = false;
	}

	public void animate(float time) {
		if (activeChild != null)
			activeChild.animate(time);
		this.time = time;
	}

	public void update(float speed) {
		if (activeChild != null)
			activeChild.update(speed);
		this.speed = speed;
	}

	public boolean isReady() {
		if (activeChild != null)
			return activeChild.isReady();
		else
			return false;
	}

	public SceneNode copy() {
		SwitchNode dup = new SwitchNode(name);
		// Children are copied first so selectChild in copyFieldsTo finds a child at the stored
		// index; with no children yet it would do nothing.
		copyChildrenTo(dup);
		copyFieldsTo(dup);
		return dup;
	}

	protected void copyFieldsTo(SwitchNode target) {
		target.activeIndex = activeIndex;
		// The flags are still the copy's defaults here, so selection makes no lifecycle calls on
		// the copied child, and childTime is set after it because activation zeroes it.
		if (activeChild != null)
			target.selectChild(target.activeIndex);
		target.clearWhenDone = clearWhenDone;
		target.resetOnActivate = resetOnActivate;
		target.syncState = syncState;
		target.time = time;
		target.speed = speed;
		target.childTime = childTime;
	}

	public void setClearWhenDone(boolean enabled) {
		clearWhenDone = enabled;
	}

}
