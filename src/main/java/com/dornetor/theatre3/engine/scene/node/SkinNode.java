/*
 * Drives a targeted material from up to nine animation curves. Lifecycle calls reach the curve set
 * first and then the inherited node; on each transform pass the curves are updated and, while
 * targets are unbound, their outputs are written into the material's position, target and optional
 * pivot before the inherited pass runs.
 */
package com.dornetor.theatre3.engine.scene.node;

import com.dornetor.theatre3.util.curve.CurveSet;
import com.dornetor.theatre3.animation.curve.InterpolatedCurve;
import com.dornetor.theatre3.log.Log;
import com.dornetor.theatre3.math.Matrix4;
import com.dornetor.theatre3.math.Vector4;
import com.dornetor.theatre3.graphics.renderer.Camera;
import com.dornetor.theatre3.render3d.scene.TargetedSceneNode;

public class SkinNode extends MaterialNode {

	private CurveSet curveSet = new CurveSet(9);
	private boolean targetsBound = false;

	public SkinNode(String name) {
		super(name, null);
		initTransform();
	}

	/**
	 * Replaces the material with a fresh targeted node at (1, 1, 1) and marks targets unbound,
	 * discarding any earlier material.
	 */
	public void initTransform() {
		material = new TargetedSceneNode(new Vector4(), new Vector4());
		material.setPosition(new Vector4(1.0F, 1.0F, 1.0F));
		targetsBound = false;
	}

	public SceneNode copy() {
		SkinNode dup = new SkinNode(name);
		dup.material = material.copy();
		dup.targetsBound = targetsBound;
		// Nine matches the curve set size; only set slots are copied, each into a new
		// InterpolatedCurve.
		for (int i = 0; i < 9; i++) {
			if (curveSet.curves[i] != null)
				dup.setCurve(i, new InterpolatedCurve(curveSet.curves[i]));
		}
		copyChildTo(dup);
		return dup;
	}

	public void initCurves(float time) {
		curveSet.initCurves(time);
	}

	public void setCurve(int index, InterpolatedCurve curve) {
		curveSet.curves[index] = curve;
	}

	public void setCurveSet(CurveSet cs) {
		curveSet = cs;
	}

	public void step() {
		curveSet.startCurves();
		super.step();
	}

	public void enter() {
		curveSet.resetCurves();
		super.enter();
	}

	public void animate(float time) {
		curveSet.setCurveValues(time);
		super.animate(time);
	}

	public void update(float dt) {
		curveSet.setCurveSpeeds(dt);
		super.update(dt);
	}

	public boolean isReady() {
		boolean ready = false;
		if (super.isReady())
			ready = true;
		// Active curves keep the node ready only while targets are unbound.
		if (!targetsBound && curveSet.anyCurveActive())
			ready = true;
		return ready;
	}

	protected void bindTargets() {
		try {
			TargetedSceneNode target = (TargetedSceneNode) material;
			// Outputs start at slots 0, 3 and 6; the pivot is written only when slot 6 holds a
			// curve.
			curveSet.writeOutput(target.position, 0);
			curveSet.writeOutput(target.target, 3);

			if (curveSet.curves[6] != null)
				curveSet.writeOutput(target.pivot, 6);
		} catch (RuntimeException ex) {
			// Logs the wrapped child for context, then rethrows so the failure still reaches the
			// caller.
			Log.info("child " + child);
			throw ex;
		}
	}

	public void applyTransform(Matrix4 context,
			Camera camera) {

		curveSet.updateCurves();

		if (!targetsBound)
			bindTargets();

		super.applyTransform(context, camera);
	}
}
