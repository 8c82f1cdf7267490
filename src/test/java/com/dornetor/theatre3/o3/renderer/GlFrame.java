package com.dornetor.theatre3.o3.renderer;

import com.dornetor.theatre3.engine.O3Settings;
import com.dornetor.theatre3.graphics.renderer.RenderWindow;
import com.dornetor.theatre3.graphics.renderer.Renderable;
import com.dornetor.theatre3.graphics.renderer.Renderer;
import com.dornetor.theatre3.loading.ConfigLoader;
import com.dornetor.theatre3.o3.renderer.jogl.JoglRenderer;

import java.awt.Frame;
import java.util.Properties;

/**
 * Test helper: the default renderer drawing into a window on the GL stand-in. run() renders one
 * frame with the task inside its GL callback and rethrows what the task threw.
 */
public class GlFrame implements Renderable {

	public interface Task { void run(JoglRenderer r) throws Exception; }

	public final JoglRenderer renderer;
	public final RenderWindow window;
	private final Frame frame = new Frame();
	private Task task;
	private Throwable failure;

	public GlFrame() {
		O3Settings.applySetup(new ConfigLoader(new Properties()));
		renderer = (JoglRenderer) Renderer.createDefault();
		frame.setSize(64, 64);
		window = renderer.createWindow(frame, this);
		frame.setVisible(true);
	}

	public void run(Task t) throws Throwable {
		task = t;
		failure = null;
		window.update();
		task = null;
		if (failure != null) throw failure;
	}

	public void onRender(Renderer r) {
		try {
			if (task != null) task.run(renderer);
		} catch (Throwable t) {
			failure = t;
		}
	}

	public void onUpdate(Renderer r) { }

	public void onAttach(Renderer r) { }

	public void dispose() {
		window.dispose();
		frame.dispose();
	}
}
