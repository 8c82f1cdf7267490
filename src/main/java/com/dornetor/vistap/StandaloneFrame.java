/*
 * Hosts a VistaRunner in an AWT frame for standalone runs. The constructor reads command-line
 * options for the working directory and window mode. start stores the frame, the runner and the
 * exit choice in static fields, makes window close and, optionally, Escape call stop, and then
 * starts the application. stop shuts the runner down on a new thread, hides the frame and can exit
 * the JVM. Because the fields are static, only one runner per JVM is tracked.
 */
package com.dornetor.vistap;

import com.dornetor.theatre3.loading.MediaLoader;
import com.dornetor.theatre3.log.Log;
import com.dornetor.theatre3.graphics.renderer.Renderer;
import com.dornetor.vistap.mirror.VistaRenderApp;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class StandaloneFrame extends Frame
{
	public static VistaRunner runner = null;
	public static Frame frame = null;
	private static boolean exitOnStop;

	/** Some optional settings might be found from the command line. */
	public StandaloneFrame(String title, String[] args)
	{
		super(title, Renderer.getDefaultConfiguration());

		if(args != null && args.length > 0)
		{
			for(int i = 0; i < args.length; ++i)
			{
				parseArgument(args[i]);
			}			
		}
	}

	/** Parses some command line arguments. */
	private void parseArgument(String arg)
	{
		if(arg.startsWith("-workingdir="))
		{
			// For "-workingdir=data" this leaves "data".
			String workingDir = arg.substring("-workingdir=".length(), arg.length());

			// Resolve the path against the user dir
			// unless it is given with a drive letter
			if(workingDir.indexOf(":\\") < 0 && workingDir.indexOf(":/") < 0)
			{
				// Get user dir without trailing slash
				String userDir = System.getProperty("user.dir");
				if(userDir.endsWith("/") || userDir.endsWith("\\"))
				{
					// One trailing separator is dropped so that joining adds exactly one: a user
					// dir of /app/ with data becomes /app/data.
					userDir = userDir.substring(0, userDir.length()-1);
				}

				// Check if the path is relative or absolute
				if(workingDir.startsWith("/") || workingDir.startsWith("\\"))
				{
					// A leading slash or backslash serves as the separator, so /data also yields
					// /app/data.
					workingDir = userDir + workingDir;
				}
				else
				{
					workingDir = userDir + "/" + workingDir;
				}
			}
			else
			{
				// Paths containing ":\" or ":/" are only logged as an error and are still passed
				// on unchanged.
				Log.error("StandAloneFrame::parseArg(String) -> workingdir is given as full path! Use relative paths.");
			}

			MediaLoader.setStaticWorkingDir(workingDir);

			// Logs the raw argument, not the resolved directory.
			Log.info("Using static working directory: "+arg);
		}
		else if(arg.startsWith("-window"))
		{
			// Any argument starting with -window sets window mode; it affects only runners
			// constructed afterwards, because VistaRunner reads it while applying frame settings
			// in its constructor.
			VistaRunner.windowMode = true;
		}
	}

	/**
	 * Parameters:
	 *    Frame frame, VistaRunner runner, boolean exitOnStop, boolean escapeToStop
	 */
	public static void start(Frame frame, VistaRunner runner, Boolean exitOnStop)
	{
		// Unboxing a null Boolean throws NullPointerException.
		start(frame, runner, exitOnStop.booleanValue(), true);
	}

	public static void start(Frame frame, VistaRunner runner)
	{
		start(frame, runner, true, true);
	}

	public static void start(Frame frame, VistaRunner runner, boolean exitOnStop)
	{
		start(frame, runner, exitOnStop, true);
	}

	public static void start(Frame frame, VistaRunner runner, boolean exitOnStop, boolean escapeToStop)
	{
		StandaloneFrame.exitOnStop = exitOnStop;
		StandaloneFrame.runner = runner;
		StandaloneFrame.frame = frame;

		frame.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				stop();
			}
		});

		// Aka. render target comp
		Component c = frame;

		// For a VistaRenderApp, the Escape listener goes on its render target instead of the
		// frame.
		if(runner instanceof VistaRenderApp)
		{
			c = ((VistaRenderApp)runner).getRenderer().getRenderTarget();
		}

		if(escapeToStop)
		{
			c.addKeyListener(new KeyAdapter()
			{
				public void keyPressed(KeyEvent e)
				{
					if(e.getKeyCode() == KeyEvent.VK_ESCAPE) stop();
				}
			});
		}

		// Loading runs on the calling thread; startApplication catches and logs its own
		// exceptions.
		runner.startApplication();
	}

	public static void signal(String str)
	{
		runner.handleSignal(str);
	}

	/**
	 * The shutdown runs on a new thread, so the calling listener returns at once.
	 */
	public static void stop()
	{
		// Stop in another thread
		Runnable r = new Runnable()
		{
			public void run()
			{
				runner.stopApplication();
				// The frame is hidden and disabled only after the runner has stopped rendering and
				// polling.
				frame.setVisible(false);
				frame.setEnabled(false);
				
				// Force gc garbage collection
				System.runFinalization();
				System.runFinalization();
				System.runFinalization();
				System.gc();

				// With exitOnStop false, the JVM keeps running and the frame is left hidden but
				// not disposed.
				if(exitOnStop) System.exit(0);			
			}
		};

		new Thread(r).start();
	}
}
