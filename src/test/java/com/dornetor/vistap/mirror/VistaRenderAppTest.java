/*
 * The first test runs the example application end to end in a StandaloneFrame against a local
 * SmsServer and waits on each expected state with await. It captures System.out to check the
 * server-log lines. The second test draws a MirrorFrame into an image to check that rows are
 * flipped. In the first test, the finally block restores System.out, clears the working directory
 * and stops the server even when an await fails.
 */
package com.dornetor.vistap.mirror;

import com.dornetor.theatre3.loading.ConfigLoader;
import com.dornetor.theatre3.loading.MediaLoader;
import com.dornetor.theatre3.loading.holder.HolderRegistry;
import com.dornetor.vistap.StandaloneFrame;
import com.dornetor.vistap.example.VistaRenderExample;
import com.dornetor.vistap.rank.RankTable;
import com.dornetor.vistap.sms.PollingMaster;
import com.dornetor.vistap.sms.SmsServer;
import org.junit.Test;

import java.awt.Component;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.Properties;

import static org.junit.Assert.*;

public class VistaRenderAppTest
{
    /**
     * Polls every 100 ms, up to 150 times (about 15 s), then asserts the condition with the given
     * message, so a timeout names what was awaited.
     */
    static void await(String what, java.util.function.BooleanSupplier condition) throws InterruptedException
    {
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(what, condition.getAsBoolean());
    }

    @Test
    public void exampleRendersFramesAdvancesFlowsShowsMessagesAndMirrorAndStopsOnEscape() throws Exception
    {
        // Built with port 0; the port actually used is read back with getPort for the URLs below.
        final SmsServer server = new SmsServer(0);
        // The example loads every registered holder; drop those other tests left
        HolderRegistry.getHolders().clear();
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush is on, so each printed line reaches the buffer at once for the log checks.
        System.setOut(new PrintStream(buffer, true));
        try
        {
            StandaloneFrame frame = new StandaloneFrame("example", new String[] {"-workingdir=data/example"});
            final VistaRenderExample app = new VistaRenderExample(frame)
            {
                {
                    // The example's settings name a fixed port; poll this test's server instead
                    settings.setValue("serverURL", "http://127.0.0.1:" + server.getPort() + "/sms");
                    // An instance initializer of the anonymous subclass runs after the
                    // VistaRenderExample constructor, so settings already exist when it is
                    // repointed.
                    PollingMaster.configure(settings, null);
                }
            };
            StandaloneFrame.start(frame, app, false);

            // Waits for at least one round and more than 90 rendered frames.
            await("flow restarted", () -> app.rounds > 0 && app.frames > 90);
            // The HUD's rank follows the rider's seconds: 15 s on picks the 10 s rank
            final Object firstRank = app.hud.rankLeaf.getEffect();
            // Moving the start time back by 15000 ms puts the rider 15 seconds further on.
            app.rider.startTime -= 15000;
            await("rank by time", () -> app.hud.rankLeaf.getEffect() != firstRank && app.hud.rankLeaf.getEffect() == app.rider.getRankedItem(RankTable.RANK_BY_NONE));
            assertTrue(app.mirrorView.isVisible());
            assertEquals(320, app.mirrorView.getWidth());

            // A plain GET carrying a number and a message; "+" decodes as a space, so the label
            // should read "hello show".
            new URL("http://127.0.0.1:" + server.getPort() + "/sms?number=0401&message=hello+show").openStream().close();
            await("message shown", () -> "hello show".equals(app.label.text));

            Component target = app.getRenderer().getRenderTarget();
            // Escape is sent to the renderer's own target component, which is where the
            // application listens for keys.
            target.dispatchEvent(new KeyEvent(target, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED));
            await("stopped", () -> !frame.isVisible());
            await("closed log sent", () -> buffer.toString().contains("SMS server log: VistaRunner: Application closed."));
            // After the stop, the frame counter is read once 200 ms have passed and must stay the
            // same over the next 300 ms.
            Thread.sleep(200);
            int frames = app.frames; // a frame under way at the stop may still count
            Thread.sleep(300);
            assertEquals(frames, app.frames);
        }
        finally
        {
            System.setOut(out);
            MediaLoader.setStaticWorkingDir(null);
            server.stop();
        }
        // Checked after finally has restored System.out; the buffer still holds the captured
        // lines.
        assertTrue(buffer.toString().contains("SMS server log: VistaRunner: Application prepared."));
    }

    @Test
    public void mirrorDrawsTheReadRowsUpsideDown()
    {
        Frame host = new Frame("host");
        host.setSize(40, 30);
        Properties p = new Properties();
        p.setProperty("MIRROR_FRAMESIZE", "40,30");
        MirrorFrame mirror = new MirrorFrame(host, new ConfigLoader(p));
        try
        {
            // glReadPixels fills rows bottom-up, so the first row read is the bottom of the frame
            mirror.mirrorImage.setRGB(0, 0, 0xff0000);
            BufferedImage shown = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
            mirror.update(shown.getGraphics());
            assertEquals(0xff0000, shown.getRGB(0, 29) & 0xffffff);
            assertEquals(0, shown.getRGB(0, 0) & 0xffffff);
        }
        finally
        {
            // Both windows are disposed even when an assertion fails.
            mirror.dispose();
            host.dispose();
        }
    }
}
