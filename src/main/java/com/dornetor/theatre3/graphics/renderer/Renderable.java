package com.dornetor.theatre3.graphics.renderer;

/**
 * Defines a renderer callback entry point
 */
public interface Renderable {
	
	/**
	 * Make the camera effects
	 * @param r Final effect render pass renderer
	 */
	public void onRender(Renderer r);
	
	/**
	 * Update object state
	 * @param r Late renderer bound material to object
	 */
	public void onUpdate(Renderer r);

	/**
	 * Called on attachment 
	 * @param r
	 */
	public void onAttach(Renderer r);
}
