/*
 * Fills one triangle of a mesh with its material's flat color in a pixel buffer, softening its
 * edges. drawFlatTriangles truncates the three points to integers and orders them by y. It then
 * walks the upper half (top to middle vertex) and the lower half (middle to bottom) row by row,
 * computing the left and right x of each row. drawSpan asks chooseEdges which vertex pairs bound
 * the row and fills its pixels, and computeCoverage blends pixels near an edge with the existing
 * buffer pixel. All working state lives in static fields that one method writes and the next
 * reads, so two draws must not run at the same time.
 */
package com.dornetor.theatre3.graphics.scene;

import com.dornetor.theatre3.graphics.PixelBuffer;
import com.dornetor.theatre3.math.Vector2;
import com.dornetor.theatre3.model.Mesh;

/**
 * These functions use standard pixelbuffer-algorithms
 * for rendering triangles.
 */
public class FlatTriangleRenderer {
	static int scratch = 0;
	/**
	 * Vertex indices of the edges bounding the current row: edge A on the left and edge B on the
	 * right, each running from a start vertex to an end vertex. lowIndex and highIndex hold
	 * whichever of the middle and bottom vertices lies on the left and on the right.
	 */
	static int lowIndex, highIndex, edgeAStart, edgeBStart, edgeAEnd, edgeBEnd;
	static float winding, edgeAStep, edgeBStep;
	static float scanY;
	static int scanX;
	/**
	 * edgeLeftX and edgeRightX are the row's left and right x, found from the half's anchor vertex
	 * plus slope times row distance.
	 */
	static float edgeLeftX, edgeRightX, fracX;
	/**
	 * slopeLeft and slopeRight are the change in edge x per row for the current half;
	 * computeCoverage copies them to shift edges between sub-sample rows.
	 */
	static float spanDxLeft, spanDxRight, slopeLeft, slopeRight;
	static int[] vertexY, vertexX;
	/**
	 * topIndex, midIndex and bottomIndex are vertex indices in increasing y; backgroundPixel is
	 * the buffer pixel at scanX before it is overwritten.
	 */
	static int backgroundPixel, pixelColor, polygonColor, rowOffset, midIndex, bottomIndex, topIndex;
	
	static int[] channelShifts = new int[3];
	static {
		channelShifts[0] = 0;
		channelShifts[1] = 8;
		channelShifts[2] = 16;
	}
	
	static PixelBuffer target;
	/**
	 * Four sub-pixel offsets, filled by drawFlatTriangles and used on both axes of the 4x4
	 * coverage grid.
	 */
	static float[] subSampleOffsets = new float[4];
	
	/**
	 * Returns the index of the vertex at the given position
	 * when the triangle's vertices are sorted by y.
	 */
	private static int sortedVertexIndex(int pos) {
		// Sorts copies of the y values together with their indices, so vertexY stays unchanged;
		// the sort is redone on every call.
		int[] sortedY = new int[3], sortedIndex = new int[3];
		
		for (int i = 0; i < 3; ++i) {
			sortedY[i] = vertexY[i];
			sortedIndex[i] = i;
		}
		// Swaps whenever the j entry is larger than the i entry, which ends in increasing y; for y
		// values 3, 1, 2 the indices end as 1, 2, 0. Equal values are never swapped.
		for (int i = 0; i < 3; ++i) {
			for (int j = 0; j < 3; ++j) {
				if (sortedY[j] > sortedY[i]) {
					int tmpY = sortedY[j];
					int tmpId = sortedIndex[j];
					sortedY[j] = sortedY[i];
					sortedIndex[j] = sortedIndex[i];
					sortedY[i] = tmpY;
					sortedIndex[i] = tmpId;
				}
			}
		}
		return sortedIndex[pos];
	}
	
