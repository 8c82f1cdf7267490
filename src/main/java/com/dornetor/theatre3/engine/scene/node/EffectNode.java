/*
 * Hosts one optional Effect2 in the scene graph and forwards the node lifecycle to it: step
 * pauses, enter resumes, animate sets the position, update sets the speed and isReady asks whether
 * it plays. Each transform pass stores the incoming context in bounds, which later render and draw
 * calls hand to the effect. The two static flags switch camera checks and forced drawing for every
 * node at once.
 */
package com.dornetor.theatre3.engine.scene.node;

import com.dornetor.theatre3.log.Log;
import com.dornetor.theatre3.math.Matrix4;
import com.dornetor.theatre3.math.Vector4;
import com.dornetor.theatre3.graphics.renderer.Camera;
import com.dornetor.theatre3.graphics.renderer.Renderer;
import com.dornetor.theatre3.engine.scene.collide.Collider;

public class EffectNode extends SceneNode {

	public static boolean renderEnabled = true;
	public static boolean debugDraw = false;

	/**
	 * Holds a copy of the last context received by applyTransform and is what the effect renders
	 * and draws against.
	 */
	protected Matrix4 bounds = new Matrix4();
	protected Effect2 effect = null;

	private boolean visibleFlag = true;
	private boolean inFrontFlag = true;

	private static final Vector4 tmpVecA = new Vector4();
	private static final Vector4 tmpVecB = new Vector4();
	private static final Vector4 tmpVecC = new Vector4();

	public EffectNode(String name) {
		super(name);
	}

	public EffectNode(String name, Effect2 effect) {
		super(name);
		setEffect(effect);
	}

	public SceneNode copy() {
		EffectNode dup = new EffectNode(name);
		// The duplicate gets a copied collider rather than a fresh one from newState, so it keeps
		// the current collision state.
		if (effect != null)
			dup.setEffect(effect.copy(), shape.copy());
		dup.visibleFlag = visibleFlag;
		dup.inFrontFlag = inFrontFlag;
		dup.bounds.set(bounds);
		return dup;
	}

	public Matrix4 getBounds() {
		return bounds;
	}

	public void setEffect(Effect2 newEffect) {
		effect = newEffect;
		// A null effect leaves the previous shape in place.
		if (effect != null)
			shape = effect.newState();
	}

	public void setEffect(Effect2 newEffect, Collider state) {
		effect = newEffect;
		shape = state;
	}

	public Effect2 getEffect() {
		return effect;
	}

	public void render(Renderer renderer) {
		if (effect == null) {
			return;
		} else if (!isVisible()) {
			return;
		}

		effect.onRender(renderer, bounds);
	}

	public void draw(Renderer renderer) {
		if (effect == null)
			return;

		effect.onDraw(renderer, bounds);
	}

	private boolean isVisible() {
		if (!inFrontFlag && effect.isDynamic())
			Log.info("not front of camera " + effect + "  " + System.currentTimeMillis());

		return ((inFrontFlag && visibleFlag) || debugDraw);
	}

	public void applyTransform(Matrix4 context, Camera camera) {
		// Recorded before the inherited pass, so bounds holds the context as this node received
		// it.
		bounds.set(context);

		super.applyTransform(context, camera);

		if (effect == null)
			return;

		// Static effects, or all effects while renderEnabled is off, keep their last inFrontFlag
		// value.
		if (renderEnabled && effect.isDynamic())
			inFrontFlag = isInFront(camera);

		effect.update(context);
	}

	public void reset() {
		if (effect != null)
			effect.reset();
	}

	public void step() {
		if (effect != null)
			effect.pause();
	}

	public void enter() {
		if (effect != null)
			effect.resume();
	}

	public void animate(float time) {
		if (effect != null)
			effect.setPosition(time);
	}

	public void update(float dt) {
		if (effect != null)
			effect.setSpeed(dt);
	}

	public boolean isReady() {
		if (effect != null)
			return effect.isPlaying();
		return false;
	}

	// no culling is done, every effect counts as in front of the camera
	private boolean isInFront(Camera camera) {
		return true;
	}
}
