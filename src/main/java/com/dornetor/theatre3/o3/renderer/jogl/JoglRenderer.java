/*
 * Implements the renderer on a JOGL context; getGL reads it from the JoglRenderTarget that
 * createWindow stores, so GL calls need that window first. Factory methods return JOGL-backed
 * cameras, lights, materials, textures and vertex arrays. setView caches the camera matrix,
 * setModelTransform rebuilds the modelview from that cache for each object, and flushQueue replays
 * enqueued draws in order through transform, material, shader and draw. Other methods handle
 * framebuffer objects with depth renderbuffers, scissor rectangles, fog, lights, pixel reads and
 * texture upload.
 */
package com.dornetor.theatre3.o3.renderer.jogl;

import com.dornetor.theatre3.graphics.renderer.Bone;
import com.dornetor.theatre3.graphics.renderer.Camera;
import com.dornetor.theatre3.graphics.renderer.Emitter;
import com.dornetor.theatre3.graphics.renderer.Model;
import com.dornetor.theatre3.graphics.renderer.PrimitiveDrawer;
import com.dornetor.theatre3.graphics.renderer.RenderItem;
import com.dornetor.theatre3.graphics.renderer.RenderWindow;
import com.dornetor.theatre3.graphics.renderer.Renderable;
import com.dornetor.theatre3.graphics.renderer.Renderer;
import com.dornetor.theatre3.graphics.renderer.Sprite;
import com.dornetor.theatre3.graphics.renderer.Texture;
import com.dornetor.theatre3.graphics.renderer.VertexBuffer;
import com.dornetor.theatre3.o3.renderer.shader.Shader;
import com.dornetor.theatre3.o3.renderer.shader.ShaderManager;
import com.dornetor.theatre3.o3.renderer.jogl.glsl.GLSLManager;
import com.dornetor.theatre3.loading.dds.DdsLoader;
import com.dornetor.theatre3.log.Log;
import com.dornetor.theatre3.math.Matrix4;
import com.dornetor.theatre3.math.Vector4;
import com.dornetor.theatre3.model.Rgba;

import java.awt.Container;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;

import net.java.games.jogl.GL;
import net.java.games.jogl.GLU;

public class JoglRenderer extends Renderer {

	/**
	 * Shared by all renderer instances and built lazily by getDrawer around the first renderer
	 * that asks for it.
	 */
	protected static JoglPrimitiveDrawer drawer = null;

	/**
	 * One pending draw recorded by enqueue and replayed by flushQueue.
	 */
	public class DeferredDraw {
		public RenderItem item;
		public Matrix4 transform;
		public Model material;

		public DeferredDraw(RenderItem item, Matrix4 transform, Model material) {
			this.item = item;
			this.transform = transform;
			this.material = material;
		}
	}

	/**
	 * Scratch arrays for matrix conversion; GL copies the values when a matrix is loaded, so each
	 * call may overwrite them.
	 */
	private float[] textureMatrix = new float[16];
	private float[] projectionMatrix = new float[16];
	private float[] currentMatrix = new float[16];
	/**
	 * Camera matrix as last loaded by setView; all zeros until the first setView inside a
	 * callback.
	 */
	private float[] modelViewMatrix = new float[16];

	/**
	 * First-in, first-out list of DeferredDraw entries, emptied by flushQueue.
	 */
	private LinkedList deferredQueue = new LinkedList();

	/**
	 * Depth renderbuffer id by framebuffer id, for deleteFramebuffer. The colour texture is
	 * deleted by its owner.
	 */
	private HashMap depthRenderbuffers = new HashMap();

	public Bone createState() {

		return new Bone();
	}

	public Emitter createBuffer(int type) {

		return new Emitter(type);
	}

	public Camera createCamera() {

		return new JoglCamera(this);
	}

	public Sprite createItem(int type) {

		return new JoglLight(type, this);
	}

	public Model createScene() {

		return new Material();
	}

	public Texture createTexture(BufferedImage image) {

		return new JoglTexture(this, image);
	}

	public Texture createTextureFromImage(BufferedImage image) {

		Texture texture = createTexture(image);

		// Non-power-of-two images are rescaled first; the texture is then configured and handed to
		// queueTexture rather than uploaded here.
		if (!texture.isPowerOfTwo()) texture.rescale(true);

		texture.setImage(image);
		texture.visible = false;
		texture.setWrapS(true);
		texture.setMipmaps(false);
		texture.setMinFilter(1);

		queueTexture(texture);

		return texture;
	}

