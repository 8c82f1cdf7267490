package net.java.games.jogl;

/** Stand-in for the old JOGL API (net.java.games.jogl): the GLU calls the engine uses. */
public interface GLU {
	boolean gluProject(double objX, double objY, double objZ, double[] model, double[] proj, int[] view, double[] winX, double[] winY, double[] winZ);
	int gluBuild2DMipmaps(int target, int components, int width, int height, int format, int type, byte[] data);
	int gluBuild2DMipmaps(int target, int components, int width, int height, int format, int type, int[] data);
}
