/*
 * Tests the SMS polling path from a local SmsServer through PollingMaster to a listener. Each test
 * starts a server on a fresh port and points PollingMaster's static configuration at it, polling
 * every 20 ms. It then builds a master with a Recorder on its dispatcher and starts polling. Text
 * messages reach the Recorder only when processQueue is called on the test thread (see process).
 * Network status entries are awaited without draining the queue. tearDown stops polling before it
 * stops the server.
 */
package com.dornetor.vistap.sms;

import com.dornetor.theatre3.loading.ConfigLoader;
import org.junit.After;
import org.junit.Test;

import java.net.URL;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import static org.junit.Assert.*;

public class SmsPollingTest
{
    /**
     * Accepts every message, since matches and isProcessed both return true, and records each one
     * as "sender body". The list is a synchronized Vector because the test thread reads it while
     * entries may be added by another thread.
     */
    static class Recorder implements SmsListener
    {
        final List<String> got = new Vector<String>();
        public void onMessage(String theSender, SmsMessage theMessage) { got.add(theSender + " " + theMessage.body); }
        public boolean isProcessed(String theSender, SmsMessage theMessage) { return true; }
        public boolean matches(String theSender, SmsMessage theMessage) { return true; }
    }

    SmsServer server;
    PollingMaster master;

    /** Configures polling against a fresh stand-in server and starts it with a recording listener. */
    Recorder startPolling(Properties extra) throws Exception
    {
        server = new SmsServer(0);
        Properties p = new Properties();
        p.setProperty("connectServer", "true");
        p.setProperty("serverURL", "http://127.0.0.1:" + server.getPort() + "/sms");
        p.setProperty("messagePollerDelay", "20");
        p.setProperty("checkQueueMessagesFreq", "1");
        // putAll runs after the defaults, so a test's extra properties replace them.
        p.putAll(extra);
        // The static configuration is set before the PollingMaster is built, the order every test
        // here uses.
        PollingMaster.configure(new ConfigLoader(p), null);
        master = new PollingMaster();
        Recorder recorder = new Recorder();
        master.dispatcher.addListener(recorder);
        master.startPolling();
        return recorder;
    }

    static void await(List<String> got, String text) throws InterruptedException
    {
        // Waits at most 100 × 100 ms, about 10 s. The failure message prints everything received
        // so far.
        for (int i = 0; i < 100 && !got.contains(text); i++) Thread.sleep(100);
        assertTrue(got + " has " + text, got.contains(text));
    }

    /** Drains the poll queue like the render loop does, until text arrives. */
    void process(List<String> got, String text) throws InterruptedException
    {
        // Up to 100 rounds of processQueue plus a 50 ms sleep, about 5 s in all.
        for (int i = 0; i < 100 && !got.contains(text); i++)
        {
            master.processQueue();
            Thread.sleep(50);
        }
        assertTrue(got + " has " + text, got.contains(text));
    }

    @After
    public void tearDown()
    {
        // The null checks cover a test that failed before startPolling assigned these fields.
        if (master != null) master.stopPolling();
        if (server != null) server.stop();
    }

    @Test
    public void polledMessagesAreFilteredAndReachListener() throws Exception
    {
        Properties p = new Properties();
        p.setProperty("incomingSMSFiltering", "true");
        Recorder recorder = startPolling(p);
        // Posts a message by a plain GET with number and message in the query. The expected body
        // "hello there" means filtering drops the leading "///aku " part, and both %20 and +
        // become spaces.
        new URL(PollingMaster.serverUrls[0] + "?number=0401234&message=///aku%20hello+there").openStream().close();
        process(recorder.got, "0401234 hello there");
        // Exactly one entry: the message was not delivered twice and no other sender's entry was
        // recorded.
        assertEquals(1, recorder.got.size());
    }

    @Test
    public void networkLossAndRecoveryAreDispatched() throws Exception
    {
        Recorder recorder = startPolling(new Properties());
        int port = server.getPort();
        // Gives the 20 ms poller time to reach the live server before it goes away.
        Thread.sleep(500);
        server.stop();
        await(recorder.got, "SYSTEM NetError");
        // Restarts on the same port because serverUrls still holds the old address.
        server = new SmsServer(port);
        await(recorder.got, "SYSTEM NetOK");
    }

    @Test
    public void botMessagesComeBackThroughPolling() throws Exception
    {
        Recorder recorder = startPolling(new Properties());
        Properties p = new Properties();
        p.setProperty("BOT_HANDLER_ACTIVE", "true");
        p.setProperty("BOT_MAX_AMOUNT", "1");
        p.setProperty("BOT_NAMES", "ace");
        p.setProperty("BOT_SPAWN_RATE", "1");
        p.setProperty("BOT_SHOOT_RATE", "1");
        p.setProperty("DEMO_COMMENT1", "Hei");
        // One bot named "ace", with spawn and shoot rates of 1. The first tick is expected to
        // yield its name message and the second a "shoot".
        BotHandler bots = new BotHandler(new ConfigLoader(p));
        bots.tick();
        process(recorder.got, "bot_0 ace");
        bots.tick();
        process(recorder.got, "bot_0 shoot");
        // These rates are static, so changing them here makes the third tick send the
        // DEMO_COMMENT1 text instead of a shot.
        BotHandler.shootRate = 0;
        BotHandler.commentRate = 1;
        bots.tick();
        process(recorder.got, "bot_0 Hei");
    }
}