	/**
	 * Determines the left and right edges for this spanline
	 */
	private static void chooseEdges() {
		// First guess: whichever of the middle and bottom vertices has the smaller x is on the
		// left.
		if (vertexX[midIndex] < vertexX[bottomIndex]) {
			lowIndex = midIndex;
			highIndex = bottomIndex;
		} else {
			lowIndex = bottomIndex;
			highIndex = midIndex;
		}
		
		// Above the middle vertex's row, both edges start at the top vertex. Below it, both edges
		// end at the bottom vertex, and the middle vertex starts the edge on its own side.
		if (scanY < vertexY[midIndex]) {
			edgeAStart = topIndex;
			edgeBStart = topIndex;
			winding = 1;
			edgeBStep = 1;
			edgeAStep = 1;
			edgeAEnd = lowIndex;
			edgeBEnd = highIndex;
		} else {
			winding = -1;
			if (lowIndex == bottomIndex) {
				edgeAStart = topIndex;
				edgeBStart = highIndex;
				edgeBStep = 1;
				edgeAStep = -1;
				edgeAEnd = bottomIndex;
				edgeBEnd = bottomIndex;
			} else {
				edgeAStart = lowIndex;
				edgeBStart = topIndex;
				edgeBStep = -1;
				edgeAStep = 1;
				edgeAEnd = bottomIndex;
				edgeBEnd = bottomIndex;
			}
		}
		
		// When x rises from top through middle to bottom, comparing the x of middle and bottom
		// does not show the sides, so the slopes from the top vertex decide. For top (0,0), middle
		// (15,10) and bottom (20,20), the slope toward bottom is 1 and toward middle is about
		// 0.67, so the middle vertex goes on the right, matching the long edge's x of 10 on its
		// row.
		if (vertexX[topIndex] < vertexX[midIndex] && vertexX[midIndex] < vertexX[bottomIndex]) {
			float slopeToBottom = ((float)(vertexY[topIndex] - vertexY[bottomIndex]) / (vertexX[topIndex] - vertexX[bottomIndex]));
			float slopeToMid = ((float)(vertexY[topIndex] - vertexY[midIndex]) / (vertexX[topIndex] - vertexX[midIndex]));
			if (scanY < vertexY[midIndex]) {
				edgeAStart = topIndex;
				edgeBStart = topIndex;
				if (slopeToBottom > slopeToMid) {
					highIndex = midIndex;
					lowIndex = bottomIndex;
				} else {
					lowIndex = midIndex;
					highIndex = bottomIndex;
				}
				edgeAEnd = lowIndex;
				edgeBEnd = highIndex;
			} else {
				if (slopeToBottom > slopeToMid) {
					highIndex = midIndex;
					lowIndex = bottomIndex;
					edgeAStart = topIndex;
					edgeBStart = midIndex;
				} else {
					lowIndex = midIndex;
					highIndex = bottomIndex;
					edgeAStart = midIndex;
					edgeBStart = topIndex;
				}
				edgeAEnd = bottomIndex;
				edgeBEnd = bottomIndex;
			}
		}
		
		// Same slope test for x never rising from top to bottom, with the comparison reversed.
		if (vertexX[topIndex] >= vertexX[midIndex] && vertexX[midIndex] >= vertexX[bottomIndex]) {
			float slopeToBottom = (float)(vertexY[topIndex] - vertexY[bottomIndex]) / (vertexX[topIndex] - vertexX[bottomIndex]);
			float slopeToMid = (float)(vertexY[topIndex] - vertexY[midIndex]) / (vertexX[topIndex] - vertexX[midIndex]);
			
			if (scanY < vertexY[midIndex]) {
				edgeAStart = topIndex;
				edgeBStart = topIndex;
				if (slopeToBottom < slopeToMid) {
					lowIndex = midIndex;
					highIndex = bottomIndex;
				} else {
					highIndex = midIndex;
					lowIndex = bottomIndex;
				}
				edgeAEnd = lowIndex;
				edgeBEnd = highIndex;
			} else {
				if (slopeToBottom < slopeToMid) {
					lowIndex = midIndex;
					highIndex = bottomIndex;
					edgeAStart = midIndex;
					edgeBStart = topIndex;
				} else {
					highIndex = midIndex;
					lowIndex = bottomIndex;
					edgeAStart = topIndex;
					edgeBStart = midIndex;
				}
				edgeAEnd = bottomIndex;
				edgeBEnd = bottomIndex;
			}
		}
	}
	
