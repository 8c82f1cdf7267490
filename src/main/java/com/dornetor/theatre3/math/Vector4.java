/*
 * Vector arithmetic over x, y and z with an extra w slot, plus parsing and Color conversion;
 * length, dot, distance and all arithmetic ignore w.
 */
package com.dornetor.theatre3.math;

import com.dornetor.theatre3.log.Log;
import java.awt.Color;
import java.util.StringTokenizer;

/** Vector2 with added z and w coordinates. */
public class Vector4 extends Vector2 {
	public float z = 0;
	/**
	 * Defaults to 1; the three-argument constructor, and so dividedBy and difference, set it to 1
	 * as well.
	 */
	public float w = 1;
	
	public Vector4(){};
	
	public Vector4(float xc, float yc, float zc) {
		x = xc;
		y = yc;
		z = zc;
		w = 1;
	}
	
	public Vector4(float xc, float yc, float zc, float wc) {
		x = xc;
		y = yc;
		z = zc;
		w = wc;
	}
	
	public Vector4(Vector4 v) {
		x = v.x;
		y = v.y;
		z = v.z;
		w = v.w;
	}
	public final void copyFrom(Vector4 v) {
		x = v.x;
		y = v.y;
		z = v.z;
		w = v.w;
	}
	
	/**
	 * Also sets w to 0: plane 0 turns (3, 4) into (0, 4, -3, 0), and a plane outside 0 to 2 leaves
	 * all four at 0.
	 */
	public Vector4(int plane, Vector2 v2) {
		x = y = z = w = 0;
		if(plane == 0) { // x, y map to -z, y
			z = -v2.x;
			y = v2.y;
		}
		else if(plane == 1) { // x, y map to x, -z
			x = v2.x;
			z = -v2.y;
		}
		else if(plane == 2) {
			x = v2.x;
			y = v2.y;
		}
	}
	
	public void zero() {
		set(0,0,0);
	}
	
	public void set(float f_, float f2, float f3) {
		x = f_;
		y = f2;
		z = f3;
	}
	
	public void setWithW(float f_, float f2, float f3, float f4) {
		x = f_;
		y = f2;
		z = f3;
		w = f4;
	}
	
	public void assignFrom(Vector4 v) {
		x = v.x;
		y = v.y;
		z = v.z;
		w = v.w;
	}
	
	public int getIntX() {
		return (int)x;
	}
	public int getIntY() {
		return (int)y;
	}
	
	public boolean equalsVector(Vector4 b) {
		if(this.x == b.x && this.y == b.y && this.z == b.z) {
			return true;
		}
		else {
			return false;
		}
	}
	
	public final float length() {
		return (float)Math.sqrt(x * x + y * y + z * z);
	}
	
	public void normalize() {
		// Thanks to divide's zero guard a zero vector stays zero rather than becoming NaN; (3, 4,
		// 0) becomes (0.6, 0.8, 0).
		this.divide(this.length());
	}
	
	public static Vector4 normalized(Vector4 v) {
		return Vector4.dividedBy(v, v.length());
	}
	
	public void negate() {
		this.x = -this.x;
		this.y = -this.y;
		this.z = -this.z;
	}
	
	public void divide(float f) {
		// A zero divisor is replaced by 1e-7, so (1, 0, 0) divided by 0 becomes (1e7, 0, 0)
		// instead of infinite.
		if (f == 0)
			f = 0.0000001f;

		x = x / f;
		y = y / f;
		z = z / f;
	}
	
	public static Vector4 dividedBy(Vector4 v, float f) {
		if (f == 0)
			f = 0.0000001f;

		return new Vector4(v.x / f, v.y / f, v.z / f);
	}
	
	public void scale(float f) {
		x = x * f;
		y = y * f;
		z = z * f;
	}
	
	public void add(Vector4 b) {
		this.x += b.x;
		this.y += b.y;
		this.z += b.z;
	}
	
	public final void subtract(Vector4 b) {
		this.x -= b.x;
		this.y -= b.y;
		this.z -= b.z;
	}
	
	public static Vector4 difference(Vector4 a, Vector4 b) {
		return new Vector4(a.x-b.x, a.y-b.y, a.z-b.z);
	}
	
	public final float distanceTo(Vector4 b) {
		float dx = x - b.x;
		float dy = y - b.y;
		float dz = z - b.z;
		return (float)Math.sqrt(dx * dx + dy * dy + dz * dz);
	}
	
	public static final float dot(Vector4 a, Vector4 b) {
		return (a.x * b.x + a.y * b.y + a.z * b.z);
	}
	
	public static float distance(Vector4 a, Vector4 b) {
		return (float)Math.sqrt((a.x-b.x) * (a.x-b.x) + (a.y-b.y) * (a.y-b.y) + (a.z-b.z) * (a.z-b.z));
	}
	
	public void crossInPlace(Vector4 b) {
		// Temporaries are needed because every component reads old values of the others; (1, 0, 0)
		// cross (0, 1, 0) gives (0, 0, 1).
		float cx = this.y * b.z - this.z * b.y; 
		float cy = -(this.x * b.z - this.z * b.x);
		float cz = this.x * b.y - this.y * b.x;
		this.x = cx;
		this.y = cy;
		this.z = cz;
	}
	
	public static Vector4 cross(Vector4 a, Vector4 b) {
		Vector4 v = new Vector4(a);
		v.crossInPlace(b);
		return v;
	}
	
	public static void crossInto(Vector4 a, Vector4 b, Vector4 vOut) {
		// If vOut is b, the copy overwrites b first and the result is a cross a, the zero vector.
		vOut.copyFrom(a);
		vOut.crossInPlace(b);
	}
	
	public String toString() {
		return new StringBuffer("x: ").append(x).append("  y: ").append(y).append("  z: ").append(z).append(" w: ").append(w).toString();
	}
	
	/**
	 * Fills x, y, z, w in order from comma-separated floats, so "1,2" gives (1, 2, 0, 1); on a bad
	 * number or null string it logs and keeps the fields already read.
	 */
	public static Vector4 parse(String str) {
		Vector4 v = new Vector4();
		try {
			StringTokenizer stt = new StringTokenizer(str, ",");
			if(stt.hasMoreElements())
				v.x = Float.parseFloat(stt.nextToken());
			if(stt.hasMoreElements())
				v.y = Float.parseFloat(stt.nextToken());
			if(stt.hasMoreElements())
				v.z = Float.parseFloat(stt.nextToken());
			if(stt.hasMoreElements())
				v.w = Float.parseFloat(stt.nextToken());
		}
		catch(Exception e) {
			Log.info("Unable to parse Vector4 from string " + str);
		}
		return v;
	}
	
	public Color toColor() {
		// Color's float constructors throw IllegalArgumentException outside 0 to 1; w of exactly 1
		// gives an opaque color, any other w becomes alpha.
		if(w == 1.0f)
			return new Color(x, y, z);
		else
			return new Color(x, y, z, w);
	}
	
	public void copyToArray(float[] fArray) {
		fArray[0] = x;
		fArray[1] = y;
		fArray[2] = z;
		fArray[3] = w;
	}
}
