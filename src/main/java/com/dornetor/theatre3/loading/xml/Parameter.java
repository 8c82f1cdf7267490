/*
 * Stores one typed configuration value, keeping both the text it was given and an object parsed
 * from that text according to a type string. The recognised types are double, float, int, boolean,
 * vec2, vec4 and color; any other type is kept as text. Each new text goes through parseValue,
 * which converts it, clamps it once both bounds are set, and yields null on any failure. Typed
 * getters cast the parsed object and fall back to a caller default on mismatch, and writeXml emits
 * a param element in the same text formats that parseValue reads.
 */
package com.dornetor.theatre3.loading.xml;

import com.dornetor.theatre3.model.Rgba;
import com.dornetor.theatre3.math.Vector4;
import com.dornetor.theatre3.math.Vector2;

import java.io.PrintWriter;
import java.util.Vector;

public class Parameter implements Comparable {
	protected Vector enumValues;
	protected Vector enumVisibleValues;
	protected String type;
	protected String name;
	/**
	 * Separate text written as the element body by writeXml; it changes only through setValue,
	 * never from the constructor's value argument.
	 */
	protected String value;
	/**
	 * Text last accepted by setRawValue, kept as given even when parsedValue was clamped: with
	 * type int, min 0 and max 10, setRawValue("15") stores parsedValue 10 but rawValue "15".
	 */
	protected String rawValue;
	protected Object minValue;
	protected Object maxValue;
	protected Object parsedValue;
	protected int order;

	public Parameter(String name, String value, String type) {
		this.type = type;
		this.name = name;
		this.value = null;

		this.enumValues = null;
		minValue = null;
		maxValue = null;

		// Bounds are still null here, so the initial value is parsed unclamped; if it cannot be
		// parsed, rawValue and parsedValue stay null.
		setRawValue(value);
	}

	public void setValue(String newValue) {
		value = newValue;
	}

	public Vector getEnumValues() {
		return enumValues;
	}

	public Vector getEnumVisibleValues() {
		return enumVisibleValues;
	}

	public void setEnumLists(String values, String visibles) {
		// A null values list leaves both enum lists untouched, even when visible names are given.
		if (values == null)
			return;

		String delimiter = ",";
		String[] enumlist = values.split(delimiter);

		if (enumlist != null && enumlist.length > 0) {
			// Parse out the values
			enumValues = new Vector();
			for (int i = 0; i < enumlist.length; i++) {
				enumValues.add(enumlist[i].trim());
			}
		}

		if (visibles != null) {
			String[] enumvisibles = new String[] {};

			enumvisibles = visibles.split(delimiter);
			enumVisibleValues = new Vector();
			// Missing visible names fall back to the raw enum value
			for (int i = 0; i < enumlist.length; i++) {
				// Visible names are paired with values by position; extra visible names beyond the
				// value count are dropped. For values "a,b,c" and visibles "A" the result is A, b,
				// c.
				if (i < enumvisibles.length) {
					enumVisibleValues.add(enumvisibles[i].trim());
				} else {
					enumVisibleValues.add(enumlist[i].trim());
				}
			}
		}
	}

	public String getValue() {
		return value;
	}

	public void setOrder(int o) {
		order = o;
	}

	public int compareTo(Object o) {
		if (!(o instanceof Parameter)) {
			return 0;
		}
		Parameter other = (Parameter) o;
		if (order > other.order) {
			return 1;
		} else if (order < other.order) {
			return -1;
		} else {
			return 0;
		}
	}

	public String getName() {
		return name;
	}

	public Object getMin() {
		return minValue;
	}

	public Object getMax() {
		return maxValue;
	}

	public void setRawValue(String v) {
		Object newValue = parseValue(v);

		// A null result means the text failed to parse, so the previous text and parsed value are
		// both kept.
		if (newValue != null) {
			parsedValue = newValue;
			rawValue = v;
		}
	}

	public void setMin(String v) {
		minValue = parseValue(v);
	}

	public void setMax(String v) {
		maxValue = parseValue(v);
	}

	/**
	 * When mn exceeds mx the lower bound wins because it is checked last: clamp(5, 4, 2) first
	 * gives 2, then 4.
	 */
	protected float clamp(float v, float mn, float mx) {
		if (v > mx) {
			v = mx;
		}

		if (v < mn) {
			v = mn;
		}

		return v;
	}

