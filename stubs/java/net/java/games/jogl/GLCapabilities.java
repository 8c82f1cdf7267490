package net.java.games.jogl;

/** Stand-in for the old JOGL API (net.java.games.jogl): the requested pixel format, which the no-op GL ignores. */
public class GLCapabilities {
	public void setDepthBits(int bits) { }
	public void setRedBits(int bits) { }
	public void setGreenBits(int bits) { }
	public void setBlueBits(int bits) { }
	public void setAlphaBits(int bits) { }
	public void setStencilBits(int bits) { }
	public void setNumSamples(int samples) { }
	public void setHardwareAccelerated(boolean on) { }
	public void setDoubleBuffered(boolean on) { }
	public void setSampleBuffers(boolean on) { }
}
