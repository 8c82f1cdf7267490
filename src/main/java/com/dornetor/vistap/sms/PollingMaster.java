/*
 * Coordinates SMS polling. configure loads the settings into static fields. The master thread then
 * creates one MessagePollerThread per server URL and checks them once a second, replacing any
 * poller stuck in a request and raising network error and recovery messages through the
 * dispatcher. Pollers push raw lines through enqueue, which filters them and parses them into
 * SmsMessage objects in a shared Vector. processQueue, run by whichever thread calls it, delivers
 * those messages to listeners one at a time. Every access to the queue in this class is
 * synchronized on the Vector.
 */
package com.dornetor.vistap.sms;

import com.dornetor.theatre3.loading.ConfigLoader;
import com.dornetor.theatre3.log.Log;

import java.awt.Component;
import java.net.URL;
import java.util.Vector;

/**
 * Master component for message polling
 */
public class PollingMaster extends Thread
{

    // If true log sms debugging info
    public static boolean debug = false;

    // Used to filter out unnecessary parts of SMS
    public MessageFilter messageFilter = new MessageFilter();

    private int pollCount = 0;

    // Consider the poller jammed if the current poll started more than this many ms ago

    private static final int jamTimeoutMs = 30 * MessagePollerThread.pollDelayMs;

    // If network fails
    private boolean networkDown = false;

    // Time when the network was detected down
    private long disconnectedSince = 0;

    // Set once a disconnection has been seen, cleared on recovery
    private boolean wasDisconnected = false;

    // Keep track of disconnection periods
    private long disconnectStart = 0;

    /**
     * Time of the last markActivity call; recovery is reported only after recoveryDelayMs of quiet
     * since then.
     */
    private long lastActivity = 0;

    /**
     * Serves two purposes: the quiet time before recovery is reported, and how long a down state
     * lasts before it may be reported again.
     */
    private static long recoveryDelayMs = 2000;

    /**
     * Counts processQueue calls, so that only every queueCheckFreq-th call does any work.
     */
    private int cycleCounter = 0;

    // Message queue is just a vector
    public Vector queue = new Vector();

    private boolean stopRequested = false;

    // The SMS classes which need to process SMS messages should implement SmsListener interface.
    // They do this by registering themselves to 'dispatcher', then stay active until show ends.
    public SmsDispatcher dispatcher = new SmsDispatcher();

    // Poller machinery
    private MessagePollerThread[] pollers = null;
    private int[] pollerIds = null;

    // Configurables
    public static boolean connectServer = true;
    /**
     * One entry per configured server; index 0 also receives bot messages and plain GET requests
     * such as server logs.
     */
    public static String[] serverUrls = null;
    public static String pollCommand = null;
    public static String logCommand = null;
    public static String networkErrorText = null;
    public static String networkOkText = null;
    public static int queueCheckFreq = 5;
    /**
     * Holds each server URL plus pollCommand, index-aligned with serverUrls; an entry stays null
     * when connectServer is off or the URL cannot be parsed.
     */
    public static URL[] pollUrls = null;

    /**
     * When true, each line is queued whole with sender 0 instead of being split at its first
     * space.
     */
    public static boolean pureLines = false;

    /**
     * Reads the configurables.
     */
    public static void configure(ConfigLoader theConfig, Component theParent)
    {
        // Must run before the master thread starts, since pollAll sizes the pollers from
        // serverUrls and passes them pollUrls.
        connectServer = theConfig.getBoolean("connectServer", false);
        serverUrls = theConfig.collectIndexed("serverURL", "sms", false);
        pollCommand = theConfig.getString("pollCommand", "?command=get");
        logCommand = theConfig.getString("logCommand", "?command=log&message=");
        networkErrorText = theConfig.getString("networkErrorText", "NetError");
        networkOkText = theConfig.getString("networkOKAfterErrorText", "NetOK");
        queueCheckFreq = theConfig.getInt("checkQueueMessagesFreq", 5);
        MessagePollerThread.pollDelayMs = theConfig.getInt("messagePollerDelay",200);
        MessagePollerThread.maxLinesPerReply = theConfig.getInt("maxPossibleSMSMessagesInPollReply", 1000000);
        MessagePollerThread.maxQueueSize = theConfig.getInt("maxSmsQueueSize", 500);
        MessagePollerThread.useFileEncoding = theConfig.getBoolean("useFileEncoding",false);
        PollingMaster.debug = theConfig.getBoolean("smsDebuggingMode", false);
        MessageFilter.enabled = theConfig.getBoolean("incomingSMSFiltering", false);

        if (MessageFilter.enabled)
        {
            // Prefixes are read only when filtering is enabled; otherwise the empty default list
            // stays in place.
            MessageFilter.prefixesToRemove = theConfig.getIndexedStrings("removeStartingWith", "///aku");
        }

        pureLines = theConfig.getBoolean("pureLines", false);

        pollUrls = new URL[serverUrls.length];

        // Initialize server urls
        for (int i = 0; i < serverUrls.length; i++)
        {
            if (connectServer)
            {
                try
                {
                	pollUrls[i] = new URL(serverUrls[i] + pollCommand);
                }
                catch (Exception e)
                {
                    e.printStackTrace(System.out);
                }
            }
            Log.info("Server address #" + (i + 1) + "  = " + serverUrls[i]);
        }

        Log.info("SMS poll command = " + pollCommand);
        Log.info("Log command      = " + logCommand);
    }

