/*
 * A polygon face whose corners come from a Vector4 vertex array through indices2, not from the
 * inherited flat position array. draw culls faces by the sign of a cross product against a static
 * view direction. It then fills with a colour lit by the cached face normal and a static light
 * direction, and adds black outlines. Every lighting and drawing switch is static, so changing one
 * affects all triangles.
 */
package com.dornetor.theatre3.model;

import com.dornetor.theatre3.graphics.scene.Material;
import com.dornetor.theatre3.math.Vector4;

import java.awt.Graphics;
import java.awt.Polygon;

public class Triangle extends Mesh {
	
	public static boolean cullBackFaces = true;	

	public static boolean fillEnabled = true;
	public static boolean outlineEnabled = true;
	public static boolean edgesEnabled = true;
	public static boolean useShading = true;
	public static float lightStrength = 1.0f;
	public static float flatThreshold = 0.1f;
	public static Vector4 viewDirection = new Vector4(0,0,-1);
	public static Vector4 lightDirection = new Vector4(0,0,1);
	public static Rgba lightColor = new Rgba(1,1,1);
	
	public int[] indices2 = null;
	public Vector4[] vertices = null;
	/**
	 * Computed on first use and never refreshed, so moving the vertices later leaves the normal
	 * unchanged.
	 */
	private Vector4 cachedNormal = null;
	
	public Triangle(Vector4[] initialVertices,int numCorners) {
		// The inherited position array and indices are created here, but Triangle's own draw does
		// not read them.
		super(new float[numCorners * 2],numCorners);
		this.indices2 = new int[numCorners];
		material = new Material(new Rgba(0,0,0));
		vertices = initialVertices;
	}

	/**
	 * Shares copyFrom's position array but copies the indices2 values and the colour, so the new
	 * triangle can be re-indexed or recoloured on its own; the cached normal is not copied and is
	 * computed again from the new vertices.
	 */
	public Triangle(Vector4[] initialVertices, Triangle copyFrom) {
		super(copyFrom.positions,copyFrom.indices2.length);
		indices2 = new int[copyFrom.indices2.length];
		vertices = initialVertices;
		material = new Material(new Rgba(0,0,0));
		material.setColor(new Rgba(copyFrom.material.getColor()));
		depth = copyFrom.depth;
		for (int i=0;i<indices2.length;i++) {
			indices2[i] = copyFrom.indices2[i];
		}
	}
	
	public Vector4 getNormal() {
		if (cachedNormal == null) {			
			cachedNormal = Vector4.normalized(Vector4.cross(Vector4.difference(vertices[indices2[1]],vertices[indices2[0]]),Vector4.difference(vertices[indices2[2]],vertices[indices2[0]])));
		}
		return cachedNormal;
	}
	
	/**
	 * Writes indices2 and leaves the inherited indices array unchanged.
	 */
	public void setIndex(int idx,int x) {
		indices2[idx] = x;
	}
	
	public boolean isFrontFacing() {
		Vector4 na = Vector4.difference(vertices[indices2[1]],vertices[indices2[0]]);
		Vector4 nb = Vector4.difference(vertices[indices2[2]],vertices[indices2[0]]);

		// The cross product is not normalised, so only its sign against viewDirection counts.
		float d = Vector4.dot(viewDirection,Vector4.cross(na,nb) );
		return d > 0 ? true : false;
	}
	
	public Rgba shade(Rgba color) {
		Vector4 normal = getNormal();
		// With lightStrength 1, a channel of 0.5 under white light and a normal-to-light dot of
		// 0.6 becomes 0.5 × 1.6 = 0.8; a dot of -1 gives 0.
		float flight = Vector4.dot(lightDirection, normal);
		flight *= lightStrength;
		// Works on a copy, so the material colour itself is not changed.
		Rgba newColor = new Rgba(color);
		
		for (int i=0;i<3;i++) {
			newColor.components[i] *= lightColor.components[i] * (1+flight);
			if (newColor.components[i] > 1.0f) {
				newColor.components[i] = 1.0f;
			} else if (newColor.components[i] < 0) {
				newColor.components[i] = 0;
			}
		}
		return newColor;
	}
	
	public boolean isFlat() {
		Vector4 normal = getNormal();
		float ret = Vector4.dot(viewDirection, normal);		
		return ret < flatThreshold ? true : false;
	}
		
	public void draw(Graphics g) {
		// While culling is on, faces for which isFrontFacing is true are skipped.
		if (Triangle.cullBackFaces && isFrontFacing()) {
			return;
		}
		Polygon polygon = new Polygon();
		for (int x=0;x<indices2.length;x++) {
			polygon.addPoint(vertices[indices2[x]].getIntX(),vertices[indices2[x]].getIntY());
		}

		if (fillEnabled) {
			if (useShading) {				
				g.setColor(shade(material.getColor()).toColor());
			} else {
				g.setColor(material.getColor().toColor());
			}
			g.fillPolygon(polygon);
		}
		
		if (outlineEnabled) {
			g.setColor(new Rgba(0,0,0).toColor());
			g.drawPolygon(polygon);
		}
				
		// a black outline over faces that are not flat
		if (edgesEnabled) {
			g.setColor(new Rgba(0,0,0).toColor());
			if (!isFlat())
				g.drawPolygon(polygon);
		}
	}
}
