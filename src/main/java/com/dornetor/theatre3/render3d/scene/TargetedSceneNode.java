/*
 * A node whose base matrix is a rotation built from the target vector's components, applied Y
 * first, then X, then Z. It replaces the identity that SceneNode uses, and the rest of toMatrix is
 * inherited.
 */
package com.dornetor.theatre3.render3d.scene;

import com.dornetor.theatre3.math.Matrix4;
import com.dornetor.theatre3.math.Setup;
import com.dornetor.theatre3.math.Vector4;

public class TargetedSceneNode extends SceneNode
{
	public Vector4 target = null;

	private Matrix4 stepTransform = new Setup();
	private Matrix4 resultTransform = new Setup();

	public TargetedSceneNode(Vector4 environmentPos, Vector4 target)
	{
		super(environmentPos);
		this.target = target;
	}

	@Override
	public SceneNode copy()
	{
		// Position and target are copied as new vectors before copyFrom duplicates the remaining
		// fields and the chain.
		SceneNode copy = new TargetedSceneNode(new Vector4(position), new Vector4(target));
		copy.copyFrom(this);
		return copy;
	}

	@Override
    public Matrix4 getBaseMatrix()
	{
    	resultTransform.setIdentity();
    	resultTransform.setRotationY(target.y);

    	stepTransform.setIdentity();
    	stepTransform.setRotationX(target.x);
    	resultTransform.multiply( stepTransform );

    	stepTransform.setIdentity();
    	stepTransform.setRotationZ(target.z);
    	resultTransform.multiply( stepTransform );

    	return resultTransform;
	}
}
