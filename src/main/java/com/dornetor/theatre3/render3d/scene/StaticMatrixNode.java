/*
 * A node whose transform is a fixed Matrix4 given at construction. That matrix is passed through
 * applyChain without any of the base, scale or local factors.
 */
package com.dornetor.theatre3.render3d.scene;

import com.dornetor.theatre3.math.Matrix4;
import com.dornetor.theatre3.math.Vector4;

public class StaticMatrixNode extends SceneNode
{
	private static Vector4 identityPosition = new Vector4();
	
	public Matrix4 matrix = null;

	public StaticMatrixNode(Matrix4 m)
	{
		super(identityPosition);

		matrix = m;
	}

	public StaticMatrixNode()
	{
		super(identityPosition);
	}

	@Override
	public SceneNode copy()
	{
		// The copy holds a new Matrix4 built from matrix, or null when matrix is null.
		return new StaticMatrixNode(matrix == null ? null : new Matrix4(matrix));
	}

	@Override
	public Matrix4 toMatrix()
	{
		return applyChain(matrix);
	}
}
