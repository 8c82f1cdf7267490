/*
 * Sends one HTTP GET per instance, each on its own thread. The constructors store the target and
 * start the thread, so the static helpers fire and forget. run joins the base URL and the query,
 * requires status 200 and reads the reply. When a callback object was given, run stores the body
 * in it and marks it completed.
 */
package com.dornetor.vistap.sms;

import com.dornetor.theatre3.log.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asynchronous HTTP request
 */
public class HttpRequestThread extends Thread
{
    public static String lastResponse = "";

    protected String baseUrl = null;
    protected String query = "";
    protected RequestResult callback = null;

    protected HttpRequestThread(String theQuery, RequestResult theCallback)
    {
        baseUrl = PollingMaster.serverUrls[0];
        query = theQuery;
        callback = theCallback;
        // The flag is reset before start, so a caller polling completed never sees a value left
        // over from an earlier request.
        if (theCallback != null) callback.completed = false;
        start();
    }

    protected HttpRequestThread(String theBaseUrl, String theQuery, RequestResult theCallback)
    {
        baseUrl = theBaseUrl;
        query = theQuery;
        callback = theCallback;
        if (theCallback != null) callback.completed = false;
        start();
    }


    /**
     * Sends the query to the first server in a new thread.
     */
    public static void sendGet(String theQuery)
    {
        new HttpRequestThread(theQuery,null);
    }

    public static void sendGetWithPrefix(String theBaseUrl, String theQuery)
    {
        new HttpRequestThread(theBaseUrl, theQuery,null);
    }

    public void run()
    {
        // When server connection is disabled in configuration, the request is dropped without any
        // log.
        if(!PollingMaster.connectServer)
        {
        	return;
        }
        
	    HttpURLConnection connection = null;
	    InputStream inputStream = null;
	    try
	    {
	        URL query = new URL(baseUrl + this.query);
	        connection = (HttpURLConnection) query.openConnection();
	        connection.connect();
	        
	        if(connection.getResponseCode() !=  200)
	        {
		        throw new Exception("Server response: " + connection.getResponseCode());
	        }
	        
	        inputStream = connection.getInputStream();
	        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
	
	        String line = reader.readLine();
	        String replyBody = "";
	        int linesRead = 0;
	
	        // Caps the reply at 2000 lines, each kept with a trailing newline.
	        while( line != null && linesRead < 2000)
	        {
		        replyBody += line + "\n";
		        line = reader.readLine();
		        linesRead++;
	        }
	
	        inputStream.close();
	        connection.disconnect();	 
	        // The callback is updated only on success; after any failure, completed stays false.
	        if (callback != null)
	        {
	            callback.completed = true;
	            callback.response = replyBody;
	        }
	    }
        catch(ClassCastException cce)
        {
        	// Not an HTTP connection, ignored
	    }
	    catch(Exception e)
	    {
            // A non-200 status reaches this handler through the exception thrown above and is
            // logged with the query.
            Log.info("Server message could not be sent: "+query);
    		e.printStackTrace(System.out);
	    }
	    finally
	    {
	        // Runs on every path, so the stream and connection are released even when an exception
	        // came first.
	        if (inputStream != null) try { inputStream.close(); } catch (Exception ignored) {}
	        if (connection != null) connection.disconnect();
	    }

    }

}
