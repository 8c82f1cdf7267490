package net.java.games.jogl;

/** Stand-in for the old JOGL API (net.java.games.jogl): a surface with a GL and GLU. */
public interface GLDrawable {
	GL getGL();
	GLU getGLU();
	GLPbuffer createOffscreenDrawable(GLCapabilities caps, int width, int height);
}
