/*
 * Holds current and previous position and matrix, slot 0 current and slot 1 previous, for sweeps
 * between them. reset makes previous equal current, and distance gives the movement since then.
 */
package com.dornetor.theatre3.engine.scene.collide;

import com.dornetor.theatre3.math.Matrix4;
import com.dornetor.theatre3.math.Vector4;

public class Transform {

	protected Vector4[] vectors = new Vector4[2];
	protected Matrix4[] matrices = new Matrix4[2];

	static private Vector4 tmpA = new Vector4();
	static private Vector4 tmpB = new Vector4();
	static private Vector4 tmpC = new Vector4();
	static private Vector4 tmpD = new Vector4();
	static private Matrix4 tmpMatrix = new Matrix4();

	/**
	 * Matrices stay null here, so getMatrix returns null.
	 */
	public Transform(Vector4 position) {
		vectors[0] = new Vector4(position);
		vectors[1] = new Vector4(position);
	}

	public Transform(Vector4 position, Matrix4 matrix) {
		vectors[0] = new Vector4(position);
		vectors[1] = new Vector4(position);
		matrices[0] = new Matrix4(matrix);
		matrices[1] = new Matrix4(matrix);
	}

	/**
	 * Stores the given objects directly, so changes through this Transform reach the caller's
	 * vectors and matrices.
	 */
	public Transform(Vector4 position, Vector4 prevPosition, Matrix4 matrix, Matrix4 prevMatrix) {
		vectors[0] = position;
		vectors[1] = prevPosition;
		matrices[0] = matrix;
		matrices[1] = prevMatrix;
	}

	/**
	 * Deep copy; null matrices stay null.
	 */
	public Transform(Transform other) {
		vectors[0] = new Vector4(other.vectors[0]);
		vectors[1] = new Vector4(other.vectors[1]);
		matrices[0] = other.matrices[0] == null ? null : new Matrix4(other.matrices[0]);
		matrices[1] = other.matrices[1] == null ? null : new Matrix4(other.matrices[1]);
	}

	public float distance() {
		return (getPosition().distanceTo(getPrevPosition()));
	}


	public void reset() {
		getPrevPosition().copyFrom(getPosition());
		// Matrices are skipped when either is null, as after the position-only constructor.
		if (getPrevMatrix() != null && getMatrix() != null) {
			getPrevMatrix().set(getMatrix());
		}
	}

	public Vector4 getPosition() {
		return vectors[0];
	}

	public Vector4 getPrevPosition() {
		return vectors[1];
	}

	public Matrix4 getMatrix() {
		return matrices[0];
	}

	public Matrix4 getPrevMatrix() {
		return matrices[1];
	}
}
