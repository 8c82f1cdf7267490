/*
 * Drives a fixed-function OpenGL light, numbered GL_LIGHT0 plus the sprite's id, from a sprite.
 * applyParent takes the colour from the sprite's position vector scaled by scale and sets the
 * light by layer: layer 1 gets diffuse, specular, a position and attenuation, layer 0 becomes an
 * ambient-only fill, and any other layer changes nothing.
 */
package com.dornetor.theatre3.o3.renderer.jogl;

import com.dornetor.theatre3.graphics.renderer.Renderer;
import com.dornetor.theatre3.graphics.renderer.Sprite;
import com.dornetor.theatre3.math.Matrix4;

import net.java.games.jogl.GL;

public class JoglLight extends Sprite {

	private static final float[] BLACK = { 0, 0, 0, 1 };

	private static final float[]  WHITE = { 1, 1, 1, 1 };

	private float[] position2 = new float[] { 0, 0, 0, 1 };

	private float[] diffuseColor = new float[] { 0, 0, 0, 1 };

	private float[] specularColor = new float[] { 0, 0, 0, 1 };

	public JoglLight(int type, Renderer context) {
		super(context, type);
	}

	public Sprite newInstance() {
		return (Sprite) new JoglLight(layer, context);
	}

	public void applyParent(Renderer active) {

		GL gl = ((JoglRenderTarget) active.getWindow()).getGL();

		// The vector's first three components are multiplied by scale and alpha stays as copied;
		// (0.5, 0.4, 0.2, 1) with scale 2 gives the colour (1.0, 0.8, 0.4, 1).
		position.copyToArray(diffuseColor);

		diffuseColor[0] *= scale;
		diffuseColor[1] *= scale;
		diffuseColor[2] *= scale;

		int lightNo = GL.GL_LIGHT0 + getId();

		if (layer == 1) {

			gl.glEnable(lightNo);

			applyPosition(active);

			IDENTITY.setIdentity();

			gl.glLightfv(lightNo, GL.GL_DIFFUSE, diffuseColor);

			gl.glLightfv(lightNo, GL.GL_SPECULAR, diffuseColor);

			gl.glLightfv(lightNo, GL.GL_AMBIENT, BLACK);

			// offset.x, y and z give the constant, linear and quadratic attenuation factors in
			// that order.
			gl.glLightf(lightNo, GL.GL_CONSTANT_ATTENUATION, offset.x);

			gl.glLightf(lightNo, GL.GL_LINEAR_ATTENUATION, offset.y);

			gl.glLightf(lightNo, GL.GL_QUADRATIC_ATTENUATION, offset.z);
		} else if (layer == 0) {

			gl.glEnable(lightNo);

			gl.glLightfv(lightNo, GL.GL_DIFFUSE, BLACK);

			gl.glLightfv(lightNo, GL.GL_SPECULAR, BLACK);

			gl.glLightfv(lightNo, GL.GL_AMBIENT, diffuseColor);

			// A constant factor of 1 with zero linear and quadratic terms means the ambient term
			// has no falloff.
			gl.glLightf(lightNo, GL.GL_CONSTANT_ATTENUATION, 1f);

			gl.glLightf(lightNo, GL.GL_LINEAR_ATTENUATION, 0f);

			gl.glLightf(lightNo, GL.GL_QUADRATIC_ATTENUATION, 0f);
		}
	}

	public void onRender(Renderer active, Matrix4 trans) {

		super.onRender(active, trans);
	}

	/**
	 * GL transforms GL_POSITION by the modelview current at the glLightfv call, so setting
	 * IDENTITY as the model transform first leaves only the camera view applied; GL treats a
	 * fourth value of zero as a directional light and any other as positional.
	 */
	private void applyPosition(Renderer active) {

		tempTransform.copyToArray(position2);

		((JoglRenderer) active).setModelTransform(IDENTITY);

		int lightNo = GL.GL_LIGHT0 + getId();

		((JoglRenderTarget) active.getWindow()).getGL().glLightfv(lightNo,
				GL.GL_POSITION, position2);
	}

}
