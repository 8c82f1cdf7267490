package net.java.games.jogl;

/** Stand-in for the old JOGL API (net.java.games.jogl): an offscreen drawable whose display() runs its listeners. */
public interface GLPbuffer extends GLDrawable {
	void addGLEventListener(GLEventListener l);
	void display();
}
