/*
 * Writes a one-triangle LWO2 file with a textured, luminous surface, a weight map and an envelope
 * into a temporary folder. It loads the file through GeometryObjectSetHolder with a JoglRenderer
 * registered as a resource, and renders it in a 64x64 AWT Frame. The checks cover the loaded
 * material and geometry, the time the envelope drives, one draw after the triangle joins the scene
 * graph, and the texture upload in that frame. The Frame is made visible, so a display is needed.
 */
package com.dornetor.theatre3.o3.lwo;

import static org.junit.Assert.*;

import com.dornetor.theatre3.engine.O3Settings;
import com.dornetor.theatre3.engine.scene.node.EffectNode;
import com.dornetor.theatre3.engine.scene.node.GroupNode;
import com.dornetor.theatre3.graphics.renderer.RenderItem;
import com.dornetor.theatre3.graphics.renderer.RenderWindow;
import com.dornetor.theatre3.graphics.renderer.Renderable;
import com.dornetor.theatre3.graphics.renderer.Renderer;
import com.dornetor.theatre3.graphics.renderer.Texture;
import com.dornetor.theatre3.loading.ConfigLoader;
import com.dornetor.theatre3.loading.MediaLoader;
import com.dornetor.theatre3.loading.ProgressTracker;
import com.dornetor.theatre3.math.Setup;
import com.dornetor.theatre3.mesh.Model;
import com.dornetor.theatre3.o3.normals.holder.GeometryObjectSetHolder;
import com.dornetor.theatre3.o3.renderer.jogl.JoglRenderer;

import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.Test;

public class LwoRenderTest {

	/** An IFF chunk: id, a 4-byte (or 2-byte for subchunks) length, the body. */
	static byte[] chunk(String id, boolean sub, byte[]... parts) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Parts are joined into one body first so its length can be written ahead of it.
		for (byte[] p : parts) body.write(p);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(out);
		d.writeBytes(id);
		// Unlike HolderLoaderTest's chunk, no pad byte is added, so each body must already have an
		// even length, as every one here does.
		if (sub) d.writeShort(body.size()); else d.writeInt(body.size());
		d.write(body.toByteArray());
		return out.toByteArray();
	}

	/** Shorts, floats and strings (nul-terminated, padded to even) in order. */
	static byte[] data(Object... values) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(out);
		for (Object v : values) {
			// An Integer is written as a 2-byte short here, not 4 bytes as in HolderLoaderTest.
			if (v instanceof Integer) d.writeShort((Integer) v);
			else if (v instanceof Float) d.writeFloat((Float) v);
			else { d.writeBytes((String) v); d.write(0); if (((String) v).length() % 2 == 0) d.write(0); }
		}
		return out.toByteArray();
	}

	/** Job 17: an .lwo with a textured surface loads into mesh.Model and renders through the scene graph. */
	@Test
	public void loadsTexturedTriangleAndRendersIt() throws Exception {
		File dir = Files.createTempDirectory("lwo").toFile();
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB), "png", new File(dir, "tex.png"));
		// Worked layout: in CLIP the shorts 0 and 1 form the 4-byte index 1, which IMAG's short 1
		// then names; TAGS lists "Skin" as tag 0, which the single face takes through PTAG; the
		// TXUV map gives points 0, 1 and 2 the coordinates (0,0), (1,0) and (0,1), and the WGHT
		// map "arm" gives point 1 weight 1.
		byte[] lwo = chunk("FORM", false, "LWO2".getBytes(),
			chunk("TAGS", false, data("Skin")),
			chunk("CLIP", false, data(0, 1), chunk("STIL", true, data("tex.png"))),
			chunk("SURF", false, data("Skin", ""),
				chunk("COLR", true, data(1f, 0.5f, 0.25f, 0)),
				chunk("LUMI", true, data(0.5f, 1)),
				chunk("BLOK", true, chunk("IMAP", true, data("\u0080"), chunk("CHAN", true, "COLR".getBytes())),
					chunk("IMAG", true, data(1)))),
			chunk("LAYR", false, data(0, 0, 0f, 0f, 0f, "L")),
			chunk("PNTS", false, data(0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f, 0f)),
			chunk("VMAP", false, "TXUV".getBytes(), data(2, "uv", 0, 0f, 0f, 1, 1f, 0f, 2, 0f, 1f)),
			chunk("VMAP", false, "WGHT".getBytes(), data(1, "arm", 1, 1f)),
			chunk("ENVL", false, data(1), chunk("KEY ", true, data(0f, 0f)), chunk("KEY ", true, data(1f, 2f)),
				chunk("SPAN", true, "LINE".getBytes())),
			chunk("POLS", false, "FACE".getBytes(), data(3, 0, 1, 2)),
			chunk("PTAG", false, "SURF".getBytes(), data(0, 0)));
		// try-with-resources closes the file before the holder reads it.
		try (FileOutputStream f = new FileOutputStream(new File(dir, "tri.lwo"))) { f.write(lwo); }

		Properties p = new Properties();
		p.setProperty("TEXTURE_FILE_PREFIX", "");
		O3Settings.applySetup(new ConfigLoader(p));
		final int[] drawn = { 0 };
		final JoglRenderer renderer = new JoglRenderer() {
			// Counts each render target before the real call, so the assertion sees draws that
			// reached JoglRenderer.
			public void setRenderTarget(RenderItem item) { drawn[0]++; super.setRenderTarget(item); }
		};
		final GroupNode root = new GroupNode("root");
		Frame frame = new Frame();
		frame.setSize(64, 64);
		RenderWindow window = renderer.createWindow(frame, new Renderable() {
			// Each frame gives the root a new Setup transform before rendering its children.
			public void onRender(Renderer r) { root.applyTransform(new Setup(), null); root.render(r); }
			public void onUpdate(Renderer r) { }
			public void onAttach(Renderer r) { }
		});
		frame.setVisible(true);
		// The old folder is put back in the finally block.
		String oldDir = MediaLoader.getWorkingDirectory();
		MediaLoader.setStaticWorkingDir(dir.getPath());
		// Registered before the holder loads, so loading can find the renderer under this name.
		MediaLoader.addResourceObject("renderFactory", renderer);
		try {
			GeometryObjectSetHolder holder = new GeometryObjectSetHolder("tri.lwo");
			holder.loadResources(frame, new ProgressTracker());
			Model model = holder.geometry;
			com.dornetor.theatre3.graphics.renderer.Model surface = model.root.getNode(0);
			Texture texture = surface.getFirstMaterial();
			assertNotNull(texture);
			assertEquals(0.5f, surface.getWorldPosition().y, 0);
			assertEquals(1, model.getMesh(0).getTriangleCount());
			surface.pause();           // the luminosity envelope (keys at 0 and 30 frames) drives the surface time
			surface.setTime(15);
			surface.update(new Setup());
			assertEquals(1f, surface.getTime(), 1e-5);

			// The triangle enters the scene only now, after loading, so the single draw below
			// comes from this one update.
			root.addChild(new EffectNode("tri", model.getMesh(0)));
			window.update();
			assertEquals(1, drawn[0]);
			assertEquals(1, ((NormalGeometryObject) model.getMesh(0)).renderItems.size()); // skinned by the weight map
			assertTrue(texture.isLoaded()); // queued by the loader, uploaded in the frame
		} finally {
			MediaLoader.setStaticWorkingDir(oldDir);
			// The window is disposed before the frame it was created in.
			window.dispose();
			frame.dispose();
		}
	}
}
