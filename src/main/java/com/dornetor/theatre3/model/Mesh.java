/*
 * A polygon whose corners are read from a flat float array of x,y pairs: each entry of indices is
 * the offset of a corner's x, and its y sits in the next slot. render chooses between the textured
 * renderer, the flat triangle renderer and an AWT polygon fill, while draw fills and strokes
 * through a Graphics. Both paths use static fill and stroke switches shared by every mesh, and
 * both read the material colour, so a material must be set first. A second rest-position array,
 * read through the same offsets, keeps a fixed copy of the corners apart from the current ones.
 */
package com.dornetor.theatre3.model;

import com.dornetor.theatre3.graphics.PixelBuffer;
import com.dornetor.theatre3.graphics.scene.FlatTriangleRenderer;
import com.dornetor.theatre3.graphics.scene.Material;
import com.dornetor.theatre3.graphics.scene.TexturedTriangleRenderer;
import com.dornetor.theatre3.math.Vector2;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;

public class Mesh {

	// fills/strokes
	public static boolean fillPolygons = true;
	public static boolean strokePolygons = false;
	public static boolean strokeBlack = false;
	/**
	 * When true, a textured material goes to the textured triangle renderer; when false, it is
	 * drawn in flat colour like an untextured one.
	 */
	public static boolean useFastFill = true;

	public Material material = null;
	public float depth = 0.0f;
	/**
	 * Offsets into positions, not vertex numbers: a corner stored as 6 reads x from positions[6]
	 * and y from positions[7].
	 */
	public int[] indices = null;
	
	float[] positions = null;
	private float[] restPositions = null;
	
	public boolean[][] neighbors;
	
	/**
	 * Constructors leave this at 0; it only changes when set from outside, as the interpolator
	 * does.
	 */
	float area;
	
	public Mesh(float[] positions, int numCorners) {
		this.positions = positions;
		restPositions = null;
		indices = new int[numCorners];
		
		area = 0;
	}

	/**
	 * Shares copyFrom's indices array rather than copying it, so setIndex on either mesh changes
	 * both; restPositions stays null until set.
	 */
	public Mesh(float[] positions, Mesh copyFrom) {
		this.positions = positions;
		indices = copyFrom.indices;
		area = 0;
	}

	public void setRestPositions(float[] restPositions) {
		this.restPositions = restPositions;
	}

	public void setNeighbors(boolean[][] neighbors) {
		this.neighbors = neighbors;
	}

	public int getVertexCount() {
		return indices.length;
	}

	/**
	 * Sums the corner positions and divides by the corner count, so corners (0,0), (4,0) and (2,6)
	 * give (2,2).
	 */
	public Vector2 getCentroid() {
		Vector2 nc = new Vector2(0, 0);
		for (int i = 0; i < getVertexCount(); i++) {
			
			nc.x += positions[indices[i]];
			nc.y += positions[indices[i]+1];
		}
		nc.divide(getVertexCount());
		return nc;
	}

	public void setIndex(int pos, int val) {
		indices[pos] = val;
	}

	public void setDepth(float arg) {
		depth = arg;
	}

	public Vector2 getPoint(int c) {
		Vector2 pv = new Vector2();
		readPoint(c, pv);
		return pv;
	}

	public void readPoint(int c, Vector2 newvec) {
		newvec.set(positions[indices[c]],positions[indices[c]+1]);
	}

	public void setMaterial(Material mat) {
		material = mat;
	}

	public float getArea() {
		return area;
	}

	public void render(PixelBuffer dest) {
		// A Triangle is first drawn through its own draw, then still goes through the branches
		// below.
		if (this instanceof Triangle){
			this.draw(dest.getGraphics());
		}
		// The flat path is taken for an untextured material, or for any material while useFastFill
		// is off.
		if (!(material.hasTexture() && useFastFill)) {
			Polygon p = new Polygon();
			for (int x = 0; x < getVertexCount(); x++) {
				p.addPoint((int) positions[indices[x]],
						(int) positions[indices[x]+1]);
			}

			// Only three-corner meshes use the flat triangle renderer; other corner counts are
			// drawn on a fresh Graphics2D, which is disposed afterwards.
			if (getVertexCount() != 3) {
				Graphics2D g = dest.createGraphics();

				g.setColor(material.getColor().toColor());
				if (fillPolygons) {
					g.fillPolygon(p);
				}
				// Switching to black only affects the stroke, because the fill has already been
				// drawn.
				if (strokeBlack) {
					g.setColor(new Rgba(0, 0, 0).toColor());
				}
				if (strokePolygons)
					g.drawPolygon(p);
				g.dispose();
			} else {
				FlatTriangleRenderer.drawFlatTriangles(dest, this);
			}
		} else {
			TexturedTriangleRenderer.drawTextured(dest, this, material
					.getTexture());
		}
	}

	/**
	 * Holds the material colour object last set, not a copy, so edits to that colour also change
	 * it; black after a black stroke. Shared by all meshes.
	 */
	private static Rgba lastCol = new Rgba();
	
	public void draw(Graphics g) {
		Polygon polygon = new Polygon();
		for (int x = 0; x < getVertexCount(); x++) {
			polygon.addPoint((int) positions[indices[x]],(int) positions[indices[x]+1]);
		}
		// Compares only red, green and blue against the shared last colour and skips setColor when
		// all three match; alpha is not compared.
		if (material.getColor().components[0] != lastCol.components [0] ||
		material.getColor().components[1] != lastCol.components [1] ||
		material.getColor().components[2] != lastCol.components [2]) {
			g.setColor(material.getColor().toColor());
			lastCol = material.getColor();
		}
		if (fillPolygons) {
			g.fillPolygon(polygon);
		}
		if (strokeBlack) {
			g.setColor(new Rgba(0, 0, 0).toColor());
			// Recording black here makes the next mesh with a non-black colour set its colour
			// again.
			lastCol = new Rgba(0, 0, 0);
		}
		if (strokePolygons) {
			g.drawPolygon(polygon);
		}
	}

	public Vector2 getRestPoint(int c) {
		Vector2 pv = new Vector2();
		readRestPoint(c, pv);
		return pv;
	}

	/**
	 * Uses the same offsets as readPoint, so restPositions must have the same layout; it stays
	 * null until setRestPositions is called.
	 */
	public void readRestPoint(int c, Vector2 pv) {
		pv.set(restPositions[indices[c]],restPositions[indices[c]+1]);
	}

}