    /**
     * Stores the last time some poller or queue related action was made.
     * Network recovery is only detected after some quiet time since this.
     */
    public void markActivity(int serverIndex, int extraTimeoutMs)
    {
        // Only the current time is recorded.
        lastActivity = System.currentTimeMillis();
    }

    /**
     * See if the network has failed or is working
     */
    private void checkNetwork()
    {
        // The network counts as down when any poller is disconnected and has had no success for
        // over 2000 ms.
        int connected = 1;
        for (int i = 0; i < pollers.length; i++)
        {
            if (!pollers[i].isConnected() && pollers[i].getTimeSinceLastSuccess() > 2000)
            {
                connected = 0;
            }
        }

        if (connected == 0)
        {
            // The error message is dispatched once on entering the down state; the logged time
            // counts from the last check that found the network healthy.
            if (!networkDown)
            {
                dispatcher.dispatch(new SmsMessage(SmsDispatcher.systemSender, networkErrorText, 0));
                Log.info("Disconnected network, " + (System.currentTimeMillis() - disconnectStart) + " ms");
                networkDown = true;
                disconnectedSince = System.currentTimeMillis();
            }
            else if (System.currentTimeMillis() - disconnectedSince > recoveryDelayMs)
            {
                // While the network stays down, the flag clears once recoveryDelayMs has passed,
                // so a later check dispatches the error again. With one-second checks and the 2000
                // ms delay, that happens about every four checks.
                networkDown = false;
            }
            wasDisconnected = true;
        }
        else  if (System.currentTimeMillis() - lastActivity > recoveryDelayMs)
        {
            // Recovery is announced only after a disconnection, and only once recoveryDelayMs has
            // passed without a markActivity call.
            if (wasDisconnected)
            {
                dispatcher.dispatch(new SmsMessage(SmsDispatcher.systemSender, networkOkText, 0));
                ServerLogger.sendLog("Recovered from disconnected network, disconnected time " + (System.currentTimeMillis() - disconnectStart) + " ms");
            }

            // Restarted on every healthy check, so it holds the last time the network was seen
            // healthy.
            disconnectStart = System.currentTimeMillis();
            networkDown = false;
            wasDisconnected = false;
        }
    }

    public void startPolling()
    {
        start();
    }
    
    public void run()
    {
        setPriority(NORM_PRIORITY);
        disconnectStart = System.currentTimeMillis();
		
        // Without a server connection, no pollers are created and the thread ends.
        if (!connectServer)
        {
	    Log.info("Message polling not running");
	    return;
        }

        Log.info("Message polling master component started");

        while(!stopRequested)
        {
            pollAll();

		    // Sleep 1 sec time, poll thread handles timings
		    try
		    {
		        Thread.sleep(1000);
		    }
		    catch(Exception e)
	        {
	        }
        }
        Log.info("Message polling master component stopped");
    }
    
    public void stopPolling()
    {
	// Pollers only get a flag set; each one ends after its current request and sleep.
	if( pollers != null )
	{
	    for( int i = 0; i < pollers.length; i++ )
	    {
		if( pollers[i] != null )
		{
		    pollers[i].stopPolling();
		}
	    }
	}
	// The master loop notices this after its current one-second sleep.
	stopRequested = true;	
    }

