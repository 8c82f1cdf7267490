/*
 * Turns a profile image into track data, one column at a time. buildEdges scans each column from
 * the top for the first non-black pixel and records that row as the ground height, with weight and
 * solidity picked by the pixel's exact RGB value. computeNormals then derives a direction and a
 * rotated normal per column from neighbouring heights. findEdgeMarkers reads the bottom row for
 * white pixels, which become ordered markers. TrackLevel calls these three in that order, and
 * computeNormals reads heights through the level, so the level's edge array must already hold
 * buildEdges' result.
 */
package com.dornetor.web.trials.bike;

import com.dornetor.theatre3.graphics.Picture;
import com.dornetor.theatre3.loading.HolderLoader;
import com.dornetor.theatre3.math.Matrix33;
import com.dornetor.theatre3.math.Rotation33;
import com.dornetor.theatre3.math.Vector2;
import com.dornetor.web.trials.Trials;

import java.util.Vector;

public class TrackProfiles {

	public static final int profileSteps = Trials.settings.getInt(
		"PROFILE_CALCULATE_STEPS", 4); //$NON-NLS-1$
	
	/**
	 * Indexed by the mask from buildEdges: mask 0 (any other colour) is solid with weight 1, and
	 * only mask 3 is non-solid.
	 */
	static final float[] stepWeights = { 1, 0.5f, 0.1f, 0.5f };
	static final boolean[] stepSolid = { true, true, true, false };
	
	public static ProfilePoint[] buildEdges(Picture profileImage,
		HolderLoader loader) {

		ProfilePoint[] edge = new ProfilePoint[profileImage.size.getIntX()];
		// Integer division can leave columns uncovered. With width 1002 and 4 steps, slices are
		// 250 wide, so columns 1000 and 1001 stay null and computeNormals rejects the image.
		int sliceWidth = (int) profileImage.size.x / profileSteps;

		if (loader != null) {
			loader.progress.reset(profileSteps);
		}

		for (int side = 0; side < profileSteps; side++) {
		
			// Grab pixels in each step
			int pixels[] = profileImage.grabRegion(side * sliceWidth, 0,
				sliceWidth, (int) profileImage.size.y);

			// Analyze each column of the slice
			for (int i = 0; i < sliceWidth; i++) {
	
				int x = i + sliceWidth * side;
				int j = 0;
				int pix = 0;
				int mask = 0;
				// The scan stops before the bottom row, which findEdgeMarkers reserves for
				// markers. Alpha is ignored by masking to RGB.
				for (j = 0; j < (int) profileImage.size.y - 1; j++) {
					pix = pixels[i + j * sliceWidth];
					// skip if transparent
					if ((pix & 0xffffff) == 0) continue;
					// setWeights
					if ((pix & 0xffffff) == 0xff) mask = 1;
					if ((pix & 0xffffff) == 0xff0000) mask = 2;
					if ((pix & 0xffffff) == 0xff00ff) mask = 3;
					break;
				}
				// A fully transparent column puts the edge far below the image
				if (j == (int) profileImage.size.y - 1
					&& (pix & 0xffffff) == 0) j = (int) profileImage.size.y + 300;
		
				// Heights are row numbers counted from the top, so a larger value is lower on
				// screen.
				edge[x] = new ProfilePoint(j);
				edge[x].weight = stepWeights[mask];
				edge[x].solid = stepSolid[mask];
			}

			if (loader != null) {
				loader.progress.advanceSubStage();
			}

		}
			
		return edge;
	}

	public static void computeNormals(Picture profileImage, TrackLevel level,
		ProfilePoint[] edge) {

		Matrix33 mRotate = new Rotation33(4.712389f);

		for (int i = 0; i < (int) profileImage.size.x; i++) {

			// Uses a window of up to five columns on each side, clamped at the image borders.
			int limit1 = i + 5;
			if (limit1 >= (int) profileImage.size.x)
				limit1 = (int) profileImage.size.x - 1;
			int limit0 = i - 5;
			if (limit0 < 0) limit0 = 0;
			Vector2 v = new Vector2(0f, 0f);
			// Sums column offsets and height differences relative to the window's left end. On
			// flat ground at i=0, j runs 1..4, giving v=(10,0), which normalizes to (1,0).
			for (int j = limit0 + 1; j < limit1; j++) {
				v.x += j - limit0;
				v.y += (level.edgeIndexAt(j) - level.edgeIndexAt(limit0));
			}

			if (v.length() == 0) level.pointAt(-1);
			
			// A null column means the width was not a multiple of profileSteps.
			if (edge[i]==null) {
				throw new RuntimeException("The edge GIF size should be divideable with "+profileSteps+", please resize or trim.");
			}
			edge[i].location = Vector2.normalized(v);
			edge[i].normal = mRotate.transform(edge[i].location);
	
		}		
	}
	
	public static Vector findEdgeMarkers(Picture profileImage) {
		Vector edgePoints = new Vector();
		int[] pixels = profileImage.grabRegion(0,
			(int) profileImage.size.y - 1, (int) profileImage.size.x, 1);
		// Markers are added in increasing column order, which is the order TrackLevel uses for
		// checkpoint indices.
		for (int i = 0; i < (int) profileImage.size.x; i++)
			if ((pixels[i] & 0xffffff) == 0xffffff)
				edgePoints.addElement(new EdgePoint(i));
		return edgePoints;
	}

}
