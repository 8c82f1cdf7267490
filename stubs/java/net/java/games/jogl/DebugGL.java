package net.java.games.jogl;

/** Stand-in for the old JOGL API (net.java.games.jogl): the checking GL wrapper; with nothing to check it is the no-op GL. */
public class DebugGL extends NoopGL {
	public DebugGL(GL downstream) { }
}
