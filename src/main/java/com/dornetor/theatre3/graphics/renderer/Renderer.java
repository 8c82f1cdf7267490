package com.dornetor.theatre3.graphics.renderer;

import com.dornetor.theatre3.engine.O3Settings;
import com.dornetor.theatre3.log.Log;
import com.dornetor.theatre3.math.Matrix4;
import com.dornetor.theatre3.o3.renderer.jogl.JoglRenderer;
import com.dornetor.theatre3.o3.renderer.shader.Shader;
import com.dornetor.theatre3.o3.renderer.shader.ShaderManager;
import com.dornetor.theatre3.render3d.scene.StaticMatrixNode;

import java.awt.Container;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;

/**
 * The render system: draws into the RenderWindow made by createWindow and creates the objects it
 * draws. Textures are queued and uploaded by flushPending inside the window's render callback.
 */
public abstract class Renderer implements RendererFactory {

	/**
	 * Bone matrix slots, filled by SkinnedMesh before it deforms.
	 */
	public static Matrix4[] boneMatrices = new Matrix4[256];

	/**
	 * Release queue: textures added here are unbound by the next flushPending.
	 */
	public ObjectList releasedTextures = new ObjectList();

	protected RenderWindow context = null;
	protected ShaderManager shaderManager = null;
	protected Camera camera = null;
	protected boolean immediate = false;
	protected Slots textureSlots = new Slots(O3Settings.getInt("MAX_TEXTURES"));
	protected Slots lights = new Slots(O3Settings.getInt("MAX_LIGHTS"));

	private ObjectList pendingTextures = new ObjectList();
	private StaticMatrixNode renderState = new StaticMatrixNode();

	/**
	 * Used/free flags of a fixed number of slots.
	 */
	public static class Slots {
		protected boolean[] used;

		public Slots(int count) { used = new boolean[count]; }

		public int count() { return used.length; }

		public boolean isUsed(int index) { return used[index]; }
	}

	/**
	 * The renderer chosen by O3_RENDERER_IMPL (1 = JOGL), or null for an unknown one.
	 */
	public static Renderer createDefault() {
		if (O3Settings.getInt("O3_RENDERER_IMPL") == 1) return new JoglRenderer();
		Log.error("Unknown O3_RENDERER_IMPL " + O3Settings.getInt("O3_RENDERER_IMPL"));
		return null;
	}

	/**
	 * The default screen's configuration.
	 */
	public static GraphicsConfiguration getDefaultConfiguration() {
		return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
	}

	public RenderWindow getWindow() { return context; }

	public void setCamera(Camera camera) { this.camera = camera; }

	public Camera getCamera() { return camera; }

	public ShaderManager getShaderManager() { return shaderManager; }

	public void setImmediate(boolean immediate) { this.immediate = immediate; }

	public VertexBuffer createMeshOfSize(int size) {
		return createMeshFromArray(new float[size]);
	}

	/**
	 * Queues a texture for upload by the next flushPending.
	 */
	public void queueTexture(Texture texture) {
		pendingTextures.add(texture);
	}

	/**
	 * Uploads the queued textures, unbinds the released ones and loads the queued shaders. Runs
	 * inside the render callback.
	 */
	public void flushPending() {
		while (!pendingTextures.isEmpty()) uploadTextureNow((Texture)pendingTextures.remove(0));
		while (!releasedTextures.isEmpty()) unbindTexture((Texture)releasedTextures.remove(0));
		shaderManager.loadQueued(this);
	}

	/**
	 * Makes the shader named by the model's "shader_name" property current (none when it has no
	 * such loaded shader) and applies the model's settings to it.
	 */
	public void loadShader(Model model) {
		if (shaderManager == null) return;
		String name = model.getProperties().getString("shader_name", null);
		Shader shader = name == null ? null : shaderManager.findShader(name);
		shaderManager.setCurrentShader(shader);
		if (shader == null) return;
		try {
			shader.applySettings(this, model);
		} catch (Exception e) {
			Log.writeException(e);
		}
	}

	/**
	 * Renders a laid-out text sprite at the given matrix.
	 */
	public void renderWithShader(com.dornetor.theatre3.o3.scene.Sprite sprite, Matrix4 m) {
		renderState.matrix = m;
		sprite.render(this, renderState);
	}

	/**
	 * Hands out a free texture slot. Slot i is texture name i + 1, as GL names start at 1.
	 */
	public int allocateTextureSlot() {
		for (int i = 0; i < textureSlots.count(); i++) {
			if (!textureSlots.used[i]) {
				textureSlots.used[i] = true;
				return i + 1;
			}
		}
		Log.error("No free texture slot");
		return 0;
	}

	public void releaseTextureSlot(int name) {
		if (name > 0 && name <= textureSlots.count()) textureSlots.used[name - 1] = false;
	}

	public void releaseTexture(Texture texture) {
		releasedTextures.add(texture);
	}

	public abstract void beginFrame();

	public abstract void endFrame();

	/** Loads the projection matrix. */
	public abstract void setProjection(Matrix4 projection);

	/** Loads the view matrix. */
	public abstract void setView(Matrix4 view);

	/** Loads an object's transform on top of the view. */
	public abstract void setModelTransform(Matrix4 transform);

	public abstract void renderScene(Model model);

	public abstract void setRenderTarget(RenderItem item);

	public abstract void setActiveTexture(Texture texture);

	public abstract boolean readPixels(int x, int y, int width, int height, int[] data);

	public abstract RenderWindow createWindow(Container parent, Renderable callback);

	public abstract void uploadTextureNow(Texture texture);

	public abstract void unbindTexture(Texture texture);
}
