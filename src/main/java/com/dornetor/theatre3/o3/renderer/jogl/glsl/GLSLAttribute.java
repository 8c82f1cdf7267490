/*
 * Holds one active vertex attribute of a linked GLSL program, as found by the shader's attribute
 * search, and binds a float buffer to its location as a vertex array or turns that array off
 * again.
 */
package com.dornetor.theatre3.o3.renderer.jogl.glsl;

import java.nio.FloatBuffer;

import net.java.games.jogl.GL;

public class GLSLAttribute
{
	public String name;
	public int type;
	public int size;
	public int location;

	public GLSLAttribute(String name, int type, int size, int location)
	{
		this.name = name;
		this.type = type;
		this.size = size;
		this.location = location;
	}

	public void enableAttrib(GL gl, FloatBuffer floatBuffer)
	{
		// Number of components per vertex depends on the type of the attribute
		int count = 1;
		// Example: GL_FLOAT_VEC3 gives 3 floats per vertex, while any type not listed here, such
		// as a plain float, keeps 1.
		if (type == GL.GL_FLOAT_VEC2 || type == GL.GL_FLOAT_MAT2)
		{
			count = 2;
		} else if (type == GL.GL_FLOAT_VEC3 || type == GL.GL_FLOAT_MAT3)
		{
			count = 3;
		} else if (type == GL.GL_FLOAT_VEC4 || type == GL.GL_FLOAT_MAT4)
		{
			count = 4;
		}
		gl.glEnableVertexAttribArrayARB(location);
		// The position is reset to zero before the buffer goes to GL, and stride 0 below means the
		// floats are tightly packed.
		floatBuffer.rewind();
		gl.glVertexAttribPointerARB(location, count, GL.GL_FLOAT, false, 0, floatBuffer);
	}

	public void disableAttrib(GL gl)
	{
		gl.glDisableVertexAttribArrayARB(location);
	}
}
