/*
 * Collects NodeVisitor listeners for an owner node; the list is created on the first addListener
 * call and stays null until then.
 */
package com.dornetor.theatre3.engine.scene.node.visit;

import com.dornetor.theatre3.engine.scene.node.SceneNode;

import java.util.LinkedList;

public class ListenerList {

	private LinkedList entries = null;
	private SceneNode owner = null;

	public ListenerList(SceneNode owner) {
		this.owner = owner;
	}

	public void addListener(NodeVisitor listener) {
		if (entries == null)
			entries = new LinkedList();

		entries.add(listener);
	}
}
