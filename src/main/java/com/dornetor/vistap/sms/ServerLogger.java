/*
 * Sends a text to the first server's log command as an asynchronous GET, URL-encoded with the
 * platform default charset, and logs it locally.
 */
package com.dornetor.vistap.sms;

import com.dornetor.theatre3.log.Log;

import java.net.URLEncoder;

/**
 * Log sender
 */
public class ServerLogger
{

    public static void sendLog(String theMessage)
    {
	HttpRequestThread.sendGet(PollingMaster.logCommand+ URLEncoder.encode(theMessage));
	Log.info("ServerMessage: "+theMessage);
    }
}