	protected Object clampValue(Object newValue) {
		// Nothing is clamped until both bounds are set. Scalars are replaced by a copy of the
		// crossed bound, while vectors and colours have their components changed in place on the
		// object parseValue has just built.
		if (minValue != null && maxValue != null) {
			if (isDouble()) {
				if ((Double) newValue < (Double) minValue) {
					newValue = new Double(((Double) minValue).doubleValue());
				} else if ((Double) newValue > (Double) maxValue) {
					newValue = new Double(((Double) maxValue).doubleValue());
				}
			} else if (isFloat()) {
				if ((Float) newValue < (Float) minValue) {
					newValue = new Float(((Float) minValue).floatValue());
				} else if ((Float) newValue > (Float) maxValue) {
					newValue = new Float(((Float) maxValue).floatValue());
				}
			} else if (isInt()) {
				if ((Integer) newValue < (Integer) minValue) {
					newValue = new Integer(((Integer) minValue).intValue());
				} else if ((Integer) newValue > (Integer) maxValue) {
					newValue = new Integer(((Integer) maxValue).intValue());
				}
			} else if (isVec2()) {
				// clamp each component
				((Vector2) newValue).x = clamp(((Vector2) newValue).x, ((Vector2) minValue).x, ((Vector2) maxValue).x);
				((Vector2) newValue).y = clamp(((Vector2) newValue).y, ((Vector2) minValue).y, ((Vector2) maxValue).y);
			} else if (isVec4()) {
				// clamp each component
				((Vector4) newValue).x = clamp(((Vector4) newValue).x, ((Vector4) minValue).x, ((Vector4) maxValue).x);
				((Vector4) newValue).y = clamp(((Vector4) newValue).y, ((Vector4) minValue).y, ((Vector4) maxValue).y);
				((Vector4) newValue).z = clamp(((Vector4) newValue).z, ((Vector4) minValue).z, ((Vector4) maxValue).z);
				((Vector4) newValue).w = clamp(((Vector4) newValue).w, ((Vector4) minValue).w, ((Vector4) maxValue).w);
			} else if (isColor()) {
				// clamp each component
				((Rgba) newValue).components[0] = clamp(((Rgba) newValue).components[0], ((Rgba) minValue).components[0], ((Rgba) maxValue).components[0]);
				((Rgba) newValue).components[1] = clamp(((Rgba) newValue).components[1], ((Rgba) minValue).components[1], ((Rgba) maxValue).components[1]);
				((Rgba) newValue).components[2] = clamp(((Rgba) newValue).components[2], ((Rgba) minValue).components[2], ((Rgba) maxValue).components[2]);
				((Rgba) newValue).components[3] = clamp(((Rgba) newValue).components[3], ((Rgba) minValue).components[3], ((Rgba) maxValue).components[3]);
			}
		}

		return newValue;
	}

	/**
	 * Any exception during conversion, such as from malformed number text, is caught and turns
	 * into null. A vec2, vec4 or color with the wrong number of comma-separated parts also yields
	 * null, as "1,2,3" does for vec4.
	 */
	protected Object parseValue(String v) {
		Object newValue = null;

		try {
			if (isDouble()) {
				newValue = clampValue(new Double(v));
			}

			else if (isFloat()) {
				newValue = clampValue(new Float(v));
			}

			else if (isInt()) {
				newValue = clampValue(new Integer(v));
			}

			else if (isBoolean()) {
				// Boolean conversion never fails: only "true" in any letter case gives true, and
				// any other text gives false.
				newValue = new Boolean(v);
			}

			else if (isVec2()) {
				String[] items = v.split(",");
				if (items.length == 2) {
					float x = Float.parseFloat(items[0].trim());
					float y = Float.parseFloat(items[1].trim());
					newValue = clampValue(new Vector2(x, y));
				}

			}

			else if (isVec4()) {
				String[] items = v.split(",");
				if (items.length == 4) {
					float x = Float.parseFloat(items[0].trim());
					float y = Float.parseFloat(items[1].trim());
					float z = Float.parseFloat(items[2].trim());
					float w = Float.parseFloat(items[3].trim());
					newValue = clampValue(new Vector4(x, y, z, w));
				}

			}

			else if (isColor()) {
				String[] items = v.split(",");
				if (items.length == 4) {
					float r = Float.parseFloat(items[0].trim());
					float g = Float.parseFloat(items[1].trim());
					float b = Float.parseFloat(items[2].trim());
					float a = Float.parseFloat(items[3].trim());
					newValue = clampValue(new Rgba(r, g, b, a));
				}
			}

			else {
				// Strings and unrecognised type names keep the text itself as the parsed value.
				newValue = v;
			}

		} catch (Exception e) {
			newValue = null;
		}

		return newValue;
	}

	public boolean isDouble() {
		// Type names match case-insensitively, so "Float" and "FLOAT" both count as float.
		if (type.equalsIgnoreCase("double")) {
			return true;
		}
		return false;
	}

	public boolean isFloat() {
		if (type.equalsIgnoreCase("float")) {
			return true;
		}
		return false;
	}

	public boolean isString() {
		if (type.equalsIgnoreCase("string")) {
			return true;
		}
		return false;
	}

