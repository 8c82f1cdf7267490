/*
 * Measures and draws single-line AWT text with an optional outline shadow and optional inline
 * icons. Every constructor fills a TextStyle and all but the copy call initFont, which sets font,
 * metrics and initialized. Until then, every measure returns 0 and draw does nothing. Width and
 * ascent include the shadow's spread. When hasIcons is set, draw first turns icon tags into spaces
 * and then draws the bitmaps in those gaps.
 */
package com.dornetor.theatre3.text;

import com.dornetor.theatre3.loading.holder.BitmapHolder;
import com.dornetor.theatre3.math.Vector2;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;

public class FontText {

	protected Component component = null;
	public boolean initialized = false;
	protected Font font = null;
	protected FontMetrics metrics = null;
	public TextStyle style = new TextStyle();

	/**
	 * The icon arrays are parallel: a tag matched at iconTags[i] draws smileys[i], at icons[i]
	 * when its x is positive.
	 */
	boolean hasIcons = false;
	Vector2 icons[];
	BitmapHolder smileys[];
	String iconTags[];

	public FontText(Component comp, String fontName, int fontSize, boolean bold, boolean italic, boolean antialias) {
		component = comp;
		style.antialias = antialias;
		style.fontName = fontName;
		style.fontSize = fontSize;
		style.italic = italic;
		style.bold = bold;
		initFont(comp, fontName, fontSize, bold, italic);
	}

	public FontText(Component comp, String fontName, int fontSize, boolean bold, boolean italic, boolean antialias,
		Color fontColor, Color shadowColor, Vector2 shadowPlace, Vector2 charOffSet) {
		component = comp;
		style.antialias = antialias;
		style.fontName = fontName;
		style.fontSize = fontSize;
		style.italic = italic;
		style.bold = bold;
		style.color = fontColor;
		// Shadow is on exactly when a shadow color is given, and shadowPlace must then be non-null
		// because measuring reads it.
		style.shadow = (shadowColor != null);
		style.shadowColor = shadowColor;
		style.shadowPlace = shadowPlace;
		style.charOffset = charOffSet;
		initFont(comp, fontName, fontSize, bold, italic);
	}

	public FontText(Component comp, TextStyle s) {
		component = comp;
		style = s;
		initFont(comp, style.fontName, style.fontSize, style.bold, style.italic);
	}

	public FontText(FontText otf) {
		component = otf.component;
		font = otf.font;
		metrics = otf.metrics;
		initialized = otf.initialized;
		// Font and metrics are shared, but the style is copied. Icon fields are not carried over,
		// so the copy has hasIcons false.
		style = new TextStyle(otf.style);
	}

