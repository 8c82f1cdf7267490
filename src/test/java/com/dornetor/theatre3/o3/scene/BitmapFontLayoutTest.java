package com.dornetor.theatre3.o3.scene;

import static org.junit.Assert.*;

import com.dornetor.theatre3.engine.O3Settings;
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

import org.junit.Test;

public class BitmapFontLayoutTest {

	@Test public void scratch() throws Throwable {
		O3Settings.applySetup(new ConfigLoader(new Properties()));
		final List<float[]> quads = new ArrayList<float[]>();
		final JoglRenderer r = new JoglRenderer() {
			public void uploadTexture(Matrix4 m) { quads.add(new float[] { m.matrix[3][0], m.matrix[3][1], m.matrix[0][0], m.matrix[1][1] }); super.uploadTexture(m); }
		};
		Frame frame = new Frame();
		frame.setSize(64, 64);
		final Sprite[] sps = new Sprite[1];
		final RenderWindow w = r.createWindow(frame, new Renderable() {
			public void onRender(Renderer rr) { if (sps[0] != null) r.renderWithShader(sps[0], new Matrix4()); }
			public void onUpdate(Renderer rr) { }
			public void onAttach(Renderer rr) { }
		});
		frame.setVisible(true);
		BitmapFont font = new BitmapFont(frame, r, "Dialog", 16, false, false, false, new Vector2(32, 32), "ABCDEFGHIJKLMNOPQRSTUVWXYZ", Color.WHITE, null, null, null);
		System.out.println("tex " + font.textureSize + " A " + font.measureWidth("A") + " lh " + font.getLineHeight() + " w " + font.getStringWidth("A"));
		Model m = new Model(4, r);
		mesh(m, 0, 0,0,0, -8,0,0, 0,-6,0);
		mesh(m, 1, 0,0,0, -font.measureWidth("A"),0,0, 0,-font.getLineHeight(),0);
		mesh(m, 2, 0,0,0, -font.measureWidth("A"),0,0, 0,-font.getLineHeight(),0);
		mesh(m, 3, 0,0,0);
		Slider s = new Slider(font, m);
		System.out.println("w " + s.getWidth() + " steps " + s.getSteps() + " scale " + s.getScale() + " dx " + s.getDeltaX() + " dy " + s.getDeltaY());
		BitmapFont.useTextureFont = false;
		final Sprite sp = font.layoutText("ABC DEF GHIJ", s);
		System.out.println("children " + sp.children.size() + " size " + sp.size + " layer " + sp.layer);
		sps[0] = sp;
		w.update();
		for (float[] q : quads) System.out.println(java.util.Arrays.toString(q));
		w.dispose(); frame.dispose();
	}

	private static void mesh(Model m, int i, float... xyz) {
		NormalGeometryObject o = new NormalGeometryObject("m" + i, m);
		o.setPositions(xyz);
		m.setMesh(i, o);
	}
}
