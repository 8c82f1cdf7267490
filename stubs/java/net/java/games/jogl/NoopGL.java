package net.java.games.jogl;

import java.nio.Buffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the old JOGL API (net.java.games.jogl): the GL and GLU behind every GLCanvas and GLPbuffer.
 * It draws nothing, but hands out object ids, reports every extension, a complete framebuffer,
 * compiled and linked shaders and no error, and reads back the viewport it was given. A linked program
 * reports the uniforms its shaders' sources declare, each at its own location.
 */
class NoopGL implements GL, GLU {
	private static int nextId = 1;
	private final int[] viewport = new int[4];
	/**
	 * Finds every "uniform type name" or "uniform type name[n]" in the source text, even inside
	 * comments or never used, while OpenGL lists only active uniforms.
	 */
	private static final Pattern UNIFORM = Pattern.compile("uniform\\s+(\\w+)\\s+(\\w+)\\s*(?:\\[\\s*(\\d+)\\s*\\])?");
	private static final Map<Integer, String> sources = new HashMap<Integer, String>();
	private static final Map<Integer, List<Integer>> attached = new HashMap<Integer, List<Integer>>();
	/** Per program: the uniforms as {name, type, size, location}. */
	private static final Map<Integer, List<Object[]>> uniforms = new HashMap<Integer, List<Object[]>>();

	private static synchronized int ids(int n) { int first = nextId; nextId += n; return first; }
	private static void fill(int n, int[] out) { int first = ids(n); for (int i = 0; i < n; i++) out[i] = first + i; }

	public void glGenTextures(int n, int[] textures) { fill(n, textures); }
	public void glGenBuffersARB(int n, int[] buffers) { fill(n, buffers); }
	public void glGenFramebuffersEXT(int n, int[] framebuffers) { fill(n, framebuffers); }
	public void glGenRenderbuffersEXT(int n, int[] renderbuffers) { fill(n, renderbuffers); }
	public int glGenLists(int range) { return ids(range); }
	public int glCreateProgramObjectARB() { return ids(1); }
	public int glCreateShaderObjectARB(int shaderType) { return ids(1); }
	/**
	 * Always complete here, whereas OpenGL can report an incomplete framebuffer.
	 */
	public int glCheckFramebufferStatusEXT(int target) { return GL_FRAMEBUFFER_COMPLETE_EXT; }
	public int glGetError() { return GL_NO_ERROR; }
	/**
	 * Every extension counts as available and glGetError reports no error, unlike a real driver.
	 */
	public boolean isExtensionAvailable(String extensionName) { return true; }
	public void glViewport(int x, int y, int width, int height) { viewport[0] = x; viewport[1] = y; viewport[2] = width; viewport[3] = height; }
	/**
	 * Only the viewport and GL_MAX_TEXTURE_UNITS are answered, the latter a fixed 8 rather than
	 * the driver's limit; other queries leave params untouched.
	 */
	public void glGetIntegerv(int pname, int[] params) {
		if (pname == GL_VIEWPORT) System.arraycopy(viewport, 0, params, 0, 4);
		else if (pname == GL_MAX_TEXTURE_UNITS) params[0] = 8;
	}
	/**
	 * Compile and link status read 1 for any source and the info log stays empty, so shaders
	 * OpenGL would reject pass here.
	 */
	public void glGetObjectParameterivARB(int obj, int pname, int[] params) {
		if (pname == GL_OBJECT_ACTIVE_UNIFORMS_ARB) params[0] = uniforms.containsKey(obj) ? uniforms.get(obj).size() : 0;
		else params[0] = pname == GL_OBJECT_COMPILE_STATUS_ARB || pname == GL_OBJECT_LINK_STATUS_ARB ? 1 : 0;
	}
	public void glGetInfoLogARB(int obj, int maxLength, int[] length, byte[] infoLog) { length[0] = 0; }
	/**
	 * Always -1 here, as if no attribute were active.
	 */
	public int glGetAttribLocationARB(int program, String name) { return -1; }
	/**
	 * Finds only name or name[0]; an element such as name[2] gives -1 here, though OpenGL resolves
	 * it.
	 */
	public int glGetUniformLocationARB(int program, String name) {
		if (uniforms.containsKey(program))
			for (Object[] u : uniforms.get(program)) if (name.replace("[0]", "").equals(u[0])) return (Integer) u[3];
		return -1;
	}
	public void glGetActiveUniformARB(int program, int index, int maxLength, int[] length, int[] size, int[] type, byte[] name) {
		Object[] u = uniforms.get(program).get(index);
		byte[] n = ((String) u[0] + ((Integer) u[2] > 1 ? "[0]" : "")).getBytes();
		length[0] = Math.min(n.length, maxLength);
		System.arraycopy(n, 0, name, 0, length[0]);
		type[0] = (Integer) u[1];
		size[0] = (Integer) u[2];
	}
	public void glShaderSourceARB(int shader, int count, String[] string, int[] length) { sources.put(shader, String.join("", string)); }
	public void glAttachObjectARB(int program, int shader) {
		if (!attached.containsKey(program)) attached.put(program, new ArrayList<Integer>());
		attached.get(program).add(shader);
	}
	public void glLinkProgramARB(int program) {
		List<Object[]> list = new ArrayList<Object[]>();
		int location = 0;
		// A uniform declared in two attached shaders is listed twice with two locations, where
		// OpenGL merges it into one.
		for (int shader : attached.get(program)) {
			Matcher m = UNIFORM.matcher(sources.get(shader));
			while (m.find()) {
				int size = m.group(3) == null ? 1 : Integer.parseInt(m.group(3));
				String t = m.group(1);
				// Types other than float and vec2 to vec4, such as samplers and matrices, get 0
				// instead of their GL type.
				int type = t.equals("vec2") ? GL_FLOAT_VEC2 : t.equals("vec3") ? GL_FLOAT_VEC3 : t.equals("vec4") ? GL_FLOAT_VEC4 : t.equals("float") ? GL_FLOAT : 0;
				list.add(new Object[] { m.group(2), type, size, location });
				location += size;
			}
		}
		uniforms.put(program, list);
	}

