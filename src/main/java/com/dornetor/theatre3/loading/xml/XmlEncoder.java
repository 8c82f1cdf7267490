package com.dornetor.theatre3.loading.xml;

import com.dornetor.theatre3.log.Log;

import java.net.URLDecoder;
import java.net.URLEncoder;

public class XmlEncoder {
	
	/**
	 * URL-encodes the text as UTF-8. If encoding fails, the input is returned unchanged.
	 */
	public static String encode(String str) {
		try {
			str = URLEncoder.encode(str, "UTF-8");
			str = str.replaceAll("&","&amp;");
		} catch (Exception e) {
			Log.info("XMLEncoder::encode(String) -> Encoding failed " + e.getMessage());
		}
		
		return str;
	}
	
	/**
	 * Reverses encode, and "+" decodes to a space. If decoding fails, the input is returned
	 * unchanged.
	 */
	public static String decode(String str) {
		try {
			String unescaped = str.replaceAll("&amp;","&");
			return URLDecoder.decode(unescaped, "UTF-8");
		} catch (Exception e) {
			Log.info("XMLEncoder::decode(String) -> Decoding failed " + e.getMessage());
		}
		
		return str;
	}

}
