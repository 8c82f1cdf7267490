package com.dornetor.theatre3.web;

import java.applet.Applet;
import java.util.Calendar;

import netscape.javascript.JSObject;

/**
 * Utility class to read and write cookie data for a web page.
 */
public class Cookies {

	/**
	 * Sets the specified cookie name and value for the web page.
	 * 
	 * @param app applet that represents the java program calling Javascript
	 * @param cookie name of the cookie
	 * @param val value of the cookie
	 */
	public static void setCookie(Applet app, String cookie, String val) {
		try {
			Calendar cal = Calendar.getInstance();
			// The month is moved on twice, each time with carry into the year; 10 March becomes
			// 10 May.
			cal.add (Calendar.MONTH, 1);
			cal.add (Calendar.MONTH, 1);
			
			String cookieStr = "; expires=" + cal.getTime().toString();
			cookieStr = cookie + "=" + val + cookieStr;
			JSObject window = JSObject.getWindow(app);
			JSObject doc = (JSObject)window.getMember("document");
			// Without a document member, the cookie is set by evaluating script on the window
			// instead.
			if (doc == null) {
				// Escape the value so it stays inside the Javascript string literal
				String escaped = cookieStr.replace("\\", "\\\\").replace("\"", "\\\"");
				window.eval("document.cookie=\"" + escaped + "\"");
			} else
				doc.setMember("cookie", cookieStr);
		} catch (Exception e) {
			System.err.println("Cookie option not available");
			e.printStackTrace(System.out);

		} catch (Error e) {
			// Errors are caught too, so a missing or failing JavaScript bridge does not stop the
			// applet.
			System.err.println("Cookie option not available");
		}
	}


	/**
	 * Returns the value for a specific cookie name in the web page.
	 * 
	 * @param app applet that represents the java program calling Javascript
	 * @param cookieName name of the cookie to be returned
	 * @return value of the cookie, as a string
	 */
	public static String getCookieValue(Applet app, String cookieName) {
		String allCookies = getCookies(app);
		
		cookieName = cookieName + "=";
		
		String ret = "";
		if (allCookies.length() > 0) {
			// Takes the first match that begins a cookie name. For "a=1; b=2" and name b, start is 7,
			// no ';' follows, and the result is "2".
			int start = allCookies.indexOf(cookieName);
			while (start > 0 && allCookies.charAt(start - 1) != ' ' && allCookies.charAt(start - 1) != ';')
				start = allCookies.indexOf(cookieName, start + 1);
			if (start != -1) {
				start += cookieName.length();
				int end = allCookies.indexOf(";", start);
				if (end == -1)
					end = allCookies.length();
				ret = allCookies.substring(start, end);
			}
		}
		// Empty when the cookie is absent or none can be read.
		return ret;
	}


	/**
	 * Returns the all cookie names for the web page.
	 * 
	 * @param app applet that represents the java program calling Javascript
	 * @return cookie names and values, separated by a ";"
	 */
	public static String getCookies(Applet app) {
		String cookies = "";
		try {
			JSObject window = JSObject.getWindow(app);
			JSObject doc = (JSObject)window.getMember("document");
			cookies = (String)doc.getMember("cookie");
			if (cookies.length() > 0)
				return cookies;
		} catch (Exception e) {
			System.err.println("Cookie option not available");
			e.printStackTrace(System.out);

		} catch (Error e) {
			System.err.println("Cookie option not available");
		}
		
		// Every path returns a string, never null; a null or empty cookie member ends here as "".
		return "";
	}	
}