	public Texture createTextureFromSource(DdsLoader source) {

		return new JoglTexture(this, source);
	}

	public VertexBuffer createMeshFromArray(float[] data) {

		return new JoglFloatData(data);
	}

	public RenderItem createRenderTarget(int axis1, int axis2, boolean swap1,
			boolean swap2) {

		return new JoglVertexArray(axis1, axis2, swap1, swap2);
	}

	public RenderWindow createWindow(Container parent, Renderable callback) {

		// shaderManager is set before the render target exists.
		createPlayerFactory();

		context = new JoglRenderTarget(parent, this, callback);

		return context;
	}

	/**
	 * Returns {framebuffer id, colour texture id}. The framebuffer, texture and renderbuffer stay
	 * bound afterwards, so drawing goes into the new framebuffer until bindFramebuffer switches.
	 */
	public int[] createFramebuffer(int width, int height) {

		int[] fbos = new int[1];
		int[] rbos = new int[1];
		int[] tex = new int[1];
		int texId = 0;
		GL gl = getGL();

		gl.glGenFramebuffersEXT(1, fbos); // create FBO
		gl.glGenRenderbuffersEXT(1, rbos); // create renderbuffer

		gl.glGenTextures(1, tex); // create texture
		texId = tex[0];

		gl.glBindFramebufferEXT(GL.GL_FRAMEBUFFER_EXT, fbos[0]);

		gl.glBindTexture(GL.GL_TEXTURE_2D, texId);
		gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER,
				GL.GL_LINEAR);
		gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER,
				GL.GL_LINEAR);
		// Null data allocates width by height RGBA8 storage without uploading pixels; the texture
		// gets content only when rendered into.
		gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, GL.GL_RGBA8, width, height, 0,
				GL.GL_RGBA, GL.GL_UNSIGNED_BYTE, (byte[]) null);

		// Attach the texture as a color attachment
		gl.glFramebufferTexture2DEXT(GL.GL_FRAMEBUFFER_EXT,
				GL.GL_COLOR_ATTACHMENT0_EXT, GL.GL_TEXTURE_2D, texId, 0);

		gl.glBindRenderbufferEXT(GL.GL_RENDERBUFFER_EXT, rbos[0]);
		// Depth storage matches the colour texture's size, so depth testing works while drawing
		// into the framebuffer.
		gl.glRenderbufferStorageEXT(GL.GL_RENDERBUFFER_EXT,
				GL.GL_DEPTH_COMPONENT24, width, height);
		gl.glFramebufferRenderbufferEXT(GL.GL_FRAMEBUFFER_EXT,
				GL.GL_DEPTH_ATTACHMENT_EXT, GL.GL_RENDERBUFFER_EXT, rbos[0]);

		// The status is only logged; the ids are returned even when the framebuffer is incomplete
		// or unsupported.
		int status = gl.glCheckFramebufferStatusEXT(GL.GL_FRAMEBUFFER_EXT);

		if (status == GL.GL_FRAMEBUFFER_COMPLETE_EXT) {
			Log.info("FBO status = COMPLETE");
		} else if (status == GL.GL_FRAMEBUFFER_UNSUPPORTED_EXT) {
			Log.info("FBO status = UNSUPPORTED");
		} else {
			Log.info("FBO status = UNKNOWN (" + status + ")");
		}

		Log.info("FBO bound to texture id = " + texId + " width = " + width
				+ " height = " + height);

		int[] idArray = new int[2];

		idArray[0] = fbos[0];
		idArray[1] = texId;

		// Keyed by framebuffer id so deleteFramebuffer can find and free the depth renderbuffer.
		depthRenderbuffers.put(new Integer(fbos[0]), new Integer(rbos[0]));

		return idArray;
	}

	/**
	 * index is element 0 of createFramebuffer's result; an id missing from the map deletes only
	 * the framebuffer.
	 */
	public void deleteFramebuffer(int index) {

		Integer renderbuffer = (Integer) depthRenderbuffers.remove(new Integer(index));

		if (renderbuffer != null) {
			getGL().glDeleteRenderbuffersEXT(1, new int[] { renderbuffer.intValue() });
		}

		getGL().glDeleteFramebuffersEXT(1, new int[] { index });
	}

	/**
	 * Id 0 selects the window's default framebuffer again.
	 */
	public void bindFramebuffer(int index) {

		getGL().glBindFramebufferEXT(GL.GL_FRAMEBUFFER_EXT, index);
	}

	public ShaderManager createPlayerFactory() {

		shaderManager = GLSLManager.getInstance();

		return shaderManager;
	}

	public PrimitiveDrawer getDrawer() {

		if (drawer == null) drawer = new JoglPrimitiveDrawer(this);

		return drawer;
	}

	public void setClearColor(Rgba cameraColor) {

		getGL().glClearColor(cameraColor.components[0],
				cameraColor.components[1], cameraColor.components[2],
				cameraColor.components[3]);
	}

	public void beginFrame() {

		// glClear leaves depth untouched while the depth mask is false, so the mask is turned on
		// before clearing.
		getGL().glDepthMask(true);

		getGL().glClear(
				GL.GL_COLOR_BUFFER_BIT | GL.GL_DEPTH_BUFFER_BIT);
	}

	public void clearDepth() {

		getGL().glDepthMask(true);

		getGL().glClear(GL.GL_DEPTH_BUFFER_BIT);
	}

	public void endFrame() {

		getGL().glFlush();

		// glFinish blocks until every issued GL command has completed, so endFrame returns only
		// after the frame is drawn.
		getGL().glFinish();
	}

	/**
	 * Each object starts from the camera matrix cached by setView, not from whatever is
	 * currently loaded, so transforms never accumulate.
	 */
	public void setModelTransform(Matrix4 transform) {

		getGL().glMatrixMode(GL.GL_MODELVIEW);

		getGL().glLoadMatrixf(modelViewMatrix);

		// Right-multiplies, so the resulting modelview is view times transform.
		getGL()
				.glMultMatrixf(
						MatrixConverter.toFloats(transform,
								textureMatrix));
	}

	public void setTextureMatrix(int type, Matrix4 sceneState) {

		// Types above 7 share GL_MATRIX7_ARB, so type 9 selects the same matrix as 7; a negative
		// type matches no case and the load goes into whatever matrix mode is current.
		if (type > 7) type = 7;

		switch (type) {

		case 0:

			getGL().glMatrixMode(GL.GL_MATRIX0_ARB);

			break;

		case 1:

			getGL().glMatrixMode(GL.GL_MATRIX1_ARB);

			break;

		case 2:

			getGL().glMatrixMode(GL.GL_MATRIX2_ARB);

			break;

		case 3:

			getGL().glMatrixMode(GL.GL_MATRIX3_ARB);

			break;

		case 4:

			getGL().glMatrixMode(GL.GL_MATRIX4_ARB);

			break;

		case 5:

			getGL().glMatrixMode(GL.GL_MATRIX5_ARB);

			break;

		case 6:

			getGL().glMatrixMode(GL.GL_MATRIX6_ARB);

			break;

		case 7:

			getGL().glMatrixMode(GL.GL_MATRIX7_ARB);

			break;
		}

		// With a null matrix only the matrix mode changes.
		if (sceneState != null)
			getGL().glLoadMatrixf(
					MatrixConverter.toFloats(sceneState, textureMatrix));
	}

	public void setProjection(Matrix4 projection) {

		// Outside the render target's callback the call returns without touching GL.
		if (!((JoglRenderTarget) context).isInCallback()) return;

		getGL().glMatrixMode(GL.GL_PROJECTION);

		getGL().glLoadIdentity();

		getGL().glLoadMatrixf(
				MatrixConverter.toFloats(projection, projectionMatrix));
	}

	/**
	 * Reads back the current GL projection matrix into a new Matrix4.
	 */
	public Matrix4 getBackBuffer() {

		getGL().glGetFloatv(GL.GL_PROJECTION_MATRIX, currentMatrix);

		return MatrixConverter.toMatrix(currentMatrix, new Matrix4());
	}

	/**
	 * The matrix is also kept in modelViewMatrix, which setModelTransform reloads for each object.
	 */
	public void setView(Matrix4 view) {

		if (!((JoglRenderTarget) context).isInCallback()) return;

		getGL().glMatrixMode(GL.GL_MODELVIEW);

		getGL().glLoadIdentity();

		getGL().glLoadMatrixf(
				MatrixConverter.toFloats(view, modelViewMatrix));
	}

	/**
	 * Returns the current modelview, which after setModelTransform includes the last object's
	 * transform.
	 */
	public Matrix4 getRenderTarget() {

		getGL().glGetFloatv(GL.GL_MODELVIEW_MATRIX, currentMatrix);

		return MatrixConverter.toMatrix(currentMatrix, new Matrix4());
	}

	/**
	 * model must be a Material, the type createScene returns.
	 */
	public void renderScene(Model model) {

		((Material) model).applyState(getGL());
	}

	/**
	 * Projects point.x, y and z through the current modelview, projection and viewport to window
	 * coordinates; point.w is ignored and the result's w is fixed at 1.
	 */
	public Vector4 projectPoint(Vector4 point) {

		double[] mv = new double[16];
		double[] proj = new double[16];
		// These starting values are overwritten by the glGetIntegerv query below.
		int[] view = new int[] { 0, 0, 1, 1 };
		double[] sx = new double[1];
		double[] sy = new double[1];
		double[] sz = new double[1];

		getGL().glGetDoublev(GL.GL_MODELVIEW_MATRIX, mv);
		getGL().glGetDoublev(GL.GL_PROJECTION_MATRIX, proj);
		getGL().glGetIntegerv(GL.GL_VIEWPORT, view);

		getGLU().gluProject(point.x, point.y, point.z, mv, proj, view, sx, sy, sz);

		return new Vector4((float) sx[0], (float) sy[0], (float) sz[0], 1.0f);
	}

	public void setRenderTarget(RenderItem item) {

		Shader shader = getShaderManager()
				.getCurrentShader();

		// An active shader draws the item itself; without one the item must be a JoglVertexArray
		// and draws itself.
		if (shader != null)
			shader.applyTarget(this, item);
		else
			((JoglVertexArray) item).draw(this);
	}

	public void drawItem(Sprite sprite) {

		queueItem(sprite);
	}

	/**
	 * Applies the sprite's GL light state at once; no list of sprites is kept.
	 */
	public void queueItem(Sprite sprite) {

		sprite.applyParent(this);
	}

	public void prepareItem(Sprite sprite) {

		// Turns off the GL light numbered by the sprite's id, the same numbering JoglLight uses.
		getGL().glDisable(sprite.getId() + GL.GL_LIGHT0);
	}

	/**
	 * Only the scissor rectangle changes; the GL viewport is left as it is, and scissoring stays
	 * on until resetDevice.
	 */
	public void setViewport(int x, int y, int width, int height) {

		int[] vr = new int[4];

		GL gl = getGL();

		gl.glGetIntegerv(GL.GL_VIEWPORT, vr);

		gl.glEnable(GL.GL_SCISSOR_TEST);

		// Flips y from top-left to GL's bottom-left. With viewport (0,0,800,600), x 10, width 200
		// and height 100, the scissor is x 10, y 500, w 200, h 100.
		gl.glScissor(x, vr[3] + vr[1] - height, width, height);
	}

	/**
	 * With a 900x700 viewport, x = 1 gives 1 * 900 / 4.5 = 200 and y = 1 gives 1 * 700 / 3.5 =
	 * 200.
	 */
	public void setClearColor(float x, float y, float width, float height) {

		// The int casts truncate, so with width 900 an x of 0.504 gives 100.8 and becomes 100.
		int[] vr = new int[4];

		getGL().glGetIntegerv(GL.GL_VIEWPORT, vr);

		// scale from a 4.5 x 3.5 reference area to the viewport size
		setViewport((int) (x * vr[2] / 4.5f), (int) (y * vr[3] / 3.5f),
				(int) (width * vr[2] / 4.5f), (int) (height * vr[3] / 3.5f));
	}

	public void resetDevice() {

		getGL().glDisable(GL.GL_SCISSOR_TEST);
	}

	/**
	 * Copies a texture-sized block from the lower-left corner of the current read buffer into the
	 * bound texture, replacing its level 0 as RGBA.
	 */
	public void setActiveTexture(Texture texture) {

		getGL().glBindTexture(GL.GL_TEXTURE_2D, texture.getIndex());

		getGL().glCopyTexImage2D(GL.GL_TEXTURE_2D, 0, GL.GL_RGBA, 0, 0,
				texture.getSize().getIntX(), texture.getSize().getIntY(), 0);
	}

	public boolean readPixels(int x, int y, int width, int height, int[] data) {

		// Each int holds one pixel, so a 4 by 3 region needs at least 12 entries; a shorter array
		// returns false without reading.
		if (data.length < width * height)
			return false;
		else
			getGL().glReadPixels(x, y, width, height, GL.GL_BGRA,
					GL.GL_UNSIGNED_BYTE, data);

		// glGetError reports a flag that any GL call since the last check may have set, not only
		// glReadPixels.
		if (getGL().glGetError() == GL.GL_NO_ERROR)
			return true;
		else
			return false;
	}

	public void enqueue(RenderItem item, Matrix4 transform, Model material) {

		// The transform and material are stored by reference, so changing them before flushQueue
		// changes what is drawn.
		deferredQueue.addLast(new DeferredDraw(item, transform, material));
	}

	public void flushQueue() {

		for (ListIterator i = deferredQueue.listIterator(); i.hasNext();) {

			DeferredDraw en = (DeferredDraw) i.next();

			// Each entry is removed before it is drawn, so the queue is empty once the loop ends.
			i.remove();

			// The order is transform, material state, shader, then the draw; setRenderTarget picks
			// its path from the current shader.
			setModelTransform(en.transform);

			renderScene(en.material);

			loadShader(en.material);

			setRenderTarget(en.item);
		}
	}

	public final GL getGL() {

		// Casts the context to JoglRenderTarget, so this works only once such a window is set.
		return ((JoglRenderTarget) context).getGL();
	}

	public final GLU getGLU() {

		return ((JoglRenderTarget) context).getGLU();
	}

	/**
	 * A texture without a GL name gets a free texture slot first.
	 */
	public void uploadTextureNow(Texture texture) {

		if (!texture.hasIndex()) texture.setIndex(allocateTextureSlot());

		texture.uploadTo(this);

		texture.attach(this);
	}

	/**
	 * Unlike uploadTextureNow this assigns no slot, so the texture must already have an index.
	 */
	public void bindTextureNow(Texture texture) {

		texture.uploadTo(this);

		texture.attach(this);
	}

	public void unbindTexture(Texture texture) {

		((JoglTexture) texture).dispose();

		// The index is read after dispose and its slot released for reuse.
		releaseTextureSlot(texture.getIndex());
	}

	public void resetState() {

		// For each unused entry in textureSlots the GL light with the same number is disabled.
		for (int i = 0; i < textureSlots.count(); i++) {

			if (!textureSlots.isUsed(i)) getGL().glDisable(i + GL.GL_LIGHT0);
		}
	}

	public void clearBuffers() {

		getGL().glDisable(GL.GL_FOG);
	}

	public void applyVertexBuffer(Emitter v) {

		// A null emitter turns fog off.
		if (v == null)
			clearBuffers();
		else {

			float[] fogColor = new float[4];

			fogColor[0] = v.getTransform().x;
			fogColor[1] = v.getTransform().y;
			fogColor[2] = v.getTransform().z;
			fogColor[3] = v.getTransform().w;

			// MODE_NONE gives linear fog, MODE_LINEAR exponential and MODE_BILLBOARD squared
			// exponential; GL uses density only in the exponential modes and start and end only in
			// linear mode. Any other mode keeps the previous fog mode but still sets the colour
			// and enables fog.
			if (v.getMode() == Emitter.MODE_NONE) {

				getGL().glFogi(GL.GL_FOG_MODE, GL.GL_LINEAR);

				getGL().glFogf(GL.GL_FOG_DENSITY, v.getScale());

				getGL().glFogf(GL.GL_FOG_START, v.getOffsetX());

				getGL().glFogf(GL.GL_FOG_END, v.getOffsetY());
			} else if (v.getMode() == Emitter.MODE_LINEAR) {

				getGL().glFogi(GL.GL_FOG_MODE, GL.GL_EXP);

				getGL().glFogf(GL.GL_FOG_DENSITY, v.getScale());

				getGL().glFogf(GL.GL_FOG_START, v.getOffsetX());

				getGL().glFogf(GL.GL_FOG_END, v.getOffsetY());
			} else if (v.getMode() == Emitter.MODE_BILLBOARD) {

				getGL().glFogi(GL.GL_FOG_MODE, GL.GL_EXP2);

				getGL().glFogf(GL.GL_FOG_DENSITY, v.getScale());

				getGL().glFogf(GL.GL_FOG_START, v.getOffsetX());

				getGL().glFogf(GL.GL_FOG_END, v.getOffsetY());
			}

			getGL().glFogfv(GL.GL_FOG_COLOR, fogColor);

			getGL().glEnable(GL.GL_FOG);
		}
	}

	public void flushState() {

		// Disables the GL light for each unused entry in lights and leaves used lights as they
		// are.
		for (int i = 0; i < lights.count(); i++) {

			if (!lights.isUsed(i)) getGL().glDisable(i + GL.GL_LIGHT0);
		}
	}

}
