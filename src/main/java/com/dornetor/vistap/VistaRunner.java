/*
 * Base lifecycle for an application. The constructor loads settings and logging, builds the
 * polling manager, event dispatcher, renderer and audio system, and applies frame placement and
 * fullscreen. startApplication shows the container, initializes audio and calls the loadResources,
 * setUpApplication and prepareApplication hooks before polling starts. update ticks the dispatcher
 * and advances the flow manager. stopApplication stops rendering and polling, shuts down the flow,
 * runs the end hooks, releases sounds and audio, and finally clears the log writers.
 */
package com.dornetor.vistap;

import com.dornetor.theatre3.audiosystem.SoundSystem;
import com.dornetor.theatre3.loading.MediaLoader;
import com.dornetor.theatre3.log.ConsoleLogWriter;
import com.dornetor.theatre3.log.FileLogWriter;
import com.dornetor.theatre3.log.Log;
import com.dornetor.theatre3.log.RotatingFileLogWriter;
import com.dornetor.theatre3.math.Vector2;
import com.dornetor.theatre3.graphics.renderer.RenderRunner;
import com.dornetor.vistap.sms.BotHandler;
import com.dornetor.vistap.sms.PollingMaster;
import com.dornetor.vistap.sms.ServerLogger;

import java.awt.Container;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public abstract class VistaRunner
{
	/**
	 * loadState is 0 while loading or after a failed load, and 1 once startApplication has
	 * finished.
	 */
	private int loadState = 0;
	private boolean loading = false;
	private boolean running = true, stopping = false;
	
	protected Container container = null;
	protected VistaSettings settings = null;
	protected RenderRunner renderer = null;

	protected SoundSystem audioSystem = null;
	protected FlowManager flowManager = null;
	protected PollingMaster stateManager = null;
	protected SignalListener signalListener = null;
	
	/**
	 * Static, so it must be set before a runner is constructed to affect that runner's frame.
	 */
	public static boolean windowMode = false;
	protected boolean fullscreenMode = false;
	protected Vector2 frameLocation = null;
	protected Vector2 frameSize = null;
	
	public BotHandler eventDispatcher = null;
	
	public VistaRunner(Container container)
	{
		// Settings are created before logging so that initLogging can read its LOG_ keys; setups
		// load afterwards so their messages reach the configured writers.
		settings = new VistaSettings("VistaP", container);
		
		initLogging();
		settings.loadSetups(container);

		this.container = container;

		// Setup the state manager and event dispatcher
		setStateManager(new PollingMaster());
		eventDispatcher = new BotHandler(settings);
		
		// Apply the frame settings
		if(container instanceof Frame && !container.isVisible())
		{
			// Only a Frame that is not yet visible is set up here, since AWT's setUndecorated
			// throws once a frame is displayable.
			applyFrameSettings((Frame)container);	
		}
		
		// Create the renderer
		renderer = new RenderRunner();

		// Create the audio system
		audioSystem = SoundSystem.createSystem();
		MediaLoader.addResourceObject("audioFactory", audioSystem);
	}

	private void initLogging()
	{
		// Earlier writers are removed, so constructing another runner replaces the whole logging
		// setup.
		Log.clearWriters();

		Log.addWriter(new ConsoleLogWriter());
		
		String logFile = settings.getString("LOG_FILE", null);
		boolean logAppend = settings.getBoolean("LOG_APPEND", false);
		boolean logDebug = settings.getBoolean("LOG_DEBUG", false);

		// Apply log settings if found
		Log.showLevel = settings.getBoolean("LOG_PRINT_LEVEL", true);
		Log.showTimestamp = settings.getBoolean("LOG_PRINT_DATE", true);
		Log.rotateCount = settings.getInt("LOG_FILE_COUNT", 1);
		Log.rotation = settings.getInt("LOG_ROTATION_DELAY", 0);
		Log.splitLines = settings.getBoolean("LOG_PRINT_MULTILINE",false);

		if(logFile != null)
		{
			try
			{
				// A positive LOG_ROTATION_DELAY selects the rotating writer; the default of 0
				// writes to a single file.
				if(Log.rotation > 0)
				{
					Log.addWriter(new RotatingFileLogWriter(logFile, logAppend));
				}
				else
				{
					Log.addWriter(new FileLogWriter(logFile, logAppend));
				}
				
			}
			catch(Exception e)
			{
				// A file writer that fails to open is logged and skipped, and console logging
				// still works.
				Log.writeException(e);
			}
		}

		if(!logDebug)
		{
			// Disable debug messages
			Log.disableLevel(64);
		}
	}
	
	public Container getContainer()
	{
		return container;
	}
	
	public PollingMaster getStateManager()
	{
		return stateManager;
	}
	
	private void applyFrameSettings(Frame frame)
	{
		// The location and the size come from getFontSpec, with defaults of (0,0) and 800x600.
		frameLocation = settings.getFontSpec("frameLocation", new Vector2(0,0));
		frame.setLocation((int)frameLocation.x, (int)frameLocation.y);
		// Borders are removed only when frameBordersVisible is false and window mode is off.
		frame.setUndecorated(!(settings.getBoolean("frameBordersVisible", true) || windowMode));
		frame.setResizable(settings.getBoolean("frameResizable", true));

		frameSize = settings.getFontSpec("frameSize", new Vector2(800,600));
		frame.setSize(frameSize.getIntX(), frameSize.getIntY());

		fullscreenMode = settings.getBoolean("fullscreen", false);

		// Try to switch to fullscreen if needed
		if(fullscreenMode && !windowMode)
		{
			DisplayModes.useDefaultScreen();
			// The frame must become the fullscreen window first, because
			// DisplayModes.setDisplayMode resizes the current fullscreen window; storing the
			// original mode lets stopApplication restore it.
			if(DisplayModes.setFullScreenWindow(true, frame))
			{
				DisplayModes.setDisplayMode((int)frameSize.x, (int)frameSize.y,
					settings.getInt("fullscreenColorbits", 32), true);
			}
		}
	}

	/**
	 * Forwards an external signal to the listener. If AUTORESTORE_WINDOW is set, it also moves the
	 * container back to its configured location and size, restores a Frame from iconified state
	 * and requests focus.
	 */
	public void handleSignal(String str)
	{
		if(signalListener != null)
		{
			signalListener.onSignal(str);
		}
		else
		{
			Log.warning("No signal listener listening on "+this.getClass());
		}

		// Restore the window if configured
		if(settings.getBoolean("AUTORESTORE_WINDOW", false) && container != null)
		{
			// Use the frame size and loc from the settings
			Vector2 loc = settings.getFontSpec("frameLocation", new Vector2(0,0));
			container.setLocation(loc.getIntX(), loc.getIntY());

			Vector2 size = settings.getFontSpec("frameSize", new Vector2(800,600));
			container.setSize(size.getIntX(), size.getIntY());

			if(container instanceof Frame)
			{
				// Enable restoring from iconized state
				((Frame)container).setState(Frame.NORMAL);
			}

			// Grab focus
			container.requestFocusInWindow();
			// Both calls are made because AWT's requestFocusInWindow does not move focus into a
			// window that is not already focused.
			container.requestFocus();
		}
	}

	public void setStateManager(PollingMaster stateManager)
	{
		this.stateManager = stateManager;
	}

	public void setFlowManager(FlowManager flowManager)
	{
		this.flowManager = flowManager;
	}

	public void pauseFlow()
	{
		if(flowManager != null)
		{
			// suspendFlow calls reset on the current flow, so pausing resets the flow rather than
			// just halting it.
			flowManager.suspendFlow();
		}
	}
	
	protected void resumeStateManager()
	{
		if(stateManager != null)
		{
			stateManager.processQueue();
		}
	}

	public void update()
	{
		// The dispatcher ticks before advanceFlow, which deactivates a finished flow and lets the
		// subclass enter the next one.
		eventDispatcher.tick();
		
		if(flowManager != null)
		{
			// May change the current active flow, 
			// for example if the old one finished.
			flowManager.advanceFlow();
		}
	}

	public void renderFlow()
	{
		if(flowManager != null)
		{
			// resumeFlow calls activate on the current flow every time this runs.
			flowManager.resumeFlow();
		}
	}

	/* Called by the main application. */
	public void startApplication()
	{
		ServerLogger.sendLog(
			"VistaRunner: Starting to load application. "
		);

		loadState = 0;
		try
		{
			if(!this.container.isVisible()) this.container.setVisible(true);

			// Request focus
			this.container.requestFocus();

			Log.debug("Has focus? " + this.container.hasFocus());

			this.audioSystem.initialize();

			// An exception in any of the following steps skips the rest and leaves loadState at 0.
			loadResources();

			setUpApplication();
			prepareApplication();
			stateManager.startPolling();

			loading = false;
			loadState = 1;

			ServerLogger.sendLog(
				"VistaRunner: Application prepared."
			);
		}
		catch(Exception e)
		{
			// Debug
			ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			// The stack trace is captured as text so it can be sent with the server log as well as
			// printed.
			e.printStackTrace(new PrintStream(bOut));

			ServerLogger.sendLog("VistaRunner: Fatal error while loading the application! " + bOut.toString());

			e.printStackTrace(System.out);
		}
	}

	/* Called by the main application. */
	public void stopApplication()
	{
		// Mark as stopping
		stopping = true;

		Log.info("VistaRunner: stopping application");

		// Rendering and polling stop before the flow manager and the end hooks run.
		renderer.stopRendering();
		stateManager.stopPolling();

		if(flowManager != null)
		{
			flowManager.shutdown();
		}

		finishApplication();
		cleanupFlow();
		afterStop();

		// Sounds are cleared only after the hooks have run, so the hooks can still look sounds up.
		SoundRegistry.clearSounds();
		
		audioSystem.reset();

		if(fullscreenMode)
		{
			// The cast relies on fullscreenMode having been set by applyFrameSettings, which this
			// class calls only for a Frame.
			DisplayModes.setFullScreenWindow(false, (Frame)container);
			DisplayModes.restoreDisplayMode();
		}

		ServerLogger.sendLog("VistaRunner: Application closed.");

		running = false;
		
		// After this, Log calls reach no writer until writers are added again.
		Log.clearWriters(); // No more logging
	}

	/* Called from the startApplication() */
	protected void loadResources()
	{
		// Do nothing
	}

	/* Must be implemented by the application. */
	public abstract void setUpApplication();

	protected void prepareApplication()
	{
		// Do nothing
	}

	protected void finishApplication()
	{
		// Do nothing
	}

	/**
	 * Runs after shutdown, so the flow manager has already deactivated and cleared its current
	 * flow when onReset is called.
	 */
	protected void cleanupFlow()
	{
		// If a flow was active, let it do the cleanup
		if(flowManager != null)
			flowManager.onReset();
	}

	protected void afterStop()
	{
		// Do nothing
	}
}
