/*
 * Wraps one active uniform of a linked GLSL program by its location and sends values to it with
 * the ARB glUniform calls. Each call affects the program currently in use in GL, so the caller
 * binds that program first.
 */
package com.dornetor.theatre3.o3.renderer.jogl.glsl;

import com.dornetor.theatre3.math.Vector2;
import com.dornetor.theatre3.math.Vector3;
import com.dornetor.theatre3.math.Vector4;

import net.java.games.jogl.GL;

public class GLSLUniform
{
	public String name;
	public int type;
	public int size;
	public int location;

	public GLSLUniform(String name, int type, int size, int location)
	{
		this.name = name;
		this.type = type;
		this.size = size;
		this.location = location;
	}

	public void setFloat(GL gl, float x)
	{
		gl.glUniform1fARB(location, x);
	}

	public void setFloat2(GL gl, float x, float y)
	{
		gl.glUniform2fARB(location, x, y);
	}

	public void setFloat3(GL gl, float x, float y, float z)
	{
		gl.glUniform3fARB(location, x, y, z);
	}

	public void setIntArray(GL gl, int[] ary)
	{
		int len = ary.length;
		// The count is capped at the uniform's size: with size 4, six values write only the first
		// four, and two values write two. Element i goes to location + i.
		if (len > size)
		{
			len = size;
		}
		for (int i = 0; i < len; i++)
		{
			gl.glUniform1iARB(location + i, ary[i]);
		}
	}

	public void setVec3Array(GL gl, Vector3[] vec3)
	{
		int len = vec3.length;
		// The same cap applies here, and each element read must be non-null.
		if (len > size)
		{
			len = size;
		}
		for (int i = 0; i < len; i++)
		{
			gl.glUniform3fARB(location + i, vec3[i].x, vec3[i].y, vec3[i].z);
		}
	}

	public void setVec4(GL gl, Vector4 x)
	{
		gl.glUniform4fARB(location, x.x, x.y, x.z, x.w);
	}

	public void setVec3(GL gl, Vector3 x)
	{
		gl.glUniform3fARB(location, x.x, x.y, x.z);
	}

	public void setVec2(GL gl, Vector2 x)
	{
		gl.glUniform2fARB(location, x.x, x.y);
	}

	public void setInt(GL gl, int x)
	{
		gl.glUniform1iARB(location, x);
	}

}
