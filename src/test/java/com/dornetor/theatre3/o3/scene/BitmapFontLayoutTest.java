package com.dornetor.theatre3.o3.scene;

import static org.junit.Assert.*;

import com.dornetor.theatre3.engine.O3Settings;
import com.dornetor.theatre3.engine.scene.node.EmitterEffect;
import com.dornetor.theatre3.graphics.renderer.RenderItem;
import com.dornetor.theatre3.graphics.renderer.RenderWindow;
import com.dornetor.theatre3.graphics.renderer.Renderable;
import com.dornetor.theatre3.graphics.renderer.Renderer;
import com.dornetor.theatre3.loading.ConfigLoader;
import com.dornetor.theatre3.math.Matrix4;
import com.dornetor.theatre3.math.Vector2;
import com.dornetor.theatre3.mesh.Model;
import com.dornetor.theatre3.o3.lwo.NormalGeometryObject;
import com.dornetor.theatre3.o3.renderer.jogl.JoglRenderer;

import java.awt.Color;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Text laid out by the o3 BitmapFont into a Sprite of Label or TextBox quads, placed by a Slider
 * panel model and drawn by the JOGL renderer (on the GL stand-in). The renderer records where
 * each quad is drawn: {x, y, x scale}.
 */
public class BitmapFontLayoutTest {

	private static final float EPS = 1e-4f;
	private final List<float[]> quads = new ArrayList<float[]>();
	private final float[] last = new float[3];
	private Frame frame;
	private JoglRenderer renderer;
	private RenderWindow window;
	private Runnable task;
	private BitmapFont font;
	private float wA, wB, lh;

	@Before public void setUp() {
		O3Settings.applySetup(new ConfigLoader(new Properties()));
		renderer = new JoglRenderer() {
			public void setModelTransform(Matrix4 m) {
				last[0] = m.matrix[3][0]; last[1] = m.matrix[3][1]; last[2] = m.matrix[0][0];
				super.setModelTransform(m);
			}
			public void setRenderTarget(RenderItem item) {
				quads.add(last.clone());
				super.setRenderTarget(item);
			}
		};
		frame = new Frame();
		frame.setSize(64, 64);
		window = renderer.createWindow(frame, new Renderable() {
			public void onRender(Renderer r) { if (task != null) task.run(); }
			public void onUpdate(Renderer r) { }
			public void onAttach(Renderer r) { }
		});
		frame.setVisible(true);
		font = new BitmapFont(frame, renderer, "Dialog", 16, false, false, false, new Vector2(32, 32),
				"ABCDEFGHIJKLMNOPQRSTUVWXYZ", Color.WHITE, null, null, null);
		wA = font.getStringWidth("A") / 32;
		wB = font.getStringWidth("B") / 32;
		lh = font.getHeight() / 32;
	}

	@After public void tearDown() {
		BitmapFont.useTextureFont = true;
		Slider.count = 0;
		window.dispose();
		frame.dispose();
	}

	private void frame(final Runnable r) {
		quads.clear();
		task = r;
		window.update();
		task = null;
	}

	private void assertQuad(int i, float x, float y, float scale) {
		assertEquals("x of quad " + i, x, quads.get(i)[0], EPS);
		assertEquals("y of quad " + i, y, quads.get(i)[1], EPS);
		assertEquals("scale of quad " + i, scale, quads.get(i)[2], EPS);
	}

	/** The panel a Slider reads, as the meshes of a model: width, rows and glyph scale, tab stops, alignment. */
	private Model panel(float width, int rows, float scale, float[] tabs, boolean right) {
		Model m = new Model(right ? 5 : 4, renderer);
		mesh(m, 0, 0, 0, 0, -width, 0, 0, 0, -(rows + 0.5f) * lh * scale, 0);
		mesh(m, 1, 0, 0, 0, -scale * wA, 0, 0, 0, -scale * lh, 0);
		mesh(m, 2, 0, 0, 0, -scale * wA, 0, 0, 0, -scale * lh, 0);
		float[] stops = new float[tabs.length * 3];
		for (int i = 0; i < tabs.length; i++) stops[i * 3] = -tabs[i];
		mesh(m, 3, stops);
		if (right) mesh(m, 4, 0, 0, 0, -width - 1, 0, 0, 0, 1, 0);
		return m;
	}

