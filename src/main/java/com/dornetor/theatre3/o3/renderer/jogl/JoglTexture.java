/*
 * Uploads a texture's pixels to OpenGL through JOGL and sets the GL state for drawing with it, or
 * renders the scene into it through a framebuffer when it serves as a render target. DDS sources
 * go up as S3TC compressed mip levels. Image textures are either repacked in a shared scratch
 * array or passed straight from the raster, chosen by visible, minFilter, mipmaps and the image
 * type. A nonzero slot marks a render target: renderWithCamera creates it on first use, and attach
 * and uploadTo then skip it.
 */
package com.dornetor.theatre3.o3.renderer.jogl;

import com.dornetor.theatre3.graphics.renderer.Camera;
import com.dornetor.theatre3.graphics.renderer.Renderer;
import com.dornetor.theatre3.graphics.renderer.Texture;
import com.dornetor.theatre3.loading.dds.DdsLoader;
import com.dornetor.theatre3.log.Log;
import com.dornetor.theatre3.math.Vector2;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;

import net.java.games.jogl.GL;

/**
 * Jogl implementation of a Texture state.
 * 
 * @see Texture
 * 
 */
public class JoglTexture extends Texture {

	/**
	 * Staging array shared by every instance and reused by each image upload, starting at 4 MiB;
	 * it is replaced by a larger one when an image needs more room, never shrinks, and its
	 * contents hold only until the next upload.
	 */
	private static byte[] scratchBytes = new byte[1024 * 1024 * 4];

	private JoglRenderTarget renderer = null;

	private int slot; // The framebuffer id if this texture is a rendertarget

	private int textureId; // The OpenGL texture id of the rendertarget

	/**
	 * Running byte total of data passed to OpenGL by all instances; uploadTo adds to it and
	 * nothing in this class subtracts from it.
	 */
	static long memoryUsage = 0;

	public JoglTexture(JoglRenderer jogl, BufferedImage image) {
		super(jogl, image);
		renderer = (JoglRenderTarget) jogl.getWindow();
	}

	public JoglTexture(JoglRenderer jogl, DdsLoader loader) {
		super(jogl, loader);
		renderer = (JoglRenderTarget) jogl.getWindow();
	}

	/**
	 * Rebuilds from the same DDS source when one is present, otherwise from the same image; scene
	 * must be a JoglRenderer for the cast to hold.
	 */
	@Override
	public Texture duplicate() {
		if (hasSource())
			return new JoglTexture((JoglRenderer) scene, source);
		else
			return new JoglTexture((JoglRenderer) scene, image);
	}

