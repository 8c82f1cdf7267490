/*
 * Holds process-wide OpenGL capability flags and records which texture units have 2D texturing
 * enabled. initCaps queries the extension strings once; with multitexture it also reads the unit
 * count, capped at the sixteen entries of textureUnitIds. The enable and disable methods select a
 * unit, switch GL_TEXTURE_2D and keep the flag array and enabledUnitCount in step, so they need
 * initCaps to have found multitexture first.
 */
package com.dornetor.theatre3.o3.renderer.jogl;

import net.java.games.jogl.GL;

public class GLCaps {

	/**
	 * Stays -1 until initCaps finds multitexture, so disableAllTextureUnits loops zero times
	 * before then.
	 */
	public static int maxTextureUnits = -1;

	public static boolean hasTextureEnvCombine = false;

	public static boolean hasMultitexture = false;

	public static boolean hasVertexProgram = false;

	public static boolean hasFragmentProgram = false;

	public static boolean hasCubeMap = false;

	public static boolean hasDepthTexture = false;

	public static boolean hasShadow = false;

	public static boolean hasVertexBufferObject = false;

	public static boolean hasFogCoord = false;

	/**
	 * Index i holds the enum for unit i; the length of 16 caps maxTextureUnits and sizes the
	 * per-unit arrays.
	 */
	public static final int[] textureUnitIds = { GL.GL_TEXTURE0,
			GL.GL_TEXTURE1, GL.GL_TEXTURE2, GL.GL_TEXTURE3, GL.GL_TEXTURE4,
			GL.GL_TEXTURE5, GL.GL_TEXTURE6, GL.GL_TEXTURE7, GL.GL_TEXTURE8,
			GL.GL_TEXTURE9, GL.GL_TEXTURE10, GL.GL_TEXTURE11, GL.GL_TEXTURE12,
			GL.GL_TEXTURE13, GL.GL_TEXTURE14, GL.GL_TEXTURE15 };

	private static int enabledUnitCount = 0;

	/**
	 * Null until initCaps sees GL_ARB_multitexture; enable and disable index it directly, so the
	 * unit must be below 16.
	 */
	private static boolean[] textureUnitEnabled;

	private static boolean initialized = false;

	public static int[] unitBindings = new int[textureUnitIds.length];

	public static String[] unitNames = new String[textureUnitIds.length];

	public static void initCaps(GL gl) {

		if (initialized) return;

		hasMultitexture = gl.isExtensionAvailable("GL_ARB_multitexture");

		hasTextureEnvCombine = gl.isExtensionAvailable("GL_ARB_texture_env_combine");

		hasVertexProgram = gl.isExtensionAvailable("GL_ARB_vertex_program");

		hasFragmentProgram = gl.isExtensionAvailable("GL_ARB_fragment_program");

		hasCubeMap = gl.isExtensionAvailable("GL_ARB_texture_cube_map");

		hasDepthTexture = gl.isExtensionAvailable("GL_ARB_depth_texture");

		hasShadow = gl.isExtensionAvailable("GL_ARB_shadow");

		hasVertexBufferObject = gl.isExtensionAvailable("GL_ARB_vertex_buffer_object");

		hasFogCoord = gl.isExtensionAvailable("GL_EXT_fog_coord");

		if (hasMultitexture) {

			int[] arr = new int[1];

			gl.glGetIntegerv(GL.GL_MAX_TEXTURE_UNITS, arr);

			maxTextureUnits = arr[0];

			// A driver reporting 32 units is cut to 16, so loops over maxTextureUnits stay inside
			// textureUnitEnabled.
			if (maxTextureUnits > textureUnitIds.length) maxTextureUnits = textureUnitIds.length;

			textureUnitEnabled = new boolean[textureUnitIds.length];

			for (int i = 0; i < maxTextureUnits; i++)
				textureUnitEnabled[i] = false;
		}

		initialized = true;
	}

	public static void bindTexture(int texture, int unit, GL gl) {

		activateTextureUnit(unit, gl);

		gl.glBindTexture(GL.GL_TEXTURE_2D, texture);
	}

	public static boolean isInitialized() {

		return initialized;
	}

	public static void enableTextureUnit(int unit, GL gl) {

		gl.glActiveTexture(GL.GL_TEXTURE0 + unit);

		gl.glEnable(GL.GL_TEXTURE_2D);

		// Enabling an already enabled unit reissues the GL calls but does not count it twice.
		if (!textureUnitEnabled[unit]) {

			textureUnitEnabled[unit] = true;

			enabledUnitCount++;
		}
	}

	/**
	 * Leaves textureUnitEnabled and enabledUnitCount untouched, so a unit reached through
	 * bindTexture is not counted as enabled.
	 */
	public static void activateTextureUnit(int unit, GL gl) {

		gl.glActiveTexture(GL.GL_TEXTURE0 + unit);

		gl.glEnable(GL.GL_TEXTURE_2D);
	}

	public static void disableTextureUnit(int unit, GL gl) {

		gl.glActiveTexture(GL.GL_TEXTURE0 + unit);

		gl.glDisable(GL.GL_TEXTURE_2D);

		if (textureUnitEnabled[unit]) {

			textureUnitEnabled[unit] = false;

			enabledUnitCount--;
		}
	}

	public static void disableAllTextureUnits(GL gl) {

		for (int i = 0; i < maxTextureUnits; i++) {

			// Clearing the flag first makes disableTextureUnit skip its decrement; the count is
			// set to zero once, after the loop.
			textureUnitEnabled[i] = false;

			disableTextureUnit(i, gl);
		}
		enabledUnitCount = 0;
	}

	public static int getEnabledUnitCount() {

		return enabledUnitCount;
	}

}
