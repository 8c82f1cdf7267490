/*
 * Draws a textured triangle of a mesh into a pixel buffer with the same row and edge setup as
 * FlatTriangleRenderer, adding texture lookup. drawTextured binds the target buffer and its size,
 * and drawTriangles orders the truncated vertices by y and walks both halves row by row. For each
 * row, drawSpan calls chooseEdges to find the bounding vertex pairs and computeEdgeInterpolation
 * to get texture coordinates at both span ends and their per-pixel step. It then samples the
 * texture for each pixel, with optional bilinear filtering, tint, global alpha and edge coverage.
 * The options are static flags set through the setters, and state passes between methods in static
 * fields.
 */
package com.dornetor.theatre3.graphics.scene;

import com.dornetor.theatre3.graphics.PixelBuffer;
import com.dornetor.theatre3.math.Vector2;
import com.dornetor.theatre3.model.Mesh;

import java.awt.Graphics;

/**
 * This class has functions for fast texturing of triangles.
 */
public class TexturedTriangleRenderer {
	static int spanCount = 0;
	static int leftVertex, rightVertex, edgeAStart, edgeBStart, edgeAEnd, edgeBEnd;
	static float winding, edgeBStep, edgeAStep;
	/**
	 * Texel at the current coordinate and, with bilinear on, its right, lower and lower-right
	 * neighbours, each masked to 24 bits.
	 */
	static int[] texelSamples = new int[4];
	static int sampledColor, pixelColor, scanX;
	/**
	 * leftU/leftV and rightU/rightV are texture coordinates at the span ends, and leftT/rightT are
	 * the fractions along edges A and B. texStepU/texStepV are the change per pixel, and texU/texV
	 * are the running position in texels.
	 */
	static float leftU, rightU, leftV, rightV, leftT, rightT, texStepU, texStepV, startU, startV, scanY, edgeLeftX, edgeRightX, fracU, fracV, texU, texV, fracX;
	static int vertexIndexA, vertexIndexB, vertexIndexC;
	static float spanDxLeft, spanDxRight, slopeLeft, slopeRight;
	static int[] vertexX, vertexY;
	/**
	 * globalAlpha is 0 to 255, taken from mesh.getArea(); colorKey is the material tint multiplied
	 * into each texel.
	 */
	static int rowOffset, globalAlpha, colorKey;
	
	static int[] channelShifts = new int[3];
	static {
		channelShifts[0] = 0;
		channelShifts[1] = 8;
		channelShifts[2] = 16;
	}
	
	static float[] subSampleOffsets = new float[4];
	public static boolean bilinear = false, antiAlias = false, colorKeyEnabled = false;
	/**
	 * Destination buffer; when it is null, putPixel falls back to graphics and getPixel returns
	 * opaque white.
	 */
	private static PixelBuffer target = null;
	private static Graphics graphics = null;
	private static Vector2 size = new Vector2();
	/**
	 * Scratch arrays reused by every sort, so sortedVertexIndex allocates nothing.
	 */
	private static final int[] sortedY = new int[3], sortedIndex = new int[3];

	public static void setBilinear(boolean bilinear) {
		TexturedTriangleRenderer.bilinear = bilinear;
	}
	
	public static void setAntiAlias(boolean antiAlias) {
		TexturedTriangleRenderer.antiAlias = antiAlias;
	}
	
	public static void setColorKeyEnabled(boolean colorKeyEnabled) {
		TexturedTriangleRenderer.colorKeyEnabled = colorKeyEnabled;
	}
	
