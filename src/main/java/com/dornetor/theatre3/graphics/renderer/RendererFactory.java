package com.dornetor.theatre3.graphics.renderer;

import com.dornetor.theatre3.loading.dds.DdsLoader;
import com.dornetor.theatre3.o3.renderer.shader.ShaderManager;

import java.awt.image.BufferedImage;

/**
 * Creates the renderer's own buffers, render items, materials and textures. The "renderFactory"
 * resource is a Renderer, which implements this.
 */
public interface RendererFactory {

	public VertexBuffer createMeshFromArray(float[] data);

	public VertexBuffer createMeshOfSize(int size);

	public RenderItem createRenderTarget(int axis1, int axis2, boolean swap1, boolean swap2);

	public Model createScene();

	public Texture createTexture(BufferedImage image);

	public Texture createTextureFromSource(DdsLoader source);

	public ShaderManager getShaderManager();
}
