/*
 * Runner base that shows its container and registers itself with the renderer for per-frame
 * updates.
 */
package com.dornetor.vistap.runner;

import com.dornetor.theatre3.graphics.Updatable;
import com.dornetor.vistap.VistaRunner;

import java.awt.Container;
import java.awt.Graphics;

public abstract class BaseVistaRunner extends VistaRunner implements Updatable {

	private Graphics graphics = null;
	
	public BaseVistaRunner(Container container) {
		super(container);
	}
	
	public void update() {
		// Each frame resumes the state manager first, then updates, pauses the flow and renders
		// it, in that order.
		resumeStateManager();
		
		super.update();
		super.pauseFlow();
		super.renderFlow();
	}
	
	// Load some data related to rendering
	protected void loadResources() {
		graphics = container.getGraphics();
	}
	
	// Init application
	protected void prepareApplication() {
		renderer.startRendering(this);
		container.setVisible(true);
	}
}
