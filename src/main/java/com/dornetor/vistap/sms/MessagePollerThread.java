/*
 * Repeatedly fetches one server's poll URL and passes every reply line longer than one character
 * to the PollingMaster queue. The loop pauses polling while the master's queue holds maxQueueSize
 * entries or more, and it sleeps pollDelayMs after each round. Around each request it sets the
 * polling flag and lastPollTime, which the master reads to detect a poller stuck in a request. It
 * also keeps connected and lastSuccessTime up to date for the master's network check.
 * PollingMaster.configure sets the static limits.
 */
package com.dornetor.vistap.sms;

import com.dornetor.theatre3.log.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

/**
 * Class that polls a server for new messages
 */
public class MessagePollerThread extends Thread
{
    // Delay between poll requests (in ms)
    public static int pollDelayMs = 200;

    // Maximum number of lines read from one poll reply
    public static int maxLinesPerReply = 1000000;

    // Maximum queue size, polling pauses while the queue is this full
    public static int maxQueueSize = 5000;
	
    /**
     * When true, replies are decoded with the charset captured from the file.encoding property at
     * class load, instead of the reader's default.
     */
    public static boolean useFileEncoding = false;
    private static String fileEncoding = null;

    private PollingMaster manager = null;
    private URL url = null;
    private int serverIndex = 0;
	
    private volatile boolean stopRequested = false;
    private volatile boolean polling = false;
    private volatile boolean connected = true; // should be tested from connection only after a connection attempt!

    private volatile long lastPollTime = 0;
    private volatile long lastSuccessTime = 0;
	
    private String pollQuery = null; // initially null to indicate default query

    static
    {
        try
        {
	        // Read once at class load; if reading the property throws, the fallback is Cp1252.
	        fileEncoding = System.getProperty("file.encoding");
	    }
	    catch (Exception e)
	    {
	        fileEncoding = "Cp1252";
	    }
    }

    public MessagePollerThread(int theServerIndex, PollingMaster theManager, URL theUrl, boolean initiallyConnected)
    {
        manager = theManager;
        url = theUrl;
        serverIndex = theServerIndex;
	    // A replacement for a jammed poller is created as not connected.
	    connected = initiallyConnected;
    }
	
    public void stopPolling()
    {
        // Only sets a flag: a poll in progress finishes first, and the loop exits at its next
        // check.
        stopRequested = true;
    }
	
    public void run()
    {
        setPriority(NORM_PRIORITY);
        Log.info("New message poller thread running");
	    if(useFileEncoding)
	    {
	    	Log.info("Using file.encoding for inputstream. file.encoding="+fileEncoding);
	    }
	    
        // Starting the success clock here keeps a new poller from counting as failed in the
        // master's 2000 ms check right away.
        lastSuccessTime = System.currentTimeMillis();
	    while(!stopRequested)
	    {
            // While the queue is full, the thread only sleeps and rechecks every pollDelayMs.
            if(manager.queueSize() < maxQueueSize)
            {
                // polling stays true for the whole request, so the master can compare lastPollTime
                // against its jam timeout.
                polling = true;
                manager.onServerError(serverIndex);
                poll();

                // After a stop request, the flag is left set and the recovered callback is
                // skipped.
                if(!stopRequested)
                {
                    polling = false;
                    manager.onServerRecovered(serverIndex);
                }
            }
	        // Sleep a while
	        try
	        {
                Thread.sleep(pollDelayMs);
            }
	        catch(Exception e)
            {
            }
	    }
        Log.info("Message poller thread stopped");
    }
    
    /**
     * Polls the server once and queues the received lines.
     */
    public void poll()
    {
        if (PollingMaster.debug)
        {
            Log.infoPartial(".");
        }

        lastPollTime = System.currentTimeMillis();

        HttpURLConnection connection = null;
        InputStream inputStream = null;
        try
        {
            URL query = null;
            BufferedReader reader = null;

            // pollQuery is null -> default query
            if (pollQuery == null)
            {
                connection = (HttpURLConnection) url.openConnection();
            }
            else
            {
                // Appends pollQuery to the URL's own query, then rebuilds the URL from its
                // protocol, host, port and path.
                String queryString = url.getQuery() + pollQuery;
                query = new URL(url.getProtocol() + "://" + url.getHost() + ":" + url.getPort() + url.getPath() + "?" + queryString);
                connection = (HttpURLConnection) query.openConnection();
            }

            connection.connect();

            inputStream = connection.getInputStream();

            if(useFileEncoding)
            {
            	reader = new BufferedReader(new InputStreamReader(new BufferedInputStream(inputStream,2048),fileEncoding));
            }
            else
            {
            	reader = new BufferedReader(new InputStreamReader(inputStream));
            }

            // The first line is read before counting starts, so up to maxLinesPerReply + 1 lines
            // are read; with a limit of 2, that makes three reads.
            String line = readAndStoreLine(reader);
            int linesRead = 0;

            while(line != null && linesRead < maxLinesPerReply)
            {
                line = readAndStoreLine(reader);
                linesRead++;
            }

            inputStream.close();
            connection.disconnect();
            // The poller is marked connected only after the whole reply was read without error.
            connected = true;
            lastSuccessTime = System.currentTimeMillis();
        }
        catch (Exception e)
        {
            if (!(e instanceof ClassCastException))   // a non-HTTP connection is not reported
            {
                // Recording activity makes the master wait its recovery delay after this failure
                // before it treats the network as healthy again.
                manager.markActivity(serverIndex,200);
                connected = false;
                Log.info("Cannot Reach server #" + serverIndex + " time = " + new Date());
            }
            // Any failure, a non-HTTP connection included, leaves the poller disconnected.
            connected = false;
        }
        finally
        {
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch (IOException e)
                {
                }
            }
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    private String readAndStoreLine(BufferedReader reader) throws IOException
    {
        String line = reader.readLine();
        // Empty and one-character lines are not queued but are still returned, so reading
        // continues past them.
        if (line != null && line.length() > 1)
        {
            if (PollingMaster.debug)
            {
                Log.info("Storing line: " + line);
            }
            manager.enqueue(line, serverIndex);
        }
        return line;
    }

    public boolean isPolling()
    {
        return polling;
    }
    public long getLastPollTime()
    {
        return lastPollTime;
    }

    /**
     * The master compares this value against 2000 ms when it decides whether the network is down.
     */
    public long getTimeSinceLastSuccess()
    {
        return System.currentTimeMillis() - lastSuccessTime;
    }
	
	public boolean isConnected()
	{
		return connected;
	}
}
