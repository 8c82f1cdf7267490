/*
 * Ties the runner's application lifecycle to a render window. Construction creates the default
 * renderer and its window inside the container, publishes the factory to media loading, and can
 * add a mirror frame. The window is shown while resources load, hidden again before immediate
 * rendering starts, and disposed together with the mirror after stop. Renderer callbacks drive the
 * runner's state manager and flow, and items that implement SmsListener are registered with the
 * dispatcher as they are added and removed.
 */
package com.dornetor.vistap.mirror;

import com.dornetor.theatre3.loading.MediaLoader;
import com.dornetor.theatre3.loading.holder.VideoHolder;
import com.dornetor.theatre3.events.ItemListener2;
import com.dornetor.theatre3.o3.events.SceneListener;
import com.dornetor.theatre3.o3.events.model.Item;
import com.dornetor.theatre3.o3.lwo.GlobalGeometryCache;
import com.dornetor.theatre3.graphics.renderer.Renderable;
import com.dornetor.theatre3.graphics.renderer.RenderWindow;
import com.dornetor.theatre3.graphics.renderer.Renderer;
import com.dornetor.vistap.VistaRunner;
import com.dornetor.vistap.sms.SmsListener;

import java.awt.Container;
import java.awt.Frame;

public abstract class VistaRenderApp extends VistaRunner implements Renderable, ItemListener2 {

	private Renderer renderFactory = null;

	private RenderWindow renderer2 = null;

	protected MirrorFrame mirrorView = null;

	protected SceneListener sceneListener = null;

	/**
	 * Creates the render
	 */
	public VistaRenderApp(Container container) {

		super(container);

		renderFactory = Renderer.createDefault();

		// Initializes the renderer...
		renderer2 = renderFactory.createWindow(container, this);

		// Make renderer available for file loading

		MediaLoader.addResourceObject("renderFactory", renderFactory);

		// The mirror needs a Frame as its parent, so other containers never get one, even when
		// MIRROR_ENABLED is set.
		if (settings.getBoolean("MIRROR_ENABLED", false) && container instanceof Frame) {

			// Initialize the mirrorview if enabled to do so
			mirrorView = new MirrorFrame((Frame) container, settings);

			if (settings.getBoolean("VIDEO_DRAWTOMIRROR", false)) {

				VideoHolder.sharedFrame = mirrorView; // so that video draws to the mirror view

			}

		}

	}

	public RenderWindow getRenderer() {

		return renderer2;

	}

	@Override
	protected void loadResources() {

		renderer2.show();

	}

	@Override
	protected void prepareApplication() {

		renderer2.hide();

		renderFactory.setImmediate(true);

		// Hand the render window over
		renderer.startRendering(renderer2);

	}

	@Override
	protected void finishApplication() {

	}

	@Override
	protected void afterStop() {

		GlobalGeometryCache.clearGlobalCache();

		renderer2.dispose();

		if (mirrorView != null) {

			mirrorView.dispose();

		}

	}

	public void onRender(Renderer renderer) {

		super.resumeStateManager();

		super.pauseFlow();

	}

	public void onAttach(Renderer renderer) {

		super.update();

	}

	public void onUpdate(Renderer renderer) {

		super.renderFlow();

		// Draw to the mirror view
		if (mirrorView != null) {

			// Copies the frame that renderFlow has just produced into the mirror, then schedules
			// its repaint.
			mirrorView.renderInto(renderer);

			mirrorView.repaint();

		}

	}

	public void onReset() {

	}

	public void onAdded(Item item) {

		// Items that are not listeners are ignored, both here and in onRemoved.
		if (item instanceof SmsListener) {

			getStateManager().dispatcher.addListener((SmsListener) item);

		}

	}

	public void onRemoved(Item item) {

		if (item instanceof SmsListener) {

			getStateManager().dispatcher.removeListener((SmsListener) item);

		}

	}

}
