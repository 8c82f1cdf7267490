/*
 * Holds font, color, shadow and offset settings for text, taken from field defaults, from prefixed
 * config keys, or copied from another style.
 */
package com.dornetor.theatre3.text;

import com.dornetor.theatre3.loading.ConfigLoader;
import com.dornetor.theatre3.math.Vector2;

import java.awt.Color;

public class TextStyle {

	/**
	 * Styles using this default all point at the same Vector2, so changing its fields in place
	 * changes every one of them.
	 */
	public static final Vector2 DEFAULT_SHADOW_PLACE = new Vector2(2, 2);
	public String fontName = "arial";
	public int fontSize = 10;
	public boolean bold = true;
	public boolean italic = false;
	public boolean antialias = false;
	public boolean shadow = false;
	public com.dornetor.theatre3.math.Vector2 shadowPlace = DEFAULT_SHADOW_PLACE;
	public Color color = null;
	public Color shadowColor = null;
	public Vector2 charOffset = null;
	public Vector2 smileyPivot = null;

	public TextStyle(ConfigLoader loader, String prefix) {
		// Each key is the prefix plus a fixed name, so the prefix "chat." reads "chat.fontSize"
		// with a default of 12. These defaults (size 12, not bold) differ from the field defaults.
		fontName = loader.getString(prefix + "font", "");
		fontSize = loader.getInt(prefix + "fontSize", 12);
		color = loader.getColor(prefix + "fontColor", Color.WHITE);
		bold = loader.getBoolean(prefix + "fontBold", false);
		italic = loader.getBoolean(prefix + "fontItalic", false);
		antialias = loader.getBoolean(prefix + "fontAntialias", false);
		shadow = loader.getBoolean(prefix + "shadow", false);
		shadowColor = loader.getColor(prefix + "shadowColor", Color.BLACK);
		shadowPlace = loader.getFontSpec(prefix + "shadowPlace", DEFAULT_SHADOW_PLACE);
		charOffset = loader.getFontSpec(prefix + "charOffsetInTexture", new Vector2(0, 0));
		smileyPivot = loader.getFontSpec(prefix + "smileyPivot", new Vector2(0, 0));
	}

	public TextStyle(TextStyle other) {
		// Colors and vectors are copied by reference, so this style shares them with other.
		fontName = other.fontName;
		color = other.color;
		fontSize = other.fontSize;
		shadow = other.shadow;
		shadowColor = other.shadowColor;
		shadowPlace = other.shadowPlace;
		antialias = other.antialias;
		italic = other.italic;
		bold = other.bold;
		charOffset = other.charOffset;
		smileyPivot = other.smileyPivot;
	}

	public TextStyle() {
		// Gives white text, a black shadow color and zero offsets, while shadow itself stays off.
		shadowPlace = DEFAULT_SHADOW_PLACE;
		color = Color.WHITE;
		shadowColor = Color.BLACK;
		charOffset = new Vector2(0, 0);
		smileyPivot = new Vector2(0, 0);
	}
}
