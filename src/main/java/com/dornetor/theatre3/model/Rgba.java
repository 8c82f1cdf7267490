/*
 * A mutable colour of four floats, with conversions from packed ARGB ints and to AWT Color. The
 * static BLACK, WHITE and CLEAR fields are ordinary mutable objects, so writing to their
 * components changes them for every user.
 */
package com.dornetor.theatre3.model;

import java.awt.Color;

public class Rgba {
	// red, green, blue, alpha in the range 0..1
	public float components[] = { 0, 0, 0, 0 };

	public static Rgba BLACK = new Rgba(0, 0, 0, 1);
	public static Rgba WHITE = new Rgba(1, 1, 1, 1);
	public static Rgba CLEAR = new Rgba(1, 1, 1, 0);

	public Rgba() { 
		
	}
	
	/**
	 * Alpha stays 0 here, which only matters for toColorWithAlpha.
	 */
	public Rgba(float r, float g, float b) {
		components[0] = r;
		components[1] = g;
		components[2] = b;
	}

	public Rgba(float r, float g, float b, float a) {
		components[0] = r;
		components[1] = g;
		components[2] = b;
		components[3] = a;
	}

	/**
	 * Reads bits 16–23 as red, 8–15 as green, 0–7 as blue and 24–31 as alpha, each divided by 255;
	 * 0x80FF0000 gives r 1, g 0, b 0 and a about 0.502.
	 */
	public Rgba(int argb) {
		components[0] = ((argb >> 16) & 0xFF) / 255.0f;
		components[1] = ((argb >> 8) & 0xFF) / 255.0f;
		components[2] = (argb & 0xFF) / 255.0f;
		components[3] = ((argb >> 24) & 0xFF) / 255.0f;
	}

	/**
	 * Copies the four values into this object's own array, so later changes to a do not reach it.
	 */
	public Rgba(Rgba a) {
		components[0] = a.components[0];
		components[1] = a.components[1];
		components[2] = a.components[2];
		components[3] = a.components[3];
	}

	public void copyFrom(Rgba a) {
		components[0] = a.components[0];
		components[1] = a.components[1];
		components[2] = a.components[2];
		components[3] = a.components[3];
	}

	public void set(float a, float b, float c, float d) {
		components[0] = a;
		components[1] = b;
		components[2] = c;
		components[3] = d;
	}

	public void setArgb(int argb) {
		components[0] = ((argb >> 16) & 0xFF) / 255.0f;
		components[1] = ((argb >> 8) & 0xFF) / 255.0f;
		components[2] = (argb & 0xFF) / 255.0f;
		components[3] = ((argb >> 24) & 0xFF) / 255.0f;
	}

	/**
	 * Drops alpha. AWT's float constructor throws IllegalArgumentException when a channel lies
	 * outside 0..1.
	 */
	public Color toColor() {
		return new Color(components[0], components[1], components[2]);
	}

	public String toString() {
		return "r: " + components[0] + " g: " + components[1] + " b: "
				+ components[2] + " a: " + components[3];
	}

	public Color toColorWithAlpha() {
		return new Color(components[0], components[1], components[2],
				components[3]);
	}
}
