/*
 * Positions a material subtree by a held camera: each transform pass replaces the context matrix
 * with the camera's transform, then runs the inherited pass with it.
 */
package com.dornetor.theatre3.engine.scene.node;

import com.dornetor.theatre3.math.Matrix4;
import com.dornetor.theatre3.math.Setup;
import com.dornetor.theatre3.math.Vector4;
import com.dornetor.theatre3.graphics.renderer.Camera;
import com.dornetor.theatre3.render3d.scene.StaticMatrixNode;

public class CameraNode extends MaterialNode {

	private Camera camera = null;

	private Vector4 cameraOffset = new Vector4();
	private float cameraScale = 1;

	public CameraNode(String name, Camera newCamera, float scale) {
		super(name, new StaticMatrixNode(new Setup()));
		camera = newCamera;
		cameraScale = scale;
	}

	public void applyTransform(Matrix4 context,
			Camera camera) {
		// Zeroing then transforming gives the point where the context puts the local origin; the
		// field camera, not the parameter, turns it into the new matrix.
		cameraOffset.zero();
		context.transform(cameraOffset, cameraOffset);
		context.set(this.camera.computeTransform(cameraOffset, cameraScale));
		super.applyTransform(context, camera);
	}
}
