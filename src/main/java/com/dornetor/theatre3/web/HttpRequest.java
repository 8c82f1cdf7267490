package com.dornetor.theatre3.web;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;

/**
 * Provides functionality for posting a request to a web server.
 * Can perform HTTP GET and HTTP POST requests, and handle the response.
 */
public class HttpRequest {
	
	/**
	 * Whether or not the last request to the web server succeeded.
	 * Server needs to be responding, and return data with no thrown exceptions for the request to succeede.
	 */
	public static boolean lastSucceeded = true;
	
	/**
	 * HTTP method to use for requests.
	 * 2 = HTTP GET, any other value = HTTP POST.
	 */
	public static int httpMethod = 2;
	
	/**
	 * Performs a request to the specied server using the 'httpMethod' setting of the class.
	 * 
	 * @param server server name of the web server
	 * @param script script to be executed
	 * @param params parameters to pass to the script
	 * @return the response returned from the script
	 * @throws Exception thrown if web request fails
	 */
	public static String request(String server, String script, String params) throws Exception {
		String sReturn = "";
		// Reset first so it reflects only this call; any failure sets it false and rethrows.
		lastSucceeded = true;
		try {
			// Post request
			if (httpMethod != 2) {
				// Only the host part is given, and it may carry a port, such as host:8080; script
				// has no leading slash.
				URL url = new URL("http://" + server + "/" + script);
				URLConnection connection = url.openConnection();
				connection.setDoOutput( true );
				try (OutputStreamWriter outWriter = new OutputStreamWriter(connection.getOutputStream())) {
					
					outWriter.write(params);
					// The body must be flushed before getInputStream, which sends the request and
					// waits for the reply.
					outWriter.flush();
					
					// Get reply
					try (BufferedReader inReader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
						String line;
						while ((line = inReader.readLine()) != null) {
							// Each line gets "\n" appended, so a non-empty result always ends in a
							// newline.
							sReturn = sReturn.concat(line + "\n");
						}
					}
				}
			} else {
			// Get request
				URL url = new URL("http://" + server + "/" + script + "?" + params);
				// params is appended as given, so it must already be in query-string form.
				try (BufferedReader inReader = new BufferedReader(new InputStreamReader(url.openStream()))) {
					String line;
					while ((line = inReader.readLine()) != null) {
						sReturn = sReturn.concat(line + "\n");
					}
				}
			}
		} catch (Exception err) {
			lastSucceeded = false;
			throw err;
		}
		
		return sReturn;
	}
}