	/**
	 * Returns the index of the vertex at the given position
	 * when the triangle's vertices are sorted by y.
	 */
	private static int sortedVertexIndex(int pos) {
		// Same in-place sort as the flat renderer; it yields indices in increasing y and leaves
		// ties unswapped.
		for (int i = 0; i < 3; ++i) {
			sortedY[i] = vertexY[i];
			sortedIndex[i] = i;
		}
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
		// Picks the bounding vertex pairs exactly as the flat renderer does: both edges start at
		// vertex A above vertex B's row and end at vertex C below it.
		if (vertexX[vertexIndexB] < vertexX[vertexIndexC]) {
			leftVertex = vertexIndexB;
			rightVertex = vertexIndexC;
		} else {
			leftVertex = vertexIndexC;
			rightVertex = vertexIndexB;
		}

		if (scanY < vertexY[vertexIndexB]) {
			edgeAStart = vertexIndexA;
			edgeBStart = vertexIndexA;
			winding = 1;
			edgeAStep = 1;
			edgeBStep = 1;
			edgeAEnd = leftVertex;
			edgeBEnd = rightVertex;
		} else {
			winding = -1;
			if (leftVertex == vertexIndexC) {
				edgeAStart = vertexIndexA;
				edgeBStart = rightVertex;
				edgeAStep = 1;
				edgeBStep = -1;
				edgeAEnd = vertexIndexC;
				edgeBEnd = vertexIndexC;
			} else {
				edgeAStart = leftVertex;
				edgeBStart = vertexIndexA;
				edgeAStep = -1;
				edgeBStep = 1;
				edgeAEnd = vertexIndexC;
				edgeBEnd = vertexIndexC;
			}
		}

		// For vertices with x rising top to bottom, the slopes from A toward C and toward B decide
		// which of B and C is on the left.
		if (vertexX[vertexIndexA] < vertexX[vertexIndexB] && vertexX[vertexIndexB] < vertexX[vertexIndexC]) {
			float slopeAC = (float) (vertexY[vertexIndexA] - vertexY[vertexIndexC]) / (vertexX[vertexIndexA] - vertexX[vertexIndexC]);
			float slopeAB = (float) (vertexY[vertexIndexA] - vertexY[vertexIndexB]) / (vertexX[vertexIndexA] - vertexX[vertexIndexB]);

			if (scanY < vertexY[vertexIndexB]) {
				edgeAStart = vertexIndexA;
				edgeBStart = vertexIndexA;
				if (slopeAC > slopeAB) {
					rightVertex = vertexIndexB;
					leftVertex = vertexIndexC;
				} else {
					leftVertex = vertexIndexB;
					rightVertex = vertexIndexC;
				}
				edgeAEnd = leftVertex;
				edgeBEnd = rightVertex;
			} else {
				if (slopeAC > slopeAB) {
					rightVertex = vertexIndexB;
					leftVertex = vertexIndexC;
					edgeAStart = vertexIndexA;
					edgeBStart = vertexIndexB;
				} else {
					leftVertex = vertexIndexB;
					rightVertex = vertexIndexC;
					edgeAStart = vertexIndexB;
					edgeBStart = vertexIndexA;
				}

				edgeAEnd = vertexIndexC;
				edgeBEnd = vertexIndexC;
			}
		}

		// Same slope test for x never rising from top to bottom, with the comparison reversed.
		if (vertexX[vertexIndexA] >= vertexX[vertexIndexB] && vertexX[vertexIndexB] >= vertexX[vertexIndexC]) {
			float slopeAC = (float) (vertexY[vertexIndexA] - vertexY[vertexIndexC]) / (vertexX[vertexIndexA] - vertexX[vertexIndexC]);
			float slopeAB = (float) (vertexY[vertexIndexA] - vertexY[vertexIndexB]) / (vertexX[vertexIndexA] - vertexX[vertexIndexB]);

			if (scanY < vertexY[vertexIndexB]) {
				edgeAStart = vertexIndexA;
				edgeBStart = vertexIndexA;
				if (slopeAC < slopeAB) {
					leftVertex = vertexIndexB;
					rightVertex = vertexIndexC;
				} else {
					rightVertex = vertexIndexB;
					leftVertex = vertexIndexC;
				}
				edgeAEnd = leftVertex;
				edgeBEnd = rightVertex;
			} else {
				if (slopeAC < slopeAB) {
					leftVertex = vertexIndexB;
					rightVertex = vertexIndexC;
					edgeAStart = vertexIndexB;
					edgeBStart = vertexIndexA;
				} else {
					rightVertex = vertexIndexB;
					leftVertex = vertexIndexC;
					edgeAStart = vertexIndexA;
					edgeBStart = vertexIndexB;
				}
				edgeAEnd = vertexIndexC;
				edgeBEnd = vertexIndexC;
			}
		}
	}
	
