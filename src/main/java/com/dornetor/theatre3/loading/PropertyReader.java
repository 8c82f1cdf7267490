/*
 * Gives typed access to settings over a single string lookup: subclasses implement getString, and
 * every other getter reads through it and parses the result. The number getters fall back to the
 * caller's default on a missing or unparsable value. The array getters split on commas,
 * collectIndexed walks numbered keys, and getPolygon parses semicolon-separated points.
 */
package com.dornetor.theatre3.loading;

import com.dornetor.theatre3.math.Vector2;
import com.dornetor.theatre3.math.Vector4;

import java.awt.Color;
import java.awt.Polygon;
import java.util.StringTokenizer;
import java.util.Vector;

public abstract class PropertyReader {
	
	abstract public String getString(String name, String def);
	
	public int getInt(String name, int def) {
		return parseInt(name, def, 10);	
	}
	
	private int parseInt(String name, int def, int radix) {
		int result = def;
		
		try {
			// A missing key yields "" here, which fails to parse, so def is returned.
			result = Integer.parseInt(getString(name, "").trim(), radix);
		} catch (Exception e) { }
		return result;
	}
	
	public boolean getBoolean(String name, boolean def) {
		boolean result = def;
		
		try {
			// Anything but "true" in any case, such as "yes" or "1", gives false, not def.
			result = getString(name, "" + def).trim().equalsIgnoreCase("true");
		} catch (Exception e) { }
		
		return result;
	}
	
	public float getFloat(String name, float def) {
		float f = def;
		try {
			f = Float.parseFloat(getString(name, "").trim());
		} catch (Exception e) { }
		return f;
	}
	
	public int[] getIntArray(String name, String def) {
		return parseIntArray(name, def, 10);
	}

	private int[] parseIntArray(String name, String def, int radix) {
		int[] result = null;
		
		// Get values
		String str = getString(name, def);
		
		// Split to tokens
		Vector<String> items = new Vector<String>();
		// Commas and spaces both separate, and bad tokens become 0: "1, x,3" gives {1, 0, 3}.
		StringTokenizer tok = new StringTokenizer(str, ", ");
		while (tok.hasMoreTokens()) {
			items.add(tok.nextToken());
		}
		
		// Parse into integers
		result = new int[items.size()];
		for (int i = 0; i < items.size(); i++) {
			try {
				result[i] = Integer.parseInt(items.elementAt(i), radix);
			} catch (Exception e) {
				result[i] = 0;
			}
		}
		
		// Give results back
		return result;
	}
	
	public String[] getStringArray(String name, String def) {
		String[] result = null;
		
		// Get values
		String str = getString(name, def);
		
		// Split to tokens
		Vector<String> items = new Vector<String>();
		// Only commas split and tokens are not trimmed, so "a, b" gives "a" and " b"; empty fields
		// vanish.
		StringTokenizer tok = new StringTokenizer(str, ",");
		while (tok.hasMoreTokens()) {
			items.add(tok.nextToken());
		}
		
		// Parse into strings
		result = new String[items.size()];
		for (int i = 0; i < items.size(); i++) {
			result[i] = items.elementAt(i);
		}
		
		// Give results back
		return result;		
	}
	
	public String[] getIndexedStrings(String name, String def) {
		return collectIndexed(name, def, true);
	}
	
	public String[] collectIndexed(String name, String def, boolean zero_indexed) {
		String[] result = null;
		Vector<String> found = new Vector<String>();
		
		int index = 1;
		String id = name;
		// With zero_indexed true the keys are name1, name2, and so on; with false they are name,
		// name2, and so on. def applies only to the first key, so a null def with a missing first
		// key gives an empty array, and the walk stops at the first missing index.
		if (zero_indexed) {
			id += index;
		}
		
		String value = getString(id, def);
		
		while (value != null) {
			found.add(value);
			
			index++;
			value = getString(name + index, null);
		}
		
		result = new String[found.size()];
		
		for (int i = 0; i < found.size(); i++) {
			result[i] = found.elementAt(i);
		}
		
		return result;
	}
	
	public Color getColor(String name, Color def) {
		String value = getString(name, null);
		if (value == null) {
			// Default value
			return def;
		}
		
		// Parse from value
		Vector4 colorVector = Vector4.parse(value);
		return colorVector.toColor();
	}
	
	public Vector4 getColorValue(String name, Vector4 def) {
		String value = getString(name, null);
		if (value == null) {
			// Default value
			return def;
		}
		
		return Vector4.parse(value);
	}
	
	public Vector2 getFontSpec(String name, Vector2 def) {
		String value = getString(name, null);
		if (value == null) {
			return def;
		}
		
		return Vector2.parse(value);
	}
	
	public Polygon getPolygon(String name, Polygon def) {
		String value = getString(name, null);
		if (value == null) {
			return def;
		}
		
		// The value has the form "x,y;x,y": "0,0;10,0;10,5" gives three points. A missing y or a
		// non-number throws instead of returning def.
		Polygon poly = new Polygon();
		
		// Tokenize the string (";")
		StringTokenizer tokens = new StringTokenizer(value, ";");
		
		// Loop though all tokens
		while (tokens.hasMoreElements()) {
			// Get one token
			String s2 = tokens.nextToken();
			
			// Tokenize token again (",")
			StringTokenizer tokens2 = new StringTokenizer(s2, ",");
			
			// Read contents
			Integer x = Integer.valueOf(tokens2.nextToken().trim());
			Integer y = Integer.valueOf(tokens2.nextToken().trim());
			
			// Add point to polygon
			poly.addPoint(x, y);
		}
		
		// Return the polygon
		return poly;
	}
}
