/*
 * A wrapper node that folds its material's matrix into the transform passed down the scene before
 * handing control to WrapperNode.
 */
package com.dornetor.theatre3.engine.scene.node;

import com.dornetor.theatre3.o3.material.Material;
import com.dornetor.theatre3.graphics.renderer.Camera;
import com.dornetor.theatre3.math.Matrix4;

public class MaterialNode extends WrapperNode {

	// *********************************************************
	// MEMBERS
	// *********************************************************
	protected Material material = null;
	protected boolean useSecondary = false;

	// *********************************************************
	// METHODS
	// *********************************************************
	public MaterialNode(String name, Material material) {
		super(name);
		this.material = material;
	}

	public void applyTransform(Matrix4 parentTransform, Camera camera) {
		// The caller's matrix changes in place: replaced by the material matrix when useSecondary
		// is set, otherwise multiplied by it.
		if (useSecondary) {
			parentTransform.set(material.toMatrix());
		} else {
			parentTransform.multiply(material.toMatrix());
		}

		super.applyTransform(parentTransform, camera);
	}

	public SceneNode copy() {
		// Built with a null material, then given a copy of this one if present.
		MaterialNode node = new MaterialNode(name, null);
		copyChildTo(node);
		if (material != null) {
			node.material = material.copy();
		}
		return node;
	}

}
