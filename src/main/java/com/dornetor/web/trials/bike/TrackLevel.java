/*
 * Holds one loaded track: its background camera, its lightmap and, when LEGACY_GROUND is set, a
 * per-column ground profile and a marker list read from a profile image. Level set configuration
 * is read once from the global Trials settings into static arrays when the class initializes. load
 * must succeed before any query is used. edgeIndexAt, slopeAt, pointAt and tangentAt clamp x into
 * the profile and return fields of the ProfilePoint array built by TrackProfiles. edgePoint and
 * isBeyondEdge index the marker list, which runs left to right.
 */
package com.dornetor.web.trials.bike;

import com.dornetor.theatre3.audiosystem.SilentSound;
import com.dornetor.theatre3.audiosystem.Sound;
import com.dornetor.theatre3.render.OffscreenRenderer;
import com.dornetor.theatre3.graphics.Camera2;
import com.dornetor.theatre3.graphics.LightMap;
import com.dornetor.theatre3.graphics.Picture;
import com.dornetor.theatre3.loading.HolderLoader;
import com.dornetor.theatre3.loading.holder.BitmapHolder;
import com.dornetor.theatre3.math.Vector2;
import com.dornetor.vistap.SoundRegistry;
import com.dornetor.web.trials.Trials;

import java.awt.Color;
import java.io.IOException;
import java.util.Vector;

public class TrackLevel {
	
//-----------------------------------------------------------------------------
// STATIC MEMBERS
//-----------------------------------------------------------------------------

	public static boolean enabled = true;

	/**
	 * These statics are evaluated in declaration order, so levelSetCount is known before levelSets
	 * is sized and the static block fills it.
	 */
	public static int levelSetCount = Trials.settings.getInt("NUM_LEVEL_SETS", 1);

	public static String[] musicFiles = Trials.settings.getStringArray("TRACK_MUSIC_FILES", "silence");

	public static boolean legacyGround = Trials.settings.getBoolean("LEGACY_GROUND", true);

	public static LevelSetConfig[] levelSets = new LevelSetConfig[levelSetCount];

	static {
		for (int i=0; i<levelSetCount; i++) {
			levelSets[i] = new LevelSetConfig(Trials.settings, i);
		}
	}

//-----------------------------------------------------------------------------
// MEMBERS
//-----------------------------------------------------------------------------

	/**
	 * The raw background image used for rendering.
	 */
	private BitmapHolder backgroundImage = null;

	/**
	 * Edge profile image.
	 */
	public Picture profileImage = null;

	/**
	 * Camera for rendering background.
	 */
	public Camera2 backgroundLayer = null;

	/**
	 * The lightmap in grayscale.
	 */
	public LightMap lightmap = null;

	/**
	 * Current track being seen.
	 */
	public int trackIndex = -1;

	/**
	 * Current set being seen.
	 */
	public int setIndex = -1;

	/**
	 * Array of edge points, each for each x.
	 */
	private ProfilePoint[] edges = null;

	/**
	 * Edge points with special meaning.
	 */
	private Vector edgePoints = null;
	
//-----------------------------------------------------------------------------
// DEBUG/TEST
//-----------------------------------------------------------------------------

	private int current = 0;

//-----------------------------------------------------------------------------
// MEMBER FUNCTIONS
//-----------------------------------------------------------------------------

	public TrackLevel() {
	}

	/**
	 * Loads a level raw resources from file. The actual level description is
	 * dereferenceable in the set.
	 */
	public synchronized void load(int levelSet, int levelIndex,
		HolderLoader textures, Vector2 screenSize)
		throws IOException {
		
		// Just ignore loading if we have already loaded this.
		if (levelSet==setIndex && levelIndex==trackIndex) return;

		// Example: path "forest", level index 2, firstLevelFileIndex 1 and default backgrounds
		// give "Content/images/forest/track3" for both the background and the profile, since
		// backgrounds[2] is 3 and 2+1 is 3.
		String setPath = levelSets[levelSet].path;
		int backgroundIndex = levelSets[levelSet].backgrounds[levelIndex];
		int firstLevelIndex = levelSets[levelSet].firstLevelFileIndex;
		
		String baseName = "Content/images/"+levelSets[levelSet].path+"/track"; //$NON-NLS-1$
		String backgroundName = baseName+backgroundIndex;
		String profileName = baseName+(levelIndex+firstLevelIndex);

		// Load and create the visible background
		backgroundImage = null;
		backgroundImage = new BitmapHolder(backgroundName
			+ "_visible.jpg"); //$NON-NLS-1$
		// A failure here ends the load before the camera is built from the holder's bitmap.
		try {
			textures.loadHolder(backgroundImage);
		} catch (Exception z) {
			throw new IOException("Background loading interrupted: "
				+ backgroundName);
		}
		// The camera is built from the bitmap the holder just received, so it must follow a
		// successful loadHolder.
		backgroundLayer = new Camera2(backgroundImage.bitmap, screenSize);

		// Create the lightmap layer
		lightmap = new LightMap(textures.loadImageSized(backgroundName
			+ "_lightmap.jpg", 2),
			Trials.settings.getInt("LIGHTMAP_DIVIDE", 4));

		// Old terrain mangling stuff
		if (legacyGround) {
			// The profile is loaded only when legacyGround is true. Without it, edges and
			// edgePoints stay unset, and the per-column queries and marker methods cannot be used.
			profileImage = textures.loadImageSized(profileName
				+ "_profile.gif", 9);
			loadProfile(textures);
		}

		// The indices are set only at the end, so a load that throws leaves them unchanged, and a
		// retry with the same arguments is not skipped by the early return.
		trackIndex = levelIndex;
		setIndex = levelSet;

	}

