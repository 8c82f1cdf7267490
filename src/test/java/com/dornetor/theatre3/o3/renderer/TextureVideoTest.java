/*
 * Checks that textures reach the GPU and that two video sources produce frames. Textures made from
 * a DDS loader or from an image stay unloaded until a GlFrame frame runs. An image-sequence player
 * set as a texture's render state fills a material's texture when the material applies its state.
 * A media player opened from a resource URL is polled until it decodes an opaque frame. setUp
 * creates a fresh GlFrame for each test, and tearDown disposes it and clears the static working
 * directory.
 */
package com.dornetor.theatre3.o3.renderer;

import static org.junit.Assert.*;

import com.dornetor.theatre3.graphics.renderer.MediaPlayer;
import com.dornetor.theatre3.graphics.renderer.Texture;
import com.dornetor.theatre3.loading.MediaLoader;
import com.dornetor.theatre3.loading.dds.DdsLoader;
import com.dornetor.theatre3.math.Vector2;
import com.dornetor.theatre3.o3.renderer.jogl.Material;
import com.dornetor.theatre3.o3.renderer.video.ImageSequencePlayer;
import com.dornetor.theatre3.o3.renderer.video.MediaPlayerFactory;

import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TextureVideoTest {

	/**
	 * The pixel read back to tell which solid image a texture currently holds.
	 */
	private static final Vector2 CORNER = new Vector2(0, 0);
	private GlFrame gl;

	@Before public void setUp() {
		gl = new GlFrame();
	}

	@After public void tearDown() {
		gl.dispose();
		MediaLoader.setStaticWorkingDir(null);
	}

	/**
	 * Fills all 16 pixels with one ARGB colour, so any single pixel shows which image is in a
	 * texture.
	 */
	private static BufferedImage solid(int argb) {
		BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < 4; y++)
			for (int x = 0; x < 4; x++)
				image.setRGB(x, y, argb);
		return image;
	}

	@Test public void texturesFromImageAndDdsUploadOnTheNextFrame() throws Throwable {
		// Points the loader at the folder that holds the tiny.dds test resource, so the file can
		// be loaded by its bare name.
		MediaLoader.setStaticWorkingDir(new File(getClass().getResource("tiny.dds").toURI()).getParent());
		DdsLoader dds = new DdsLoader();
		dds.load("tiny.dds");
		Texture compressed = gl.renderer.createTextureFromSource(dds);
		// Only the DDS texture is queued explicitly, yet after the next frame both textures are
		// expected to be loaded and to have distinct indices.
		gl.renderer.queueTexture(compressed);
		Texture image = gl.renderer.createTextureFromImage(solid(0xFF336699));
		assertFalse(image.isLoaded());
		gl.run(r -> { });
		assertTrue(image.isLoaded() && image.hasIndex());
		assertTrue(compressed.isLoaded() && compressed.hasIndex());
		assertNotEquals(image.getIndex(), compressed.getIndex());
		assertEquals(4, compressed.getSize().getIntX());
	}

	@Test public void imageSequencePlaysIntoItsMaterialTexture() throws Throwable {
		ImageSequencePlayer player = new ImageSequencePlayer(new BufferedImage[] { solid(0xFFFF0000), solid(0xFF00FF00) }, 1, false);
		player.setSpeed(10);
		Texture texture = gl.renderer.createTexture(new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB));
		texture.setRenderState(player);
		gl.renderer.queueTexture(texture);
		Material material = (Material) gl.renderer.createScene();
		material.addMaterial(texture);
		// play and the first applyState run in the same GL callback, so the texture holds the
		// first, red image.
		gl.run(r -> { player.play(); material.applyState(r.getGL()); });
		assertEquals(0xFFFF0000, texture.getPixel(CORNER));
		// Polls every 50 ms, up to 200 times (about 10 s), until the player is done.
		for (int i = 0; i < 200 && !player.isDone(); i++) Thread.sleep(50);
		gl.run(r -> material.applyState(r.getGL()));
		assertEquals(0xFF00FF00, texture.getPixel(CORNER));
		assertTrue(player.isDone());
	}

	@Test public void jmfVideoFramesReachTheProcessor() throws Exception {
		MediaPlayer video = MediaPlayerFactory.createFromUrl(getClass().getResource("tiny.avi"));
		assertEquals(16, video.getWidth());
		video.play();
		int pixel = 0;
		// pixel starts at 0, so the loop runs at least once. It stops when the alpha byte is
		// non-zero, that is, once an opaque frame has been decoded, or after about 10 s.
		for (int i = 0; i < 200 && (pixel >>> 24) == 0; i++) {
			Thread.sleep(50);
			pixel = video.getCurrentFrame().getRGB(8, 8);
		}
		video.stop();
		assertEquals(0xFF, pixel >>> 24);
		// Checks the green byte of the centre pixel (8,8) of the 16-pixel-wide frame.
		assertEquals(0, (pixel >> 8) & 0xFF);
	}
}
