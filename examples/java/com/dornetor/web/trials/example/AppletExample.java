/*
 * Stands in for a browser around one applet. The object is both the applet's stub and its context,
 * so every parameter, code base and document call the applet makes comes back here. main fills
 * parameters from the command line. open then shows the frame and runs init and start, and closing
 * the window runs close, which stops and destroys the applet before disposing the frame.
 */
package com.dornetor.web.trials.example;

import com.dornetor.web.trials.TrialsApplet;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

/**
 * Does a browser's part for TrialsApplet and no more: a window holding the applet, the applet
 * parameters, a code base on the shipped data and showDocument, which only records the page.
 * Usage: AppletExample [dataFolder] [name=value ...], e.g. data/trials bike_index=1 trackset_index=0
 */
public class AppletExample implements AppletStub, AppletContext {
	public final Applet applet;
	public final Properties parameters = new Properties();
	public URL shownDocument = null;
	private final URL codeBase;
	private final Frame frame = new Frame("Trials applet");

	public AppletExample(Applet applet, String dataFolder) throws Exception {
		this.applet = applet;
		// The data folder as an absolute file: URL, so a relative folder resolves against the
		// working directory; it serves as both code base and document base.
		this.codeBase = new File(dataFolder).getAbsoluteFile().toURI().toURL();
		// Set before init, because the applet reads its parameters and code base through the stub.
		applet.setStub(this);
		applet.setSize(800, 600);
		frame.add(applet);
		frame.setSize(800, 600);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				close();
			}
		});
	}

	/** Shows the page and starts the applet, as a browser does. */
	public void open() {
		frame.setVisible(true);
		applet.init();
		applet.start();
	}

	public void close() {
		applet.stop();
		applet.destroy();
		frame.dispose();
	}

	public static void main(String[] args) throws Exception {
		AppletExample browser = new AppletExample(new TrialsApplet(), args.length > 0 ? args[0] : "data/trials");
		for (int i = 1; i < args.length; i++) {
			// Splits at the first '=': "bike_index=1" gives name "bike_index" and value "1", and
			// "a=b=c" gives "a" and "b=c".
			int eq = args[i].indexOf('=');
			browser.parameters.setProperty(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		browser.open();
	}

	public boolean isActive() { return true; }
	public URL getDocumentBase() { return codeBase; }
	public URL getCodeBase() { return codeBase; }
	public String getParameter(String name) { return parameters.getProperty(name); }
	public AppletContext getAppletContext() { return this; }
	public void appletResize(int width, int height) { applet.setSize(width, height); }

	public AudioClip getAudioClip(URL url) { return Applet.newAudioClip(url); }
	public Image getImage(URL url) { return java.awt.Toolkit.getDefaultToolkit().getImage(url); }
	/**
	 * Lookups by name find nothing; getApplets lists only this applet.
	 */
	public Applet getApplet(String name) { return null; }
	public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.singletonList(applet)); }
	public void showDocument(URL url) { shownDocument = url; System.out.println("showDocument: " + url); }
	/**
	 * The target frame is ignored, and the URL is recorded as with the one-argument form.
	 */
	public void showDocument(URL url, String target) { showDocument(url); }
	public void showStatus(String status) { System.out.println(status); }
	/**
	 * Streams are not kept: setStream drops them and getStream returns null.
	 */
	public void setStream(String key, InputStream stream) { }
	public InputStream getStream(String key) { return null; }
	public Iterator<String> getStreamKeys() { return Collections.<String>emptyIterator(); }
}