	/**
	 * Computes texture coordinates at both ends of the span
	 * and their step along the span.
	 */
	private static void computeEdgeInterpolation(Vector2[] texv) {
		// The fraction along edge A uses x when the edge is wider than tall and y otherwise, so it
		// divides by the larger extent. A zero-height edge is then also zero-width and gets 1. For
		// an edge from (0,0) to (10,20) at row 5, the fraction is 5/20 = 0.25.
		if (Math.abs(vertexX[edgeAEnd] - vertexX[edgeAStart]) > Math.abs(vertexY[edgeAEnd] - vertexY[edgeAStart])) {
			leftT = (edgeLeftX - vertexX[edgeAStart]) / (vertexX[edgeAEnd] - vertexX[edgeAStart]);
		} else {
			if (vertexY[edgeAEnd] - vertexY[edgeAStart] == 0) {
				leftT = 1f;
			} else {
				leftT = (scanY - vertexY[edgeAStart]) / (vertexY[edgeAEnd] - vertexY[edgeAStart]);
			}
		}
		// Linear blend of the two vertices' texture coordinates by that fraction.
		leftU = texv[edgeAStart].x + leftT * (texv[edgeAEnd].x - texv[edgeAStart].x);
		leftV = texv[edgeAStart].y + leftT * (texv[edgeAEnd].y - texv[edgeAStart].y);

		if (Math.abs(vertexX[edgeBEnd] - vertexX[edgeBStart]) > Math.abs(vertexY[edgeBEnd] - vertexY[edgeBStart])) {
			rightT = (edgeRightX - vertexX[edgeBStart]) / (vertexX[edgeBEnd] - vertexX[edgeBStart]);
		} else {
			if (vertexY[edgeBEnd] - vertexY[edgeBStart] == 0) {
				rightT = 1;
			} else {
				rightT = (scanY - vertexY[edgeBStart]) / (vertexY[edgeBEnd] - vertexY[edgeBStart]);
			}
		}
		rightU = texv[edgeBStart].x + rightT * (texv[edgeBEnd].x - texv[edgeBStart].x);
		rightV = texv[edgeBStart].y + rightT * (texv[edgeBEnd].y - texv[edgeBStart].y);

		// A zero-width span gets zero step, which avoids dividing by zero.
		if (edgeRightX - edgeLeftX == 0) {
			texStepV = 0;
			texStepU = 0;
		} else {
			texStepV = (rightV - leftV) / (edgeRightX - edgeLeftX);
			texStepU = (rightU - leftU) / (edgeRightX - edgeLeftX);
		}
	}
	
	/**
	 * Blends colors (bilinear) from texelSamples-array using
	 * fracU and fracV offsets
	 */
	private static void bilinearBlend() {
		// For each channel, lerps along u across the upper pair and the lower pair, then along v
		// between the results. With c0 = 100, c1 = 200 and fracU = 0.25, the upper value is 125.
		pixelColor = 0;
		for (int i = 0; i < 3; ++i) {
			int mask = PixelBuffer.channelMasks[i];

			int c0 = (texelSamples[0] & mask) >> channelShifts[i];
			int c1 = (texelSamples[1] & mask) >> channelShifts[i];
			int c2 = (texelSamples[2] & mask) >> channelShifts[i];
			int c3 = (texelSamples[3] & mask) >> channelShifts[i];

			float d0 = c0 - fracU * (c0 - c1);
			float d1 = c2 - fracU * (c2 - c3);
			float e0 = d0 - fracV * (d0 - d1);

			// Truncates the channel and shifts it back by 0, 8 or 16 bits.
			pixelColor += ((int) e0 << (i << 3));
		}
	}
	
	/**
	 * Computes render coverage for this pixel. Sub samples outside
	 * an edge shared with a neighbour are not counted.
	 */
	private static void computeCoverage(Mesh mesh) {
		int covered = 0;

		// Same coverage test as the flat renderer; the result is blended with the destination
		// pixel read in drawSpan.
		spanDxLeft = slopeLeft;
		spanDxRight = slopeRight;
		if (Math.abs(scanX - edgeLeftX) >= Math.abs(spanDxLeft) + 1 && Math.abs(scanX - edgeRightX) >= Math.abs(spanDxRight) + 1) {
			return;
		}

		float dxL = spanDxLeft;
		float dxR = spanDxRight;

		for (int xi = 0; xi < 4; ++xi) {
			float slx = edgeLeftX + subSampleOffsets[xi] * dxL - 0.5f;
			float srx = edgeRightX + subSampleOffsets[xi] * dxR - 0.5f;

			for (int yi = 0; yi < 4; ++yi) {
				float cpx = scanX + subSampleOffsets[yi];
				++covered;

				if (cpx <= slx && mesh.neighbors[mesh.indices[edgeAEnd] >> 1][mesh.indices[edgeAStart] >> 1]) {
					--covered;
				} else if (cpx >= srx && mesh.neighbors[mesh.indices[edgeBEnd] >> 1][mesh.indices[edgeBStart] >> 1]) {
					--covered;
				}
			}
		}
		pixelColor = PixelBuffer.blendColors(sampledColor, pixelColor, (covered << 8) >> 4);
	}
	
