package net.java.games.jogl;

import java.awt.Canvas;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the old JOGL API (net.java.games.jogl): an AWT Canvas that draws nothing. Once realised
 * (addNotify) it calls its listeners' init() and reshape(); each display() calls their display().
 */
public class GLCanvas extends Canvas implements GLDrawable {
	private final NoopGL gl = new NoopGL();
	private final List<GLEventListener> listeners = new CopyOnWriteArrayList<GLEventListener>();
	private boolean realised = false;

	GLCanvas() { }

	public void addGLEventListener(GLEventListener l) { listeners.add(l); }
	public void removeGLEventListener(GLEventListener l) { listeners.remove(l); }

	public void addNotify() {
		super.addNotify();
		if (realised) return;
		realised = true;
		for (GLEventListener l : listeners) {
			l.init(this);
			l.reshape(this, 0, 0, getWidth(), getHeight());
		}
	}

	public void display() {
		for (GLEventListener l : listeners)
			l.display(this);
	}

	public GL getGL() { return gl; }
	public GLU getGLU() { return gl; }
	public GLPbuffer createOffscreenDrawable(GLCapabilities caps, int width, int height) { return new Pbuffer(); }
	public void setAutoSwapBufferMode(boolean on) { }
	public void setNoAutoRedrawMode(boolean on) { }
	public void swapBuffers() { }

	/** Offscreen drawable: its first display() calls the listeners' init(), every display() their display(). */
	private static class Pbuffer implements GLPbuffer {
		private final NoopGL gl = new NoopGL();
		private final List<GLEventListener> listeners = new CopyOnWriteArrayList<GLEventListener>();
		private boolean initialised = false;

		public void addGLEventListener(GLEventListener l) { listeners.add(l); }
		public void display() {
			for (GLEventListener l : listeners) {
				if (!initialised) l.init(this);
				l.display(this);
			}
			initialised = true;
		}
		public GL getGL() { return gl; }
		public GLU getGLU() { return gl; }
		public GLPbuffer createOffscreenDrawable(GLCapabilities caps, int width, int height) { return new Pbuffer(); }
	}
}
