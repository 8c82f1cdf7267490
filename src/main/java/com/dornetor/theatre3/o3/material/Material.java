package com.dornetor.theatre3.o3.material;

import com.dornetor.theatre3.math.Matrix4;
import com.dornetor.theatre3.math.Vector4;

/**
 * A node's transform, as the scene graph nodes hold it.
 */
public interface Material {

	public Matrix4 toMatrix();

	public Material copy();

	public void setPosition(Vector4 position);
}