	private static void mesh(Model m, int i, float... xyz) {
		NormalGeometryObject o = new NormalGeometryObject("panel" + i, m);
		o.setPositions(xyz);
		m.setMesh(i, o);
	}

	@Test public void textIsLaidOutIntoGlyphQuadsAndDrawnByTheRenderer() {
		// The settings' default (CREATE_NEW_FONT_WITH_WORDS=false): quads of the font's shared glyphs
		BitmapFont.useTextureFont = false;
		final float scale = 2;
		Slider slider = new Slider(font, panel(1.5f * (wA + wB) * scale, 4, scale, new float[] { 0 }, false));
		assertEquals(4, slider.getSteps());
		final EmitterEffect text = new EmitterEffect(font, slider);
		text.configure("AB BA", false, false, 0);
		final Matrix4 view = new Matrix4();
		view.setIdentity();
		frame(new Runnable() { public void run() { text.onDraw(renderer, view); } });
		assertTrue(font.renderPass.getFirstMaterial().isLoaded());
		// The second word does not fit the panel's width, so it breaks onto the next row
		assertEquals(4, quads.size());
		assertQuad(0, 0, 0, scale);
		assertQuad(1, wA * scale, 0, scale);
		assertQuad(2, 0, -lh * scale, scale);
		assertQuad(3, wB * scale, -lh * scale, scale);
	}

	@Test public void layoutRules() {
		// A texture made for the text: one TextBox per tab field, at the panel's tab stops
		float tab = 3 * wA;
		final Sprite fields = font.layoutText("AB\tBA", new Slider(font, panel(10, 3, 1, new float[] { tab }, false)));
		frame(new Runnable() { public void run() { renderer.renderWithShader(fields, identity()); } });
		float ab = font.getStringWidth("AB") / 32 * 1.17f, ba = font.getStringWidth("BA") / 32 * 1.17f;
		assertEquals(2, quads.size());
		assertQuad(0, 0, 0, 1);
		assertQuad(1, tab, 0, 1);
		assertEquals(tab + ba, fields.size.x, EPS);
		Vector2 texture = fields.renderer.getFirstMaterial().getSize();
		assertEquals(32, texture.getIntY());
		assertTrue(texture.getIntX() >= ab * 32 && Integer.bitCount(texture.getIntX()) == 1);
		// TEXT_ALIGN 1: the fields right-aligned from the panel's end, the last one first
		Slider.count = 1;
		final Sprite right = font.layoutText("AB\tBA", new Slider(font, panel(10, 3, 1, new float[] { tab }, false)));
		frame(new Runnable() { public void run() { renderer.renderWithShader(right, identity()); } });
		assertQuad(0, 10 - ba, 0, 1);
		assertQuad(1, 10 - tab - ab, 0, 1);
		// Shared glyphs: a fifth panel mesh left of the end aligns each row right; rows beyond the panel's are dropped
		BitmapFont.useTextureFont = false;
		final Sprite rows = font.layoutText("A\nB\nA", new Slider(font, panel(2, 2, 1, new float[] { 0 }, true)));
		frame(new Runnable() { public void run() { renderer.renderWithShader(rows, identity()); } });
		assertEquals(2, quads.size());
		assertQuad(0, 2 - wA, 0, 1);
		assertQuad(1, 2 - wB, -lh, 1);
	}

	private static Matrix4 identity() {
		Matrix4 m = new Matrix4();
		m.setIdentity();
		return m;
	}
}