    /**
     * Manages pollers and starts them if necessary.
     */
    public void pollAll()
    {	
        // Pollers are created lazily on the first pass, one per server URL, and all start as
        // connected.
        if (pollers == null)
        {
            pollers = new MessagePollerThread[serverUrls.length];

            for(int i=0;i < pollers.length;i++)
            {
                pollers[i] = new MessagePollerThread(i,this,pollUrls[i],true);
                pollers[i].start();
            }
        }

        for (int i=0; i < pollers.length; i++)
        {
            // recover from lockup
            if (pollers[i].isPolling() && System.currentTimeMillis() - pollers[i].getLastPollTime() > jamTimeoutMs)
            {
                // A poller counts as jammed when it has stayed inside one request longer than
                // jamTimeoutMs. That value is 30 times pollDelayMs as it stood when this class was
                // initialized, before configure runs: 6000 ms with the default of 200.
                Log.info("Server #" + i + ": Poller thread jammed at request!");
                Log.info("Server #" + i + ": Starting new poller thread...");

                // The old thread is only asked to stop and may stay blocked in its request; a
                // fresh poller takes its slot.
                pollers[i].stopPolling();
                pollers[i] = new MessagePollerThread(i,this,pollUrls[i],false);
                pollers[i].start();
                // Marking activity holds back any recovery message for recoveryDelayMs while the
                // replacement starts.
                markActivity(i,1000); // give some time for recovery
            }
        }

        checkNetwork();
    }

    /**
     * Called by a poller before each poll.
     */
    public void onServerError(int theServerIndex)
    {
    }

    /**
     * Called by a poller after each poll.
     */
    public void onServerRecovered(int theServerIndex)
    {
    }

    /**
     * Each poller calls this before every poll so it can pause while the queue is full.
     */
    public int queueSize()
    {
        int size = 0;
        synchronized (queue)
        {
            size = queue.size();
        }
        return size;
    }

    /**
     * Uses the dispatch function to send messages to listeners.
     */
    public void processQueue()
    {
        cycleCounter++;
        // With queueCheckFreq 5, calls one to four return at once and the fifth does the work, so
        // at most one message is handled per five calls.
        if (cycleCounter < queueCheckFreq) return;

        cycleCounter = 0;

        // Scans from the front for the first message that processMessage accepts and removes only
        // that one; skipped messages keep their order and place.
        int queueIndex = 0;
        synchronized (queue)
        {
            if (queue.size() > 0)
            {
                int itemsProcessed = 0;

                SmsMessage message = (SmsMessage) queue.elementAt(queueIndex);
                // Listeners run inside processMessage while the queue lock is held, so pollers
                // block in enqueue until delivery ends.
                boolean processed = processMessage(message);
                while (!processed)
                {
                    queueIndex++;
                    if (queue.size() <= queueIndex) break;
                    message = (SmsMessage) queue.elementAt(queueIndex);
                    processed = processMessage(message);
                }

                // If no message was accepted, the queue is left unchanged.
                if (processed)
                {
                    queue.removeElementAt(queueIndex);
                    if (debug)
                    {
                        Log.info("Removed SMS: " + message);
                    }
                }
            }
        }
    }

    /**
     * Parse message into senderId + message, put it into queue
     */
    public void enqueue(String theMessage, int theServerId)
    {
        // All messages received go through the message filter
        String message = messageFilter.filter(theMessage);

        // Message format: "<sender number> <message>"
        String senderNumber = null;
        String messageContent = null;
		
        if (pureLines)
        {
            senderNumber = "0";
            messageContent = message;
        }
        else
        {
            // Splits at the first space: 0401234567 hello there gives sender 0401234567 and body
            // hello there. Without a space, the sender is empty and the body is the whole line.
            int separatorPos = message.indexOf(" ");

            if (separatorPos == -1) separatorPos = 0;

            senderNumber = message.substring(0, separatorPos);

            // An empty line yields no body and is therefore not queued.
            if (message.length() > 0)
            {
                messageContent = message.substring(message.indexOf(" ") + 1);
            }
        }

        if (messageContent != null)
        {
            synchronized (queue)
            {
                queue.addElement(new SmsMessage(senderNumber, messageContent, theServerId));
            }
        }
        if (debug)
        {
            Log.info("Received SMS: " + message);
        }
    }

    /**
     * Returns true when the message may leave the queue. That happens when every listener that
     * matches it reports it processed and it is then dispatched, or when an exception occurs and
     * the message is dropped.
     */
    private boolean processMessage(SmsMessage theMessage)
    {
        try
        {
            // Offer message to dispatcher
            boolean allAccepted = dispatcher.allAccepted(theMessage);

            if (allAccepted)
            {
                if (debug)
                {
                    synchronized (queue)
                    {
                        // Minus one because the message stays in the queue until processQueue
                        // removes it.
                        Log.info("Message processed, messages unprocessed: " + (queue.size() - 1));
                    }
                }
                dispatcher.dispatch(theMessage);
                return true;
            }
            return false;
        }
        catch (Exception e)
        {
            Log.info("Unknown command syntax, dumping command. Reason listed below..." + theMessage.body);
            e.printStackTrace(System.out);
            return true;
        }
    }

}
