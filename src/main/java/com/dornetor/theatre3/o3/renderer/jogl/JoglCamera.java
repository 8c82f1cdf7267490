/*
 * Camera for the JOGL renderer that keeps the renderer's window as its JoglRenderTarget and starts
 * with the shared near and far planes.
 */
package com.dornetor.theatre3.o3.renderer.jogl;

import com.dornetor.theatre3.graphics.renderer.Camera;
import com.dornetor.theatre3.graphics.renderer.Renderer;

public class JoglCamera extends Camera {

	private JoglRenderTarget context = null;

	public JoglCamera(Renderer context) {

		super(context);

		setContext((JoglRenderTarget) context.getWindow());
	}

	private void setContext(JoglRenderTarget context) {

		this.context = context;

		setViewport(near, far);
	}

	/**
	 * Read only in setContext, so a change reaches cameras constructed afterwards.
	 */
	public static float near = 1;

	public static float far  = 1000;

	public void setViewport(float nearPlane, float farPlane) {

		super.setViewport(nearPlane, farPlane);
	}

}
