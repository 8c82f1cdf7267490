package com.dornetor.theatre3.o3.scene;

import com.dornetor.theatre3.math.Matrix4;
import com.dornetor.theatre3.mesh.Mesh;
import com.dornetor.theatre3.render3d.scene.SceneNode;
import com.dornetor.theatre3.graphics.renderer.Renderer;

/**
 * Pairs a text image with the scene node that positions it inside its group.
 */
public class Wrapper {
	
	/**
	 * Renderind state of the node
	 */
	private SceneNode renderState;
	
	/**
	 * Actual scene node
	 */
	private TextImage target;
	
	/**
	 * Contained mesh
	 */
	private Mesh effect;
	
	/**
	 * Is contained mesh cached
	 */
	private boolean cached;
	
	/**
	 * Render state of the mesh
	 */
	private Matrix4 effectState;
	
	/**
	 * Creates new wrapper
	 * @param renderState Renderind state of the node
	 * @param target Actual scene node
	 */
	public Wrapper(SceneNode renderState, TextImage target) {
		
		this.renderState = null;
		this.target = null;
		this.effect = null;
		this.cached = false;
		this.effectState = null;
		
		this.renderState = renderState;
		this.target = target;
	}
	
	/**
	 * Renders node with given renderin state
	 * @param r Render
	 * @param parent Parent node
	 */
	public void render(Renderer r, SceneNode parent) {
		// The node is relinked to the caller's parent on every render, so its matrix follows
		// whatever that parent, often the shared static render state, holds at this moment.
		this.renderState.next = parent;
		
		Matrix4 transform = this.renderState.toMatrix();
		
		renderWithEffect(r, transform);
	}
	
	/**
	 * Renders with scene with special effects
	 * @param r Render
	 * @param t Transform
	 */
	private void renderWithEffect(Renderer r, Matrix4 t) {
		if (effect != null) {
			effect.onRender(r, t);
		} else {
			// The transform goes to setModelTransform before the target draws with it.
			r.setModelTransform(t);
			target.draw(r, t);
			if (cached) {
				effectState.set(t);
			}
		}
	}

}
