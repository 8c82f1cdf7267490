/*
 * Extends Group so its render first pushes fill, outline, line width and color into the wrapped
 * model, draws it and loads its shader, then draws the inherited children under the parent's
 * matrix. flush, also run from finalize, caches the first material only while dirty is true.
 */
package com.dornetor.theatre3.o3.scene;

import com.dornetor.theatre3.math.Matrix4;
import com.dornetor.theatre3.math.Vector4;
import com.dornetor.theatre3.render3d.scene.SceneNode;
import com.dornetor.theatre3.graphics.renderer.Model;
import com.dornetor.theatre3.graphics.renderer.Renderer;

public class Sprite extends Group {

	/**
	 * Is renderer dirty (material cache is flushed on finalize)
	 */
	public boolean dirty;
	
	/**
	 * Model
	 */
	public Model renderer;
	
	public int layer;
	
	private boolean filled;
	
	private boolean outlined;
	
	private float lineWidth;
	
	private Vector4 color;
	
	Matrix4 transform;
	
	public Sprite(Model m) {
		renderer = null;
		layer = 0;
		filled = false;
		outlined = false;
		lineWidth = 0;
		color = new Vector4(1f, 1f, 1f);
		dirty = false;
		transform = new Matrix4();
		
		renderer = m;
	}
	
	public void setStyle(boolean fill, boolean outline, float thickness) {
		filled = fill;
		outlined = outline;
		lineWidth = thickness;
	}
	
	public void setColor(Vector4 c) {
		color.copyFrom(c);
	}
	
	/**
	 * Renders render with given parent scene node
	 * @param r Render
	 * @param parent Parent scene node
	 */
	public void render(Renderer r, SceneNode parent) {
		
		renderer.setCulling(filled, outlined);
		renderer.setRotation(lineWidth);
		renderer.setWorldPosition(color);
		renderer.setTime(renderer.getTime());
		
		
		// And overwrite mipmap
		renderer.getFirstMaterial().setMipmaps(false);
		
		
		
		r.renderScene(renderer);
		
		
		r.loadShader(renderer);
		
		// The parent matrix is copied into this sprite's own transform and then set on the static
		// tempRenderState shared with Group, so it must be set again before each child loop.
		transform.set(parent.toMatrix());
		
		// Draw texts (childs)
		tempRenderState.matrix = transform;
		for(int i = 0; i < children.size(); i++) {
			((Wrapper)children.elementAt(i)).render(r, tempRenderState);
		}
	}
	
	public void flush() {
		if (dirty) {
			renderer.getFirstMaterial().cache();
		}
	}
	
	public void finalize() {
		flush();
	}
}
