package com.dornetor.theatre3.graphics.renderer;

import com.dornetor.theatre3.engine.scene.collide.Collider;
import com.dornetor.theatre3.engine.scene.collide.NullCollider;
import com.dornetor.theatre3.engine.scene.node.Effect2;
import com.dornetor.theatre3.math.Matrix4;
import com.dornetor.theatre3.math.Vector4;

/**
 * Emit sprites
 * 
 * The effect callbacks do nothing
 *
 */
public class Emitter implements Effect2 {
	public static int MODE_NONE=0;
	public static int MODE_LINEAR=1;
	public static int MODE_BILLBOARD=2;
	private float offsetX;
	private float offsetY;
	private float scale;
	private int mode;
	private Vector4 transform=new Vector4(0.0f,0.0f,0.0f,0.0f);
	
	/**
	 * Empty <code>Emitter</code>
	 * @param mode The <code>Emitter</code> mode
	 */
	public Emitter(int mode) {
		// This constructor accepts any mode unchecked and leaves the transform at the origin.
		this.mode=mode;
		offsetX=0.0f;
		offsetY=0.0f;
		scale=1.0f;
	}
	
	/**
	 * Construct an offset <code>Emitter</code>
	 * @param offsetX Horizontal offset from the center of the camera
	 * @param offsetY Vertical offset from the center of the camera
	 * @param source The source <code>Vector</code>
	 */
	public Emitter(float offsetX, float offsetY, Vector4 source) {
		this.offsetX=offsetX;
		this.offsetY=offsetY;
		mode=MODE_NONE;
		// Copies x, y and z into the emitter's own vector, so later changes to source do not move
		// it.
		transform.set(source.x, source.y, source.z);	
		scale=1.0f;
	}
	
	/**
	 * Construct a <code>Sprite</code> emitter
	 * @param scale The scale
	 * @param mode The <code>Emitter</code> mode
	 * @param source The source <code>Vector</code>
	 */
	public Emitter(float scale, int mode, Vector4 source) {
	    // The literals 1 and 2 match MODE_LINEAR and MODE_BILLBOARD only while those fields keep
	    // their values; any other mode becomes MODE_LINEAR.
	    if (mode<1 || mode>2) {
	    	mode=MODE_LINEAR;
	    }
		offsetX=0.0f;
		offsetY=0.0f;
		this.mode=mode;
		this.scale=scale;
		transform.set(source.x, source.y, source.z);
	}
	
	public int getMode() {
		return mode;
	}

	public float getOffsetX() {
		return offsetX;
	}

	public float getOffsetY() {
		return offsetY;
	}

	public float getScale() {
		return scale;
	}

	public Vector4 getTransform() {
		return transform;
	}

	/**
	 * Returns this instance, so every clone shares one emitter's state.
	 */
	public Effect2 copy() { return this; }
	public boolean isDynamic() { return false; }
	public Collider newState() { return new NullCollider(); }
	public boolean isPlaying() { return false; }
	public void onRender(Renderer r, Matrix4 v) { }
	public void onDraw(Renderer r, Matrix4 v) { }
	public void setPosition(float time) { }
	public void setSpeed(float time) { }
	public void update(Matrix4 visibility) { }
	public void reset() { }
	public void resume() { }
	public void pause() { }

}