	/**
	 * Draws spans for triangles. Decides texel coordinates using proper
	 * stepping value and reading texture using those values. Possible bilinear 
	 * and anti-alias post processing.
	 */
	private static void drawSpan(Vector2[] texuv, Mesh mesh, ImageRenderTarget texture, boolean lastLine) {
		// Row start uses the width stored by drawTextured.
		rowOffset = (int) (scanY) * size.getIntX();

		fracX = edgeLeftX - (int) edgeLeftX;

		chooseEdges();
		computeEdgeInterpolation(texuv);

		startU = leftU;
		startV = leftV;

		// With bilinear on, steps the start back by the fraction of a pixel edgeLeftX lies past
		// its integer column, so the start lines up with column (int) edgeLeftX.
		if (bilinear) {
			startU -= fracX * texStepU;
			startV -= fracX * texStepV;
		}

		// Coordinates are scaled by the texture size, so 0 to 1 covers the texture once.
		texU = startU * texture.width;
		texV = startV * texture.height;

		float texStepUf = texStepU * texture.width;
		float texStepVf = texStepV * texture.height;

		for (scanX = (int) edgeLeftX; scanX <= (lastLine ? (int) edgeRightX - 1 : (int) edgeRightX); ++scanX) {
			// Masking with size - 1 wraps only when both dimensions are powers of two, as
			// isPowerOfTwoSize checks; for width 64, texU 70 maps to 6 and -1 maps to 63.
			int xtex = ((int) texU) & (texture.width - 1);
			int ytex = ((int) texV) & (texture.height - 1);

			int pos = xtex + ytex * texture.width;
			texelSamples[0] = texture.pixels[pos] & 0x00ffffff;

			if (bilinear) {
				int xPlusOne = (xtex + 1) & (texture.width - 1);
				int yPlusOne = ((ytex + 1) & (texture.height - 1)) * texture.width;
				texelSamples[1] = texture.pixels[xPlusOne + ytex * texture.width] & 0x00ffffff;
				texelSamples[2] = texture.pixels[xtex + yPlusOne] & 0x00ffffff;
				texelSamples[3] = texture.pixels[xPlusOne + yPlusOne] & 0x00ffffff;
			}

			// The destination pixel is read only when something blends with it: coverage, or a
			// globalAlpha other than 255.
			if ((antiAlias || globalAlpha != 255) && scanX >= 0 && scanX < size.x) {
				sampledColor = getPixel(scanX, (int) scanY, rowOffset);
			}

			if (bilinear) {
				fracU = texU - (int) texU;
				fracV = texV - (int) texV;
			}

			pixelColor = texelSamples[0] & 0x00ffffff;

			if (bilinear) {
				bilinearBlend();
			}

			// The multiply is skipped for a white tint.
			if (colorKeyEnabled && colorKey != 0x00ffffff) {
				pixelColor = PixelBuffer.multiplyColors(pixelColor, colorKey);
			}

			// Mixes the texel with the destination pixel by globalAlpha.
			if (globalAlpha != 255) {
				pixelColor = PixelBuffer.blendColors(pixelColor, sampledColor, globalAlpha);
			}

			if (antiAlias) {
				computeCoverage(mesh);
			}

			if (scanX >= 0 && scanX < size.x) {
				// The alpha byte is forced to opaque before writing.
				putPixel(scanX, (int) scanY, rowOffset, pixelColor | 0xff000000);
			}

			// Advances by the per-pixel step, in texels.
			texU += texStepUf;
			texV += texStepVf;
		}
	}

	private static final void putPixel(int x, int y, int rowOffset, int rgba) {
		if (target != null) {
			target.pixels[rowOffset + x] = rgba | 0xff000000;
		} else if (graphics != null) {
			graphics.drawLine(x, y, x, y);
		}
	}

	private static final int getPixel(int x, int y, int rowOffset) {
		if (target != null) {
			return target.pixels[rowOffset + x];
		}

		return 0xffffffff;
	}
	
