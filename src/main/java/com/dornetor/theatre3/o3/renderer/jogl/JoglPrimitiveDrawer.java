/*
 * Keeps the JoglRenderer given at construction, tying this primitive drawer to that one renderer.
 */
package com.dornetor.theatre3.o3.renderer.jogl;

import com.dornetor.theatre3.graphics.renderer.PrimitiveDrawer;

/**
 * Primitive drawer of a JoglRenderer.
 */
public class JoglPrimitiveDrawer implements PrimitiveDrawer {

	private JoglRenderer renderer;

	public JoglPrimitiveDrawer(JoglRenderer renderer) {

		this.renderer = renderer;
	}
}
