/*
 * Groups child nodes and fans every traversal out to them in insertion order: collision,
 * rendering, drawing, transforms and each lifecycle call. Children live in a LinkedList, with an
 * array copy rebuilt on each add that all loops walk. During a transform pass each child starts
 * from a fresh copy of the parent context held in groupBounds.
 */
package com.dornetor.theatre3.engine.scene.node;

import com.dornetor.theatre3.math.Matrix4;
import com.dornetor.theatre3.graphics.renderer.Camera;
import com.dornetor.theatre3.graphics.renderer.Renderer;
import com.dornetor.theatre3.collision.ContactFilter;
import com.dornetor.theatre3.engine.scene.collide.Collider;
import com.dornetor.theatre3.engine.scene.collide.Transform;

import java.util.LinkedList;

public class GroupNode extends SceneNode {

	protected LinkedList childList = new LinkedList();
	protected SceneNode[] children = new SceneNode[0];

	public Matrix4 groupBounds = new Matrix4();

	public GroupNode(String name) {
		super(name);
	}

	private SceneNode[] childArray() {
		Object[] data = childList.toArray();
		SceneNode[] array = children;
		
		// The current array is reused only when the sizes match; adding a third child to two gives
		// size 3 against length 2, so a new three-slot array is filled from the list.
		if (childList.size() != children.length) {
			array = new SceneNode[childList.size()];
		}

		for (int i = 0; i < array.length; i++)
			array[i] = (SceneNode) data[i];

		return array;
	}

	public SceneNode copy() {
		GroupNode dup = new GroupNode(name);
		copyChildrenTo(dup);
		return dup;
	}

	/**
	 * Each child is copied through its own copy method and added in order; groupBounds is not
	 * carried over.
	 */
	protected void copyChildrenTo(GroupNode target) {
		for (int i = 0; i < children.length; i++)
			target.addChild(children[i].copy());
	}

	public void addChild(SceneNode child) {
		childList.add(child);
		children = childArray();
		
	}

	/**
	 * Counts direct children only; with recurse each child's own count is added, and a group never
	 * counts itself.
	 */
	public int getCount(boolean recurse) {
		int count = childList.size();
		if (recurse) {
			for (int i = 0; i < children.length; i++)
				count += children[i].getCount(recurse);
		}
		return count;
	}

	public int indexOfChild(SceneNode child) {
		int counter = 0;
		int index = -1;
		for (int i = 0; i < children.length; i++) {
			// Compares by identity; if the same node was added twice the last position is
			// returned, and -1 when it is absent.
			if (children[i] == child)
				index = counter;
			counter++;
		}
		return index;
	}

	public void collectByName(String query, LinkedList list) {
		super.collectByName(query, list);
		for (int i = 0; i < children.length; i++)
			children[i].collectByName(query, list);

	}

	public void collide(Collider state,
			Transform childViewContext,
			ContactFilter filter) {
		super.collide(state, childViewContext, filter);
		for (int i = 0; i < children.length; i++)
			children[i].collide(state, childViewContext, filter);
	}
 
	public void render(Renderer renderer) {
		for (int i = 0; i < children.length; i++)
			children[i].render(renderer);
	}

	public void draw(Renderer renderer) {
		for (int i = 0; i < children.length; i++)
			children[i].draw(renderer);
	}

	public void applyTransform(Matrix4 context,
			Camera camera) {
		super.applyTransform(context, camera);
		for (int i = 0; i < children.length; i++) {
			// Reset before every child so a child that changes the matrix it gets cannot shift its
			// siblings.
			groupBounds.set(context);
			children[i].applyTransform(groupBounds, camera);
		}
	}

	public void reset() {
		for (int i = 0; i < children.length; i++)
			children[i].reset();
	}

	public void step() {
		for (int i = 0; i < children.length; i++)
			children[i].step();
	}

	public void enter() {
		for (int i = 0; i < children.length; i++)
			children[i].enter();
	}

	public void animate(float time) {
		for (int i = 0; i < children.length; i++)
			children[i].animate(time);
	}

	public void update(float dt) {
		for (int i = 0; i < children.length; i++)
			children[i].update(dt);
	}

	public boolean isReady() {
		// True when at least one child is ready; an empty group is never ready.
		boolean ready = false;
		for (int i = 0; i < children.length; i++) {
			if (children[i].isReady())
				ready = true;
		}
		return ready;
	}

}