	/**
	 * Renders the mesh to the pixel buffer using the given texture.
	 */
	public static void drawTextured(PixelBuffer buffer, Mesh mesh, ImageRenderTarget texture) {
		// Clears graphics so putPixel writes into the buffer, and records the bounds used to clip
		// rows and columns.
		graphics = null;
		target = buffer;
		size.set(buffer.width, buffer.height);
		drawTriangles(mesh, texture);
	}
	
	/**
	 * Draw triangles to screen with right texturing.
	 * Setups everything needed
	 */
	public static void drawTriangles(Mesh mesh, ImageRenderTarget texture) {
		colorKey = PixelBuffer.tintToRgb(mesh.material.getColor());
		// A getArea() of 1 gives 255, which turns off alpha blending in drawSpan; 0.5 gives 127.
		globalAlpha = (int) (mesh.getArea() * 255f);

		Vector2[] v = new Vector2[3];
		Vector2[] uv = new Vector2[3];
		
		for (int i = 0; i < mesh.getVertexCount(); ++i) {
			v[i] = mesh.getPoint(i);
			// Rest points serve as the per-vertex texture coordinates.
			uv[i] = mesh.getRestPoint(i);
		}

		vertexX = new int[3];
		vertexY = new int[3];

		subSampleOffsets[0] = -1f / 3f;
		subSampleOffsets[1] = -1f / 6f;
		subSampleOffsets[2] = 1f / 6f;
		subSampleOffsets[3] = 1f / 3f;

		for (int i = 0; i < 3; ++i) {
			vertexX[i] = (int) v[i].x;
			vertexY[i] = (int) v[i].y;
		}

		vertexIndexA = sortedVertexIndex(0);
		vertexIndexB = sortedVertexIndex(1);
		vertexIndexC = sortedVertexIndex(2);

		// A flat top skips the upper half and a flat bottom skips the lower half; when all three
		// vertices share y, nothing is drawn.
		int top = (vertexY[vertexIndexA] != vertexY[vertexIndexB]) ? 0 : 1;
		int bottom = (vertexY[vertexIndexB] != vertexY[vertexIndexC]) ? 2 : 1;

		for (int i = top; i < bottom; ++i) {
			int firstIndex = i == 0 ? vertexIndexA : vertexIndexB;
			int lastIndex = i == 0 ? vertexIndexB : vertexIndexC;

			float startY = vertexY[firstIndex];
			float endY = vertexY[lastIndex];
			float edge1x, edge2x;

			if (vertexX[vertexIndexB] < vertexX[vertexIndexC]) {
				edge1x = vertexX[vertexIndexB];
				edge2x = vertexX[vertexIndexA] + (float) ((vertexX[vertexIndexC] - vertexX[vertexIndexA]) * (vertexY[vertexIndexB] - vertexY[vertexIndexA])) / (vertexY[vertexIndexC] - vertexY[vertexIndexA]);
			} else {
				edge1x = vertexX[vertexIndexA] + (float) ((vertexX[vertexIndexC] - vertexX[vertexIndexA]) * (vertexY[vertexIndexB] - vertexY[vertexIndexA])) / (vertexY[vertexIndexC] - vertexY[vertexIndexA]);
				edge2x = vertexX[vertexIndexB];
			}

			if (edge1x > edge2x) {
				float tmp = edge1x;
				edge1x = edge2x;
				edge2x = tmp;
			}

			// The upper half is anchored at vertex A; lower-half slopes are negated and anchored
			// at vertex C, as in the flat renderer.
			slopeLeft = (i == 1 ? -1 : 1) * (edge1x - vertexX[i == 0 ? vertexIndexA : vertexIndexC]) / (endY - startY);
			slopeRight = (i == 1 ? -1 : 1) * (edge2x - vertexX[i == 0 ? vertexIndexA : vertexIndexC]) / (endY - startY);

			for (scanY = startY; scanY <= endY; ++scanY) {
				if (scanY >= 0 && scanY < size.y) {
					edgeLeftX = vertexX[i == 0 ? vertexIndexA : vertexIndexC] + slopeLeft * (scanY - (i == 0 ? startY : endY));
					edgeRightX = vertexX[i == 0 ? vertexIndexA : vertexIndexC] + slopeRight * (scanY - (i == 0 ? startY : endY));

					// The shortened right end on the first and last rows applies only with
					// antialiasing on.
					drawSpan(uv, mesh, texture, (scanY == endY || scanY == startY) && antiAlias);
				}
			}
		}
	}
	
}
