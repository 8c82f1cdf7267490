/*
 * Data for a link between a start and an end point, with an optional Collider attachment, pivot,
 * active flag, state and index. The constructors store the given vectors by reference; every other
 * field keeps its initial value until set from outside.
 */
package com.dornetor.theatre3.physics.joint;

import com.dornetor.theatre3.engine.scene.collide.Collider;
import com.dornetor.theatre3.math.Vector4;

public class Link {
	public Vector4 start = null;
	public Vector4 end = null;
	public int state = 0;
	
	public Vector4 pivot = null;
	public boolean active = false;
	public Collider attachment = null;
	
	public int index=-1;

	public Link(Vector4 start, Vector4 end) {
		this.start = start;
		this.end = end;
	}
	
	public Link(Vector4 start,Vector4 end,Collider attachment) {
		this.start = start;
		this.end = end;
		this.attachment = attachment;
	}
}
