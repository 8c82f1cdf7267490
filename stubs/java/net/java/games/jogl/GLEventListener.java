package net.java.games.jogl;

/** Stand-in for the old JOGL API (net.java.games.jogl): the callbacks a GLCanvas or GLPbuffer makes. */
public interface GLEventListener {
	void init(GLDrawable drawable);
	void display(GLDrawable drawable);
	void reshape(GLDrawable drawable, int x, int y, int width, int height);
	void displayChanged(GLDrawable drawable, boolean modeChanged, boolean deviceChanged);
}
