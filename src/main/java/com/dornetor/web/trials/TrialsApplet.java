package com.dornetor.web.trials;

import java.applet.Applet;

/**
 * The class a browser starts. Trials is built with the applet as its container, so the applet
 * parameters, code base and cookies serve it; start and stop follow the browser's calls.
 */
public class TrialsApplet extends Applet {
	private Trials trials = null;

	public void start() {
		trials = new Trials(this);
		trials.startApplication();
	}

	public void stop() {
		trials.stopApplication();
	}
}
