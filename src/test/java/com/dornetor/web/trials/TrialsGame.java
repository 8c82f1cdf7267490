/*
 * Starts Trials the way TrialsFrame does, with a StandaloneFrame whose working directory is a
 * temporary copy of data/trials. It then stops the render runner, so tests advance the game only
 * by calling update on their own thread. Key and mouse input is built as AWT events and handed
 * straight to the frame's own listeners, with no event queue in between. field reads private state
 * by reflection. isolated reruns a static test method in a fresh class loader so that classes
 * which read settings once see new values.
 */
package com.dornetor.web.trials;

import com.dornetor.theatre3.graphics.renderer.RenderRunner;
import com.dornetor.vistap.Flow;
import com.dornetor.vistap.FlowManager;
import com.dornetor.vistap.StandaloneFrame;
import com.dornetor.vistap.VistaRunner;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

/**
 * Test helper: starts the game as TrialsFrame does, on a copy of data/trials, then steps its frames
 * on the calling thread and feeds input to the frame's own listeners.
 */
public class TrialsGame {
    public final StandaloneFrame frame;
    public final Trials trials;

    /** settings are trials.properties overrides as key, value pairs. */
    public TrialsGame(Path dir, String... settings) throws Exception {
        // The working directory is passed relative to user.dir. For example, user.dir /work and a
        // copy in /tmp/trials1 give "../tmp/trials1".
        String rel = Paths.get(System.getProperty("user.dir")).toAbsolutePath().relativize(dir.toAbsolutePath()).toString();
        frame = new StandaloneFrame("Trials test", new String[] {"-workingdir=" + rel, "-window"});
        trials = new Trials(frame);
        // Settings come in key, value pairs; an odd count throws at settings[i + 1]. They are
        // applied after Trials is built but before StandaloneFrame.start.
        for (int i = 0; i < settings.length; i += 2) {
            Trials.settings.setValue(settings[i], settings[i + 1]);
        }
        StandaloneFrame.start(frame, trials, false, false);
        ((RenderRunner) field(VistaRunner.class, trials, "renderer")).stopRendering();
    }

    /** A fresh copy of the data set, so saved scores stay out of the repository. */
    public static Path copyData() throws Exception {
        // The source is relative, so tests must run with the project root as the working
        // directory.
        Path src = Paths.get("data/trials"), dst = Files.createTempDirectory("trials");
        try (Stream<Path> all = Files.walk(src)) {
            // Files.walk yields the source itself first, which maps onto dst, and each directory
            // before its contents. createDirectories therefore runs before any copy into that
            // directory.
            for (Path p : (Iterable<Path>) all::iterator) {
                Path t = dst.resolve(src.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(t); else Files.copy(p, t);
            }
        }
        return dst;
    }

    public void frames(int n) {
        // One update per frame, with no waiting, so the frame count, not wall time, drives the
        // game.
        for (int i = 0; i < n; i++) trials.update();
    }

    public Flow flow() throws Exception {
        // Two reflective reads: the runner's flowManager, then its currentFlow.
        return (Flow) field(FlowManager.class, field(VistaRunner.class, trials, "flowManager"), "currentFlow");
    }

    public void key(int code, boolean down) {
        KeyEvent e = new KeyEvent(frame, down ? KeyEvent.KEY_PRESSED : KeyEvent.KEY_RELEASED, 0, 0, code,
            code == KeyEvent.VK_SPACE ? ' ' : code == KeyEvent.VK_ENTER ? '\n' : KeyEvent.CHAR_UNDEFINED);
        for (KeyListener l : frame.getKeyListeners()) {
            if (down) l.keyPressed(e); else l.keyReleased(e);
        }
    }

    /** Presses and releases a key, with a frame in between. */
    public void tap(int code) {
        key(code, true);
        frames(1);
        key(code, false);
        // Three frames after the release let the game act on the key-up.
        frames(3);
    }

    public void type(String text) {
        for (char c : text.toCharArray()) {
            KeyEvent e = new KeyEvent(frame, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c);
            for (KeyListener l : frame.getKeyListeners()) l.keyTyped(e);
        }
    }

    public void click(int x, int y) {
        for (int id : new int[] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED}) {
            // Press and release are sent back to back with no frame between. Only mousePressed and
            // mouseReleased are called, never mouseClicked.
            MouseEvent e = new MouseEvent(frame, id, 0, InputEvent.BUTTON1_MASK, x, y, 1, false, MouseEvent.BUTTON1);
            for (MouseListener l : frame.getMouseListeners()) {
                if (id == MouseEvent.MOUSE_PRESSED) l.mousePressed(e); else l.mouseReleased(e);
            }
        }
        // Frames are stepped only after the release, so the game handles both events in the same
        // step.
        frames(3);
    }

    public void stop() {
        trials.stopApplication();
        frame.dispose();
    }

    public static Object field(Class<?> c, Object o, String name) throws Exception {
        // getDeclaredField does not search superclasses, so c must be the declaring class. That is
        // why callers pass VistaRunner.class for a Trials object.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Runs a static method in a fresh class loader, for game settings that classes read once. */
    public static void isolated(String className, String method) throws Throwable {
        String[] cp = System.getProperty("java.class.path").split(File.pathSeparator);
        URL[] urls = new URL[cp.length];
        for (int i = 0; i < cp.length; i++) urls[i] = new File(cp[i]).toURI().toURL();
        // The platform loader is the parent instead of the application loader, so game and test
        // classes load again from the class path with their own static state.
        try (URLClassLoader loader = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader())) {
            // The method must be public, static and take no arguments; invoke(null) calls it with
            // no instance.
            loader.loadClass(className).getMethod(method).invoke(null);
        } catch (java.lang.reflect.InvocationTargetException e) {
            // Unwraps the reflective wrapper so the test fails with the scenario's own assertion
            // or exception.
            throw e.getCause();
        }
    }
}
