package net.java.games.jogl;

/** Stand-in for the old JOGL API (net.java.games.jogl): makes canvases backed by the no-op GL. */
public class GLDrawableFactory {
	private static final GLDrawableFactory factory = new GLDrawableFactory();

	public static GLDrawableFactory getFactory() { return factory; }

	public GLCanvas createGLCanvas(GLCapabilities caps) { return new GLCanvas(); }
}
