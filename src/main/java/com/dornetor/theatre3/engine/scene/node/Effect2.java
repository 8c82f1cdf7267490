package com.dornetor.theatre3.engine.scene.node;

import com.dornetor.theatre3.math.Matrix4;
import com.dornetor.theatre3.graphics.renderer.Renderer;
import com.dornetor.theatre3.engine.scene.collide.Collider;

public interface Effect2 {

	// methods for rendering and drawing, the two passes over the scene graph
	public void onRender(Renderer renderer, Matrix4 viewContext);
	public void onDraw(Renderer renderer, Matrix4 viewContext);

	// methods for updating state and controlling playback
	public void update(Matrix4 viewContext);
	public void reset();
	/**
	 * EffectNode.update passes its dt here; SoundTimeline treats it as its per-update step.
	 */
	public void setSpeed(float value);
	public void pause();
	public void resume();
	public void setPosition(float value);
	/**
	 * EffectNode.isReady reports this value.
	 */
	public boolean isPlaying();
	
	// return a copy of the effect
	public Effect2 copy();
	
	// return true if the effect is checked against the camera
	public boolean isDynamic();
	
	// return the state structure used by the effect's node
	public Collider newState();
}