	/** Maps an object point through model-view, projection and viewport, as gluProject does. */
	public boolean gluProject(double objX, double objY, double objZ, double[] model, double[] proj, int[] view, double[] winX, double[] winY, double[] winZ) {
		double[] in = { objX, objY, objZ, 1 }, eye = new double[4], clip = new double[4];
		for (int r = 0; r < 4; r++)
			for (int c = 0; c < 4; c++) eye[r] += model[c * 4 + r] * in[c];
		for (int r = 0; r < 4; r++)
			for (int c = 0; c < 4; c++) clip[r] += proj[c * 4 + r] * eye[c];
		if (clip[3] == 0) return false;
		winX[0] = view[0] + view[2] * (clip[0] / clip[3] + 1) / 2;
		winY[0] = view[1] + view[3] * (clip[1] / clip[3] + 1) / 2;
		winZ[0] = (clip[2] / clip[3] + 1) / 2;
		return true;
	}
	public int gluBuild2DMipmaps(int target, int components, int width, int height, int format, int type, byte[] data) { return 0; }
	public int gluBuild2DMipmaps(int target, int components, int width, int height, int format, int type, int[] data) { return 0; }

	public void glActiveTexture(int texture) { }
	public void glBegin(int mode) { }
	public void glBindBufferARB(int target, int buffer) { }
	public void glBindFramebufferEXT(int target, int framebuffer) { }
	public void glBindRenderbufferEXT(int target, int renderbuffer) { }
	public void glBindTexture(int target, int texture) { }
	public void glBlendColor(float r, float g, float b, float a) { }
	public void glBlendEquation(int mode) { }
	public void glBlendFunc(int sfactor, int dfactor) { }
	public void glBufferData(int target, int size, int[] data, int usage) { }
	public void glBufferDataARB(int target, int size, Buffer data, int usage) { }
	public void glCallList(int list) { }
	public void glClear(int mask) { }
	public void glClearColor(float r, float g, float b, float a) { }
	public void glClientActiveTexture(int texture) { }
	public void glColor3f(float r, float g, float b) { }
	public void glColor4f(float r, float g, float b, float a) { }
	public void glCompileShaderARB(int shader) { }
	public void glCompressedTexImage2D(int target, int level, int internalformat, int width, int height, int border, int imageSize, byte[] data) { }
	public void glCopyTexImage2D(int target, int level, int internalformat, int x, int y, int width, int height, int border) { }
	public void glCopyTexSubImage2D(int target, int level, int xoffset, int yoffset, int x, int y, int width, int height) { }
	public void glDeleteFramebuffersEXT(int n, int[] framebuffers) { }
	public void glDeleteLists(int list, int range) { }
	public void glDeleteRenderbuffersEXT(int n, int[] renderbuffers) { }
	public void glDeleteObjectARB(int obj) { }
	public void glDeleteTextures(int n, int[] textures) { }
	public void glDepthFunc(int func) { }
	public void glDepthMask(boolean flag) { }
	public void glDisable(int cap) { }
	public void glDisableClientState(int array) { }
	public void glDisableVertexAttribArrayARB(int index) { }
	public void glDrawArrays(int mode, int first, int count) { }
	public void glDrawElements(int mode, int count, int type, Buffer indices) { }
	public void glDrawElements(int mode, int count, int type, int[] indices) { }
	public void glEnable(int cap) { }
	public void glEnableClientState(int array) { }
	public void glEnableVertexAttribArrayARB(int index) { }
	public void glEnd() { }
	public void glEndList() { }
	public void glFinish() { }
	public void glFlush() { }
	public void glFogf(int pname, float param) { }
	public void glFogfv(int pname, float[] params) { }
	public void glFogi(int pname, int param) { }
	public void glFramebufferRenderbufferEXT(int target, int attachment, int renderbuffertarget, int renderbuffer) { }
	public void glFramebufferTexture2DEXT(int target, int attachment, int textarget, int texture, int level) { }
	public void glGetActiveAttribARB(int program, int index, int maxLength, int[] length, int[] size, int[] type, byte[] name) { }
	/**
	 * This and glGetFloatv fill nothing, so matrix queries leave the caller's array as it was,
	 * unlike OpenGL.
	 */
	public void glGetDoublev(int pname, double[] params) { }
	public void glGetFloatv(int pname, float[] params) { }
	public void glGetLightfv(int light, int pname, float[] params) { }
	public void glLightModelfv(int pname, float[] params) { }
	public void glLightf(int light, int pname, float param) { }
	public void glLightfv(int light, int pname, float[] params) { }
	public void glLoadIdentity() { }
	public void glLoadMatrixf(float[] m) { }
	public void glMatrixMode(int mode) { }
	public void glMultMatrixf(float[] m) { }
	public void glMultiTexCoord2fARB(int target, float s, float t) { }
	public void glNewList(int list, int mode) { }
	public void glNormal3f(float nx, float ny, float nz) { }
	public void glNormalPointer(int type, int stride, Buffer ptr) { }
	public void glNormalPointerEXT(int type, int stride, int count, Buffer ptr) { }
	public void glPixelStorei(int pname, int param) { }
	public void glPopAttrib() { }
	public void glPopMatrix() { }
	public void glPushAttrib(int mask) { }
	public void glPushMatrix() { }
	public void glReadPixels(int x, int y, int width, int height, int format, int type, int[] pixels) { }
	public void glRenderbufferStorageEXT(int target, int internalformat, int width, int height) { }
	public void glScissor(int x, int y, int width, int height) { }
	public void glTexCoord2f(float s, float t) { }
	public void glTexCoordPointer(int size, int type, int stride, Buffer ptr) { }
	public void glTexCoordPointerEXT(int size, int type, int stride, int count, Buffer ptr) { }
	public void glTexEnvf(int target, int pname, float param) { }
	public void glTexEnvi(int target, int pname, int param) { }
	public void glTexGeni(int coord, int pname, int param) { }
	public void glTexImage2D(int target, int level, int internalformat, int width, int height, int border, int format, int type, byte[] pixels) { }
	public void glTexImage2D(int target, int level, int internalformat, int width, int height, int border, int format, int type, int[] pixels) { }
	public void glTexParameterf(int target, int pname, float param) { }
	public void glTexParameteri(int target, int pname, int param) { }
	public void glUniform1fARB(int location, float v0) { }
	public void glUniform1iARB(int location, int v0) { }
	public void glUniform2fARB(int location, float v0, float v1) { }
	public void glUniform3fARB(int location, float v0, float v1, float v2) { }
	public void glUniform4fARB(int location, float v0, float v1, float v2, float v3) { }
	public void glUseProgramObjectARB(int program) { }
	public void glVertex3f(float x, float y, float z) { }
	public void glVertexAttribPointerARB(int index, int size, int type, boolean normalized, int stride, Buffer pointer) { }
	public void glVertexPointer(int size, int type, int stride, Buffer ptr) { }
	public void glVertexPointerEXT(int size, int type, int stride, int count, Buffer ptr) { }
}
