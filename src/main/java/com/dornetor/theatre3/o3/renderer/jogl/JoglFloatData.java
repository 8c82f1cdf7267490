package com.dornetor.theatre3.o3.renderer.jogl;

import com.dornetor.theatre3.graphics.renderer.VertexBuffer;

import java.nio.FloatBuffer;

import net.java.games.jogl.util.BufferUtils;

/**
 * Vertex data that keeps a copy of its values in a direct FloatBuffer for
 * use with JOGL, with a flag telling whether the data was changed.
 * 
 * @see VertexBuffer
 * 
 */
public class JoglFloatData extends VertexBuffer {

	protected FloatBuffer floatBuffer = null;

	protected boolean dirty = false;

	public JoglFloatData(float[] data) {
		super(data);
		// Capacity starts at the first array's length; setData grows it when needed.
		floatBuffer = BufferUtils.newFloatBuffer(data.length);
		setData(data);
		// A new instance starts clean although setData flagged it.
		setDirty(false);
	}

	public void setData(float[] data) {
		// Keeps the given array itself, and copies its values into the buffer.
		this.data = data;
		if (floatBuffer.capacity() < data.length) {
			floatBuffer = BufferUtils.newFloatBuffer(data.length);
		}
		floatBuffer.rewind();
		floatBuffer.put(data);
		setDirty(true);
	}

	public VertexBuffer copy() throws CloneNotSupportedException {
		return new JoglFloatData(data.clone());
	}

	public FloatBuffer getFloatBuffer() {
		return floatBuffer;
	}

	public boolean isDirty() {
		return dirty;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

}