	// Binds this texture to unit 0 and sets its wrap and filter parameters
	public void attach(Renderer target) {
		if (slot > 0)
			return; // Skip all renderer to rendertarget textures
		GLCaps.activateTextureUnit(0, renderer.getGL());
		renderer.getGL().glEnable(GL.GL_TEXTURE_2D);
		renderer.getGL().glBindTexture(GL.GL_TEXTURE_2D, getIndex());
		if (linear) {
			renderer.getGL().glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL.GL_CLAMP);
			renderer.getGL().glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL.GL_CLAMP);
		} else {
			renderer.getGL().glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL.GL_REPEAT);
			renderer.getGL().glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL.GL_REPEAT);
		}
		// NEAREST by default. LINEAR if wrapT is set, or wrapS without mipmaps. With wrapS and
		// mipmaps it becomes LINEAR_MIPMAP_NEAREST. MAG gets the same value, or LINEAR for a mipmap one.
		int filter = GL.GL_NEAREST;
		if (wrapT || (wrapS && !mipmaps))
			filter = GL.GL_LINEAR;
		if (wrapS)
			filter = mipmaps ? GL.GL_LINEAR_MIPMAP_NEAREST : GL.GL_LINEAR;
		renderer.getGL().glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, filter);
		renderer.getGL().glTexParameterf(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, filter == GL.GL_LINEAR_MIPMAP_NEAREST ? GL.GL_LINEAR : filter);
	}

	// Uploads the texture data to OpenGL
	public void uploadTo(Renderer target) {

		if (slot > 0)
			return; // Skip all renderer to rendertarget textures

		if (hasSource()) {
			GLCaps.activateTextureUnit(0, renderer.getGL());
			renderer.getGL().glEnable(GL.GL_TEXTURE_2D);
			renderer.getGL().glBindTexture(GL.GL_TEXTURE_2D, getIndex());
			int format = 0;
			// The compressed format follows the DXT version: version 1 picks RGBA for a 32-bit
			// pixel format and RGB otherwise, 3 and 5 pick their own formats, and any other
			// version leaves format at 0.
			if (source.getHeader().getPixelFormat().getDxtVersion() == 1) {
				if (source.getHeader().getPixelFormat().getBitCount() == 32) {
					format = GL.GL_COMPRESSED_RGBA_S3TC_DXT1_EXT;
				} else {
					format = GL.GL_COMPRESSED_RGB_S3TC_DXT1_EXT;
				}
			}
			if (source.getHeader().getPixelFormat().getDxtVersion() == 3) {
				format = GL.GL_COMPRESSED_RGBA_S3TC_DXT3_EXT;
			}
			if (source.getHeader().getPixelFormat().getDxtVersion() == 5) {
				format = GL.GL_COMPRESSED_RGBA_S3TC_DXT5_EXT;
			}
			for (int i = 0; i < source.getHeader().getMipMapCount(); i++) {
				renderer.getGL().glCompressedTexImage2D(GL.GL_TEXTURE_2D, i, format, source.getWidth(i), source.getHeight(i), 0, source.getMipData(i).length, source
						.getMipData(i));
				memoryUsage += source.getMipData(i).length;
			}

		} else {

			// Images whose size is not a power of two return here without uploading, so this call
			// does not set loaded.
			if (!isPowerOfTwo())
				return;

			GLCaps.activateTextureUnit(0, renderer.getGL());
			renderer.getGL().glEnable(GL.GL_TEXTURE_2D);
			if (!visible) {
				// Upload ARGB buffer
				int[] data = ((DataBufferInt) (image.getRaster().getDataBuffer())).getData();
				int format = 0;
				renderer.getGL().glBindTexture(GL.GL_TEXTURE_2D, getIndex());
				renderer.getGL().glPixelStorei(GL.GL_UNPACK_ALIGNMENT, 1);
				// For minFilter 2, 4, 5 or 8 each pixel becomes one byte, bits 16 to 23 of its
				// int, so 0x12AB3456 gives 0xAB; 2 uploads it as alpha and the others as
				// luminance.
				if (minFilter == 2 || minFilter == 5 || minFilter == 8 || minFilter == 4) {
					memoryUsage += data.length * 4;
					if (scratchBytes.length < data.length)
						scratchBytes = new byte[data.length];
					for (int i = 0; i < data.length; i++) {
						int value = data[i];
						int channel = (value >> 16) & 0xFF;
						scratchBytes[i] = (byte) channel;
					}
					if (minFilter == 2)
						renderer.getGL().glTexImage2D(GL.GL_TEXTURE_2D, 0, GL.GL_ALPHA, size.getIntX(), size.getIntY(), 0, GL.GL_ALPHA, GL.GL_UNSIGNED_BYTE,
								scratchBytes);
					else
						renderer.getGL().glTexImage2D(GL.GL_TEXTURE_2D, 0, GL.GL_LUMINANCE, size.getIntX(), size.getIntY(), 0, GL.GL_LUMINANCE,
								GL.GL_UNSIGNED_BYTE, scratchBytes);
				} else {
					format = GL.GL_RGBA;
					// Writing runs backwards from the last byte, so pixel j fills bytes 4j to 4j+3
					// with bits 16-23, 8-15, 0-7, then 24-31; an ARGB int 0x80FF4020 becomes FF 40
					// 20 80, the order GL_RGBA with unsigned bytes reads.
					int i = (data.length * 4) - 1;

					memoryUsage += data.length * 4;
					if (scratchBytes.length < data.length * 4)
						scratchBytes = new byte[data.length * 4];
					for (int j = data.length - 1; j >= 0; j--) {
						int value = data[j];
						scratchBytes[i--] = (byte) ((value >>> 24) & 0xFF);
						scratchBytes[i--] = (byte) ((value >>> 0) & 0xFF);
						scratchBytes[i--] = (byte) ((value >>> 8) & 0xFF);
						scratchBytes[i--] = (byte) ((value >>> 16) & 0xFF);
					}

					if (mipmaps) {
						renderer.getGLU().gluBuild2DMipmaps(GL.GL_TEXTURE_2D, 4, size.getIntX(), size.getIntY(), format, GL.GL_UNSIGNED_BYTE, scratchBytes);
					} else {
						renderer.getGL().glTexImage2D(GL.GL_TEXTURE_2D, 0, format, size.getIntX(), size.getIntY(), 0, format, GL.GL_UNSIGNED_BYTE, scratchBytes);
					}
				}
			} else {

				GLCaps.activateTextureUnit(0, renderer.getGL());
				renderer.getGL().glEnable(GL.GL_TEXTURE_2D);
				renderer.getGL().glBindTexture(GL.GL_TEXTURE_2D, getIndex());
				renderer.getGL().glPixelStorei(GL.GL_UNPACK_ALIGNMENT, 1);

				if (minFilter == 2) { // ALPHA
					byte[] data = ((DataBufferByte) (image.getRaster().getDataBuffer())).getData();
					int pitch = 0;
					int counter = 0;
					long mb = data.length;
					memoryUsage += data.length;
					long toFill = 0;
					// TYPE_3BYTE_BGR has three bytes per pixel, so toFill is the byte count over 3
					// and pitch adds nothing; any other type is taken as four bytes per pixel,
					// with pitch skipping the fourth.
					if (image.getType() == BufferedImage.TYPE_3BYTE_BGR) {
						pitch = 0;
						toFill = mb / 3;
					} else {
						pitch = 1;
						toFill = mb / 4;
					}
					if (scratchBytes.length < data.length)
						scratchBytes = new byte[data.length];
					// Keep the second byte of every pixel
					for (int i = 0; i < toFill; i++) {
						// Each pass steps past one byte, reads the next, steps one more and then
						// pitch, so a 6-byte BGR array yields bytes 1 and 4, and an 8-byte
						// four-byte array yields bytes 1 and 5.
						counter++;
						byte value = data[counter++];
						counter++;
						scratchBytes[i] = value;
						counter += pitch;
					}
					renderer.getGL().glTexImage2D(GL.GL_TEXTURE_2D, 0, GL.GL_ALPHA, size.getIntX(), size.getIntY(), 0, GL.GL_ALPHA, GL.GL_UNSIGNED_BYTE,
							scratchBytes);

					Log.info("creating alpha texture");
				} else {
					// Render full texture with alpha
					if (mipmaps) {
						switch (image.getType()) {
						case BufferedImage.TYPE_3BYTE_BGR:
							byte[] data = ((DataBufferByte) (image.getRaster().getDataBuffer())).getData();
							memoryUsage += data.length;
							renderer.getGLU().gluBuild2DMipmaps(GL.GL_TEXTURE_2D, GL.GL_RGBA, size.getIntX(), size.getIntY(), GL.GL_BGR,
									GL.GL_UNSIGNED_BYTE, data);
							break;
						default:
							int[] data2 = ((DataBufferInt) (image.getRaster().getDataBuffer())).getData();
							memoryUsage += data2.length * 4;
							renderer.getGLU().gluBuild2DMipmaps(GL.GL_TEXTURE_2D, GL.GL_RGBA, size.getIntX(), size.getIntY(), GL.GL_RGBA, GL.GL_UNSIGNED_BYTE,
									data2);
							break;
						}
					} else {
						switch (image.getType()) {
						case BufferedImage.TYPE_3BYTE_BGR:
							byte[] data = ((DataBufferByte) (image.getRaster().getDataBuffer())).getData();
							memoryUsage += data.length;
							renderer.getGL().glTexImage2D(GL.GL_TEXTURE_2D, 0, GL.GL_RGBA, size.getIntX(), size.getIntY(), 0,
							GL.GL_BGR, GL.GL_UNSIGNED_BYTE, data);
							break;
						default:
							int[] data3 = ((DataBufferInt) (image.getRaster().getDataBuffer())).getData();
							memoryUsage += data3.length * 4;
							renderer.getGL().glTexImage2D(GL.GL_TEXTURE_2D, 0, GL.GL_RGBA, size.getIntX(), size.getIntY(), 0, GL.GL_RGBA, GL.GL_UNSIGNED_BYTE,
									data3);
							break;
						}
					}
				}
			}
		}
		loaded = true;
		// memoryUsage / 1024 is integer division to whole kilobytes before the float division to
		// megabytes; 3,146,240 bytes gives 3072 KB and logs 3.0.
		Log.debug("OpenGL Texture memory usage: " + ((float) (int) (memoryUsage / 1024) / 1024) + " mBytes");
	}

	/**
	 * Binds the framebuffer texture once renderWithCamera has made one, otherwise this texture's
	 * own index; render targets return right after enabling, leaving texture generation,
	 * environment and blending unchanged.
	 */
	public void applyState(GL gl) {
		if (textureId > 0)
			gl.glBindTexture(GL.GL_TEXTURE_2D, textureId);
		else
			gl.glBindTexture(GL.GL_TEXTURE_2D, getIndex());
		gl.glEnable(GL.GL_TEXTURE_2D);
		if (slot > 0)
			return;
		gl.glDisable(GL.GL_TEXTURE_GEN_R);
		gl.glDisable(GL.GL_TEXTURE_GEN_Q);
		if (minFilter == 6) { // Sphere mapping
			gl.glTexGeni(GL.GL_S, GL.GL_TEXTURE_GEN_MODE, GL.GL_SPHERE_MAP);
			gl.glTexGeni(GL.GL_T, GL.GL_TEXTURE_GEN_MODE, GL.GL_SPHERE_MAP);
			gl.glEnable(GL.GL_TEXTURE_GEN_S);
			gl.glEnable(GL.GL_TEXTURE_GEN_T);
			gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_TEXTURE_ENV_MODE, GL.GL_ADD);
		} else {
			gl.glTexEnvf(GL.GL_TEXTURE_ENV, GL.GL_TEXTURE_ENV_MODE, GL.GL_MODULATE);
			gl.glDisable(GL.GL_TEXTURE_GEN_S);
			gl.glDisable(GL.GL_TEXTURE_GEN_T);
		}

		// With magFilter 1 blending is additive: the source is scaled by getProgress() through the
		// constant colour and the destination is kept, so a progress of 0.25 adds a quarter of the
		// texture to what is drawn. Otherwise standard alpha blending applies.
		if (premultiplied) {
			gl.glBlendEquation(GL.GL_FUNC_ADD);
			if (magFilter == 1) {
				gl.glTexEnvi(GL.GL_TEXTURE_ENV, GL.GL_TEXTURE_ENV_MODE, GL.GL_ADD);
				float alpha = getProgress();
				gl.glBlendColor(alpha, alpha, alpha, alpha);
				gl.glBlendFunc(GL.GL_CONSTANT_COLOR, GL.GL_ONE);
				gl.glEnable(GL.GL_BLEND);
			} else {
				gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
				gl.glEnable(GL.GL_BLEND);
			}
		}
	}

	public void renderWithCamera() {

		// The framebuffer is created once, on the first call, at the size truncated to ints;
		// createFramebuffer returns the framebuffer id first and the texture id second.
		if (slot < 1) {
			int[] buffer = ((JoglRenderer) scene).createFramebuffer((int) size.x, (int) size.y);
			slot = buffer[0];
			textureId = buffer[1];
		}

		((JoglRenderer) scene).bindFramebuffer(slot);

		// The steps run in a fixed order: bind, begin frame, swap in this camera and a viewport
		// covering the texture, render, end frame and unbind. Only then do the main viewport and
		// camera come back, and without that restore later frames would use this camera.
		cameraRoot.beginFrame();

		// Remember the main camera to restore it afterwards
		Camera mainCamera = owner.getCamera();

		// Render through this texture's camera
		cameraRoot.setCamera(camera);

		// Make sure the viewport is set to the rendertarget
		cameraRoot.getWindow().setViewport(new Vector2(0, 0), size);

		camera.updateProjection();
		camera.updateView();

		// Render the scene into the rendertarget
		owner.graphRoot.render(cameraRoot);
		owner.graphRoot.draw(cameraRoot);
		rendered = true;
		loaded = true;

		((JoglRenderer) scene).endFrame();
		((JoglRenderer) scene).bindFramebuffer(0); // Back to the default
		// framebuffer

		cameraRoot.getWindow().restoreViewport();

		// Set main camera back in place
		mainCamera.updateProjection();
		mainCamera.updateView();

		// Place main camera back on root
		cameraRoot.setCamera(mainCamera);

	}

	public int getTextureId() {
		return textureId;
	}

	/**
	 * Render targets also free their framebuffer texture and framebuffer; every texture then binds
	 * its index, disables 2D texturing and deletes its name through the shared one-element
	 * nameBuffer.
	 */
	public void dispose() {
		if (slot > 0) {
			renderer.getGL().glDeleteTextures(1, new int[] { textureId });
			((JoglRenderer) scene).deleteFramebuffer(slot);
		}
		renderer.getGL().glBindTexture(GL.GL_TEXTURE_2D, getIndex());
		renderer.getGL().glDisable(GL.GL_TEXTURE_2D);
		nameBuffer[0] = getIndex();
		renderer.getGL().glDeleteTextures(1, nameBuffer);
	}

	private static int[] nameBuffer = new int[1];
}