	/**
	 * Computes render coverage for this pixel. Sub samples outside
	 * an edge shared with a neighbour are not counted.
	 */
	private static void computeCoverage(Mesh mesh) {
		int covered = 0;
		
		spanDxLeft = slopeLeft;
		spanDxRight = slopeRight;
		// A pixel farther than one pixel plus one slope from both edges lies inside the span; it
		// keeps the flat color and no samples are taken.
		if (Math.abs(scanX - edgeLeftX) >= Math.abs(spanDxLeft) + 1 && Math.abs(scanX - edgeRightX) >= Math.abs(spanDxRight) + 1) {
			return;
		}
		
		float dxL = spanDxLeft;
		float dxR = spanDxRight;
		
		// Samples a 4x4 grid. xi picks a sub-row and shifts each edge by slope times offset, yi
		// picks a sub-column at scanX plus offset, and both edges are moved half a pixel left.
		for (int xi = 0; xi < 4; ++xi) {
			float slx = edgeLeftX + subSampleOffsets[xi] * dxL - 0.5f;
			float srx = edgeRightX + subSampleOffsets[xi] * dxR - 0.5f;
			
			for (int yi = 0; yi < 4; ++yi) {
				float cpx = scanX + subSampleOffsets[yi];
				++covered;
				
				// A sample is dropped only when it lies outside an edge whose vertex pair is
				// flagged in mesh.neighbors, looked up by mesh.indices shifted right by one;
				// samples outside unflagged edges still count.
				if (cpx <= slx && mesh.neighbors[mesh.indices[edgeAEnd] >> 1][mesh.indices[edgeAStart] >> 1]) {
						--covered;
				} else if (cpx >= srx && mesh.neighbors[mesh.indices[edgeBEnd] >> 1][mesh.indices[edgeBStart] >> 1]) {
						--covered;
				}
			}
		}
		// The weight is covered times 16, so all 16 samples give 256 and 8 samples give 128.
		pixelColor = PixelBuffer.blendColors(backgroundPixel, pixelColor, (covered << 8) >> 4);
	}
	
	/**
	 * Draws span using current slopes and setups
	 */
	private static void drawSpan(Mesh mesh, PixelBuffer pixels, boolean lastLine) {
		target = pixels;
		// Start of the row in the flat pixel array; drawFlatTriangles only calls this for rows
		// inside the buffer height.
		rowOffset = (int) (scanY) * target.width;
		fracX = (edgeLeftX - (int) edgeLeftX);
		// Calculates sampling edges
		chooseEdges();
		
		// On the first and last row of each half, the span stops one column short of edgeRightX.
		for (scanX = (int) edgeLeftX; scanX <= (lastLine ? (int) edgeRightX - 1 : (int) edgeRightX); ++scanX) {
			// Columns outside the buffer width are still stepped through, but only in-range
			// columns are read and written.
			if (scanX >= 0 && scanX < target.width) {
				backgroundPixel = target.pixels[rowOffset + scanX];
			}
			pixelColor = polygonColor;
			computeCoverage(mesh);
			if (scanX >= 0 && scanX < target.width) {
				target.pixels[rowOffset + scanX] = pixelColor;
			}
		}
	}

