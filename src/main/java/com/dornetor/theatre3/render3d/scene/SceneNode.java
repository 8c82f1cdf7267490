/*
 * Builds a node's transform matrix from its position, a base matrix, an optional scale vector held
 * in pivot and an optional inverse local transform. It then combines that matrix with the matrix
 * of any chained next node. The work matrices are reused: builder belongs to each node and the
 * others are static across all nodes. toMatrix therefore returns storage that the next call
 * overwrites, and callers must copy any result they keep.
 */
package com.dornetor.theatre3.render3d.scene;

import com.dornetor.theatre3.math.Matrix4;
import com.dornetor.theatre3.math.Setup;
import com.dornetor.theatre3.math.Vector4;
import com.dornetor.theatre3.o3.material.Material;

public class SceneNode implements Material
{
	public Vector4 		position 		= null; // environment position
	public Vector4		pivot 			= null; // scaling of joint
	public Vector4		translation 	= null; // translation of joint
	public Vector4		rotation 		= null; // rotation of joint
	public Matrix4		cachedMatrix 	= null;
	public Vector4		scale 			= null;
	public SceneNode 	next 			= null;

	private final Matrix4         builder         = new Matrix4();

	private  static final Matrix4 pivotTransform  = new Setup();
	private  static final Matrix4 localTransform  = new Setup();
	private  static final Matrix4 inverseRotation = new Setup();
	private  static final Matrix4 axisRotation    = new Setup();
	private  static final Matrix4 identity        = new Setup();

	private  static final Matrix4 chainedTransform  = new Matrix4();

	public SceneNode(Vector4 environmentPos)
	{
		position = environmentPos;
	}

	public SceneNode(Vector4 environmentPos, Vector4 jointScale)
	{
		position = environmentPos;
		pivot = jointScale;
	}

	public SceneNode(Vector4 environmentPos, Vector4 jointScale, Vector4 jointTrans)
	{
		position = environmentPos;
		pivot = jointScale;
		translation = jointTrans;
	}

	/**
	 * The copy shares the same position object rather than a copy of it. copyFrom then duplicates
	 * the other vectors and the whole next chain.
	 */
	public SceneNode copy()
	{
		SceneNode copy = new SceneNode(position);
		copy.copyFrom(this);
		return copy;
	}

	protected void copyFrom(SceneNode source)
	{
		// setPosition stores into pivot and setPivot stores into translation, so each copied
		// vector lands in the field it was read from.
		if(source.pivot != null)
			setPosition(new Vector4(source.pivot));

		if(source.translation != null)
			setPivot(new Vector4(source.translation));

		if(source.rotation != null)
			setRotation(new Vector4(source.rotation));

		if(source.scale != null)
			scale = new Vector4(source.scale);

		if(source.next != null)
			next = source.next.copy();
	}

	public void setPosition(Vector4 pos)
	{
		pivot = pos;
	}

	public void setPivot(Vector4 pivot)
	{
		translation = pivot;
	}

	public void setRotation(Vector4 rot)
	{
		rotation = rot;
	}

	/**
	 * Factors are multiplied into builder in this order: translation to position, the base matrix,
	 * scale by pivot, then the local matrix.
	 */
	public Matrix4 toMatrix()
	{
		builder.setIdentity();
		builder.setTranslation(position);

		Matrix4 base = getBaseMatrix();
		builder.multiply(base);

		if(pivot != null)
		{
			pivotTransform.setScale(pivot);
			builder.multiply(pivotTransform);
		}
		Matrix4 mat = buildLocalMatrix();
		// A null result means translation, rotation and scale are all unset, so no local factor is
		// applied.
		if(mat != null)
		{
			builder.multiply(mat);
		}

		return applyChain(builder);
	}

	protected Matrix4 buildLocalMatrix()
	{
		localTransform.setIdentity();

		if(translation != null)
		{
			localTransform.setTranslation(-translation.x, -translation.y, -translation.z);
		}

		if(rotation != null)
		{
			localTransform.multiply(buildInverseRotation());
		}

		// Each axis is inverted; for example, scale (2, 4, 1) gives (0.5, 0.25, 1), and a zero
		// component yields float infinity. pivotTransform can be reused here because toMatrix has
		// already multiplied the pivot scale into builder.
		if(scale != null)
		{
			pivotTransform.setScale(1.0f / scale.x, 1.0f / scale.y, 1.0f / scale.z);
			localTransform.multiply(pivotTransform);
		}

		if(translation == null && rotation == null && scale == null)
			return null;
		return localTransform;
	}

	/**
	 * Composes rotations by the negated angles in Z, then X, then Y order. rotation must be
	 * non-null when this is called.
	 */
	public Matrix4 buildInverseRotation()
	{
		inverseRotation.setIdentity();

		inverseRotation.setRotationZ(-rotation.z);

		axisRotation.setIdentity();

    	axisRotation.setRotationX(-rotation.x);
    	inverseRotation.multiply(axisRotation);
    	axisRotation.setIdentity();
    	axisRotation.setRotationY(-rotation.y);
    	inverseRotation.multiply(axisRotation);

		return inverseRotation;
	}

	public Matrix4 getBaseMatrix()
	{
		return identity;
	}

	protected Matrix4 applyChain(Matrix4 in)
	{
		// apply chained items
		if(next != null)
		{
			// The next node's matrix is copied into chainedTransform first, and this node's result
			// is then multiplied onto it.
			chainedTransform.set(next.toMatrix());
			chainedTransform.multiply(in);
			return chainedTransform;
		}
		else
		{
			return in;
		}
	}
}