	/**
	 * Order matters: computeNormals reads heights back through this level's edgeIndexAt, so edges
	 * must be assigned before it runs.
	 */
	private void loadProfile(HolderLoader textures) {
		edges = TrackProfiles.buildEdges(profileImage, textures);
		TrackProfiles.computeNormals(profileImage, this, edges);
		edgePoints = TrackProfiles.findEdgeMarkers(profileImage);
	}
	
	public boolean hasManager() {
		return levelSets[setIndex].hasManager; 
	}

	public Sound createMusic() {
		Sound music;
		// Music numbers are one-based, so the default value 1 selects musicFiles[0]. With the
		// default file list that entry is "silence", which gives a SilentSound instead of a
		// registry lookup.
		String name = musicFiles[levelSets[setIndex].musics[trackIndex]-1];
		if (name.equals("silence")) {
			music = new SilentSound();
		} else {
			music = SoundRegistry.getSound(name);
		}
		return music;
	}

	/**
	 * The cast truncates toward zero, so -3.7 becomes -3 and then clamps to 0. Any x past the last
	 * column maps to edges.length - 1.
	 */
	private int clampEdge(double x) {
		int index = (int) x;
		if (index < 0)
			index = 0;
		else if (index > edges.length - 1) index = edges.length - 1;
		return index;
	}

	public int edgeIndexAt(double x) {
		return edges[clampEdge(x)].position;
	}

	public float slopeAt(double x) {
		return edges[clampEdge(x)].weight;
	}

	public Vector2 pointAt(double x) {
		return edges[clampEdge(x)].location;
	}

	/**
	 * Returns the point's normal field, the rotated version of the direction that pointAt returns.
	 */
	public Vector2 tangentAt(double x) {
		return edges[clampEdge(x)].normal;
	}

	public EdgePoint edgePoint(int index) {
		return (EdgePoint)edgePoints.elementAt(index);
	}

	public int edgePointCount() {
		return edgePoints.size();
	}

	/**
	 * Returns whether given checkpoint has been surpassed.
	 */
	public boolean isBeyondEdge(int index, double position) {
		// The comparison is strict, so a position exactly on the marker column does not count as
		// beyond it.
		if (index >= edgePoints.size()) return false; // does not exist
		if (position>edgePoint(index).index) return true;
		else return false;
	}

	public boolean isLastTrack() {
		// True for the final level of the set and for any index past it.
		if (trackIndex>=levelSets[setIndex].levelCount-1) return true;
		else return false;
	}

	public void draw(OffscreenRenderer renderer) {
		drawDebugProfile(renderer);
	}

	/**
	 * For debugging only.
	 */
	private void drawDebugProfile(OffscreenRenderer renderer) {

		Color color;
		int step = 5;
		int i;

		// Draws every fifth column as a short yellow segment from the edge point along tangentAt
		// scaled by the step.
		for (i = 0; i < edges.length; i += step) {
			int x1 = i;
			int y1 = edgeIndexAt(i);
			Vector2 tangent = Vector2.scaled(tangentAt(i), step);

			color = new Color(255, 255, 0);

			renderer.getGraphics().setColor(color);
			renderer.getGraphics().drawLine(
				(int) renderer.surface.screenX(x1),
				(int) renderer.surface.screenY(y1),
				(int) renderer.surface.screenX(x1 + (int) tangent.x),
				(int) renderer.surface.screenY(y1 + (int) tangent.y));
		}
	}

}