	/**
	 * Function draw's mesh to pixelbuffer using color of mesh material
	 */
	public static void drawFlatTriangles(PixelBuffer pixels, Mesh mesh) {
		polygonColor = PixelBuffer.tintToRgb(mesh.material.getColor());
		
		Vector2[] v = new Vector2[3];
		// Copies the mesh's points into a three-slot array; the steps below read exactly three.
		for (int i = 0; i < mesh.getVertexCount(); ++i) {
			v[i] = mesh.getPoint(i);
		}

		vertexX = new int[3];
		vertexY = new int[3];

		// Places four samples per axis between -1/3 and +1/3 of a pixel.
		subSampleOffsets[0] = -1.0f / 3.0f;
		subSampleOffsets[1] = -1.0f / 6.0f;
		subSampleOffsets[2] = 1.0f / 6.0f;
		subSampleOffsets[3] = 1.0f / 3.0f;

		for (int i = 0; i < 3; ++i) {
			// Truncation goes toward zero, so 2.9 becomes 2 and -0.5 becomes 0.
			vertexX[i] = (int) v[i].x;
			vertexY[i] = (int) v[i].y;
		}

		topIndex = sortedVertexIndex(0);
		midIndex = sortedVertexIndex(1);
		bottomIndex = sortedVertexIndex(2);

		// A flat top (top and middle share y) skips the upper half, and a flat bottom skips the
		// lower half. When all three share y neither half runs, so the zero-height divisions below
		// are never reached.
		int top = (vertexY[topIndex] != vertexY[midIndex]) ? 0 : 1;
		int bottom = (vertexY[midIndex] != vertexY[bottomIndex]) ? 2 : 1;

		for (int i = top; i < bottom; ++i) {
			int startIndex = (i == 0 ? topIndex : midIndex);
			int endIndex = (i == 0 ? midIndex : bottomIndex);

			float startY = vertexY[startIndex];
			float endY = vertexY[endIndex];
			float leftEdge;
			float rightEdge;
			
			// leftEdge and rightEdge are the two x values on the middle vertex's row: the middle
			// vertex itself and the point where the top-to-bottom edge crosses that row. For top
			// (0,0), middle (10,10) and bottom (0,20), they are 0 and 10.
			if (vertexX[midIndex] < vertexX[bottomIndex]) {
				leftEdge = vertexX[midIndex];
				rightEdge = vertexX[topIndex] + (float) ((vertexX[bottomIndex] - vertexX[topIndex]) * (vertexY[midIndex] - vertexY[topIndex]))
							/ (vertexY[bottomIndex] - vertexY[topIndex]);
			} else {
				leftEdge = vertexX[topIndex] + (float) ((vertexX[bottomIndex] - vertexX[topIndex]) * (vertexY[midIndex] - vertexY[topIndex]))
							/ (vertexY[bottomIndex] - vertexY[topIndex]);
				rightEdge = vertexX[midIndex];
			}
			
			if (leftEdge > rightEdge) {
				float tmp = leftEdge;
				leftEdge = rightEdge;
				rightEdge = tmp;
			}
			
			// Upper-half slopes start at the top vertex. Lower-half slopes are negated and
			// anchored at the bottom vertex, so with scanY - endY negative the edges still meet
			// leftEdge and rightEdge on the middle row. In the example above, the upper half has
			// slopes 0 and 1, giving x from 0 to 5 on row 5.
			slopeLeft = (i == 1 ? -1 : 1) * (leftEdge - vertexX[i == 0 ? topIndex : bottomIndex]) / (endY - startY);
			slopeRight = (i == 1 ? -1 : 1) * (rightEdge - vertexX[i == 0 ? topIndex : bottomIndex]) / (endY - startY);

			// Rows run from startY to endY inclusive, so the middle row is visited by both halves;
			// rows outside the buffer height are skipped.
			for (scanY = startY; scanY <= endY; ++scanY) {
				if (scanY >= 0 && scanY < pixels.height) {
					edgeLeftX = vertexX[i == 0 ? topIndex : bottomIndex] + slopeLeft * (scanY - (i == 0 ? startY : endY));
					edgeRightX = vertexX[i == 0 ? topIndex : bottomIndex] + slopeRight * (scanY - (i == 0 ? startY : endY));

					drawSpan(mesh, pixels, (scanY == endY || scanY == startY));
				}
			}
		}
	}
}