	public boolean isInt() {
		if (type.equalsIgnoreCase("int")) {
			return true;
		}
		return false;
	}

	public boolean isBoolean() {
		if (type.equalsIgnoreCase("boolean")) {
			return true;
		}
		return false;
	}

	public boolean isColor() {
		if (type.equalsIgnoreCase("color")) {
			return true;
		}
		return false;
	}

	public boolean isVec2() {
		if (type.equalsIgnoreCase("vec2")) {
			return true;
		}
		return false;
	}

	public boolean isVec4() {
		if (type.equalsIgnoreCase("vec4")) {
			return true;
		}
		return false;
	}

	protected Object getParsedValue() {
		return parsedValue;
	}

	/**
	 * A parsed value of another class, or no parsed value at all, raises a cast or null error that
	 * is swallowed, so the default comes back; getInt(7) on a float parameter returns 7.
	 */
	public int getInt(int defaultValue) {
		try {
			return ((Integer) getParsedValue()).intValue();
		} catch (Exception e) {
		}
		return defaultValue;
	}

	public float getFloat(float defaultValue) {
		try {
			return ((Float) getParsedValue()).floatValue();
		} catch (Exception e) {
		}
		return defaultValue;
	}

	public double getDouble(double defaultValue) {
		try {
			return ((Double) getParsedValue()).doubleValue();
		} catch (Exception e) {
		}
		return defaultValue;
	}

	public String getRawValue() {
		return rawValue;
	}

	public boolean getBoolean(boolean defaultValue) {
		try {
			return ((Boolean) getParsedValue()).booleanValue();
		} catch (Exception e) {
		}
		return defaultValue;
	}

	/**
	 * Returns the default both when nothing parsed and when the parsed object is not an Rgba.
	 */
	public Rgba getColor(Rgba defaultValue) {
		try {
			Rgba retval = (Rgba) getParsedValue();
			if (retval == null) {
				return defaultValue;
			}
			return retval;
		} catch (Exception e) {
		}
		return defaultValue;
	}

	/**
	 * Writes vectors and colours in the same comma-separated component layout that parseValue
	 * splits, so min and max written by writeXml read back as the same bounds.
	 */
	public static String toText(Object v) {
		if (v == null) {
			return "null";
		}
		if (v instanceof String) {
			return (String) v + "";
		}
		if (v instanceof Integer) {
			return ((Integer) v).intValue() + "";
		}
		if (v instanceof Float) {
			return ((Float) v).floatValue() + "";
		}
		if (v instanceof Double) {
			return ((Double) v).doubleValue() + "";
		}
		if (v instanceof Boolean) {
			return ((Boolean) v).booleanValue() + "";
		}
		if (v instanceof Vector2) {
			return ((Vector2) v).x + "," + ((Vector2) v).y;
		}
		if (v instanceof Vector4) {
			return ((Vector4) v).x + "," + ((Vector4) v).y + "," + ((Vector4) v).z + "," + ((Vector4) v).w;
		}
		if (v instanceof Rgba) {
			return ((Rgba) v).components[0] + "," + ((Rgba) v).components[1] + "," + ((Rgba) v).components[2] + "," + ((Rgba) v).components[3];
		}

		return v.toString();
	}

	/**
	 * Enum lists are rejoined with commas, and each entry, the raw value and the body text pass
	 * through XmlEncoder; with no body value the element is self-closing.
	 */
	public void writeXml(PrintWriter xmlOut) throws Exception {
		xmlOut.print("<param");
		xmlOut.print(" name=\"" + name + "\"");
		xmlOut.print(" value=\"" + XmlEncoder.encode(rawValue) + "\"");
		xmlOut.print(" type=\"" + type + "\"");
		if (enumValues != null) {
			xmlOut.print(" enum=\"");
			int counter = 0;
			for (String value : (Vector<String>) enumValues) {
				if (counter > 0) {
					xmlOut.print(",");
				}
				xmlOut.print(XmlEncoder.encode(value));
				counter++;
			}
			xmlOut.print("\"");
		}

		if (enumVisibleValues != null) {
			xmlOut.print(" enumvisible=\"");
			int counter = 0;
			for (String value : (Vector<String>) enumVisibleValues) {
				if (counter > 0) {
					xmlOut.print(",");
				}
				xmlOut.print(XmlEncoder.encode(value));
				counter++;
			}
			xmlOut.print("\"");
		}

		if (minValue != null) {
			xmlOut.print(" min=\"" + toText(minValue) + "\"");
		}
		if (maxValue != null) {
			xmlOut.print(" max=\"" + toText(maxValue) + "\"");
		}

		if (value == null) {
			xmlOut.print("/>");
		} else {
			xmlOut.print(">" + XmlEncoder.encode(value) + "</param>");
		}
		xmlOut.println();
	}
}