	protected void initFont(Component comp, String fontName, int fontSize, boolean bold, boolean italic) {
		try {
			int flags = 0;
			if (bold) {
				flags = java.awt.Font.BOLD;
			}
			if (italic) {
				flags |= java.awt.Font.ITALIC;
			}

			font = new java.awt.Font(fontName, flags, fontSize);
			if (!style.antialias) {
				metrics = comp.getFontMetrics(font);
			} else {
				// Antialiased text can measure differently, so these metrics come from a 1x1
				// offscreen image with the antialias hint on.
				Image img = comp.createImage(1, 1);
				Graphics2D grBuf = (Graphics2D) img.getGraphics();
				grBuf.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				metrics = grBuf.getFontMetrics(font);
				grBuf.dispose();
			}
			initialized = true;
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
	}

	public float getHeight() {
		if (!initialized) {
			return 0;
		}
		float des = metrics.getMaxDescent();
		return getAscent() + des;
	}

	public Vector2 getCharOffset() {
		return style.charOffset;
	}

	public float getAscent() {
		if (!initialized) {
			return 0;
		}
		float advance = 0;
		// The shadow reaches twice shadowPlace beyond the text origin, so the default (2,2) adds 4
		// pixels here and to the width.
		if (style.shadow) {
			advance += style.shadowPlace.y * 2;
		}
		return metrics.getMaxAscent() + advance;
	}

	public float getStringWidth(String text) {
		if (!initialized) {
			return 0;
		}
		float advance = 0;
		if (style.shadow) {
			advance += style.shadowPlace.x * 2;
		}
		return metrics.stringWidth(text) + advance;
	}

	public void draw(Graphics g, Vector2 pos, String text, boolean alignToTop) {
		if (!initialized) {
			return;
		}

		Vector2 drawPos = new Vector2(pos);
		// Without top alignment, the full text height is taken off y.
		if (!alignToTop) {
			drawPos.y -= getHeight();
		}

		if (style.antialias) {
			((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		} else {
			((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		}

		if (hasIcons) {
			java.util.Vector iconIndexes = new java.util.Vector();
			java.util.Vector offSetVector = new java.util.Vector();
			// Each tag becomes four spaces and yields its tag index and the pixel width of the
			// text before it, both as strings.
			text = replaceTags(text, iconTags, iconIndexes, offSetVector);

			// The icon's y is centered half the text height above drawPos, plus smileyPivot. Its x
			// is the preset icons x if that is positive, or else pos.x plus the measured gap.
			for (int x = 0; x < iconIndexes.size(); x++) {
				int index = Integer.parseInt((String) iconIndexes.get(x));
				float place2 = Float.parseFloat((String) offSetVector.get(x));
				// Draw icon at offset place2
				if ((icons != null) && (icons[index].getIntX() > 0)) {
					smileys[index].bitmap.drawAt(g, new Vector2(icons[ index].getIntX() + style.smileyPivot.getIntX(),
						(int) (drawPos.y - (getHeight() / 2)) + style.smileyPivot.getIntY()));
				} else {
					smileys[index].bitmap.drawAt(g, new Vector2((int) pos.x + place2 + style.smileyPivot.getIntX(),
						(int) (drawPos.y - (getHeight() / 2)) + style.smileyPivot.getIntY()));
				}
			}
		}

		if (style.shadow) {
			g.setColor(style.shadowColor);
			g.setFont(font);
			// The main text below also uses this shifted position, so the eight copies at -1, 0
			// and +1 times shadowPlace surround it. For pos (10,20) and shadowPlace (2,2), the
			// text lands at (12,22) and the copies span from (10,20) to (14,24).
			drawPos.x += style.shadowPlace.x;
			drawPos.y += style.shadowPlace.y;

			for (int x = -1; x < 2; x++) {
				for (int y = -1; y < 2; y++) {
					if ((x != 0) || (y != 0)) {
						g.drawString(text, (int) (drawPos.x + x * style.shadowPlace.x), (int) (drawPos.y + y * style.shadowPlace.y));
					}
				}
			}
		}

		g.setColor(style.color);
		g.setFont(font);
		g.drawString(text, (int) drawPos.x, (int) drawPos.y);
	}

	/*
	 * Replace tags with spaces "    " ja fill indexes and offsetvectors with them
	 */
	public String replaceTags(String text, String tags[], java.util.Vector indexes, java.util.Vector offSetVector) {
		int bi = 1000000;
		int bind = -1;
		while (true) {
			// Each pass takes the earliest tag in the text, and the lower tag index wins a tie.
			// Only that one occurrence is replaced, and the loop ends when no tag is found.
			bi = 1000000;
			bind = -1;
			for (int x = 0; x < tags.length; x++) {
				int i = text.indexOf(tags[x]);
				if ((i != -1) && (i < bi)) {
					bi = i;
					bind = x;
				}
			}

			if (bind == -1) {
				return text;
			} else {
				bi = text.indexOf(tags[bind]);
				// Width is measured on the text already rewritten, so earlier icons count as four
				// spaces. For "hi :)", the width of "hi " is recorded.
				offSetVector.add("" + getStringWidth(text.substring(0, bi)));
				text = text.substring(0, bi) + "    " + text.substring(bi + tags[bind].length());
				indexes.add("" + bind);
			}
		}
	}

	protected String getUniqueChars(String text) {
		// Keeps each non-blank character once as a string key, so the output follows Hashtable key
		// order rather than text order.
		java.util.Hashtable h = new java.util.Hashtable();
		for (int x = 0; x < text.length(); x++) {
			char c = text.charAt(x);
			if (Character.isSpaceChar(c) || Character.isWhitespace(c)) {
				continue;
			}
			h.put(c + "", new Integer(x));
		}

		java.util.Enumeration enumeration = h.keys();

		String out = "";
		while (enumeration.hasMoreElements()) {
			out += (String) enumeration.nextElement();
		}
		return out;
	}
}
