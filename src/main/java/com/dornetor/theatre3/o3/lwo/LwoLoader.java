/*
 * Parses a LightWave object stream (an IFF FORM of type LWOB or LWO2) into a Model by reading the
 * same marked stream three times. Pass 0 loads CLIP images as scene texture layers and records
 * TAGS names. Pass 1 builds SURF materials, which look up their slot through those tag positions
 * and their textures through those layer numbers. Pass 2 reads layers with their points,
 * triangles, polygon tags, vertex maps and ENVL envelopes; it fills the empty curves that surfaces
 * registered by reference number in pass 1. Nested sub-chunks are read through ChunkReader
 * instances sharing one DataInputStream, and much per-chunk state is passed between readers
 * through fields.
 */
package com.dornetor.theatre3.o3.lwo;

import com.dornetor.theatre3.animation.curve.CurveKey;
import com.dornetor.theatre3.animation.curve.CurveListenerAdapter;
import com.dornetor.theatre3.animation.curve.InterpolatedCurve;
import com.dornetor.theatre3.loading.ChunkReader;
import com.dornetor.theatre3.loading.ImageLoader;
import com.dornetor.theatre3.loading.MediaLoader;
import com.dornetor.theatre3.loading.ProgressTracker;
import com.dornetor.theatre3.loading.dds.DdsLoader;
import com.dornetor.theatre3.log.Log;
import com.dornetor.theatre3.math.Vector4;
import com.dornetor.theatre3.engine.O3Settings;
import com.dornetor.theatre3.mesh.Bone;
import com.dornetor.theatre3.mesh.Mesh;
import com.dornetor.theatre3.mesh.Model;
import com.dornetor.theatre3.graphics.renderer.ColorRamp;
import com.dornetor.theatre3.graphics.renderer.MediaPlayer;
import com.dornetor.theatre3.graphics.renderer.Renderer;
import com.dornetor.theatre3.graphics.renderer.RendererFactory;
import com.dornetor.theatre3.graphics.renderer.Texture;
import com.dornetor.theatre3.graphics.renderer.TextureCache;
import com.dornetor.theatre3.o3.renderer.video.ImageSequencePlayer;
import com.dornetor.theatre3.o3.renderer.video.MediaPlayerFactory;
import com.dornetor.theatre3.o3.renderer.shader.ShaderManager;
import com.dornetor.theatre3.o3.scene.graph.Scene;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Loads one LightWave object per call to load; every reader method below works on the fields of
 * this instance. load replaces scene and fileName on each call, while tagIndex and envelopes are
 * created with the instance and never cleared.
 */
public class LwoLoader extends MediaLoader {

	/**
	 * The Model being built; created at the start of load and returned at its end.
	 */
	private Model scene = null;
	public static boolean tryFlag = false;
	/**
	 * Multiplies every envelope key time read in readEnvelopeKey, so a key at 1.5 becomes 45 with
	 * the default of 30.
	 */
	public static float timeScale = 30f;
	/**
	 * Set by readOpacity and readGradient, then handed to setPremultiplied when the next IMAG
	 * chunk is applied.
	 */
	protected boolean smoothed = false;
	protected DataInputStream input = null;
	/**
	 * Set by readLayer; the geometry readers in pass 2 all write into it, so a LAYR chunk must
	 * come before PNTS, POLS, PTAG or VMAP.
	 */
	private NormalGeometryObject currentLayer = null;
	/**
	 * Scratch vector reused for each layer; a copy is passed to setOrigin so layers do not share
	 * this instance.
	 */
	private Vector4 pivot = new Vector4();
	/**
	 * The material being built for the current SURF chunk; readSurfaceColor stores it into
	 * scene.root at surfaceIndex.
	 */
	private com.dornetor.theatre3.graphics.renderer.Model surface = null;
	private String fileName = null;
	/**
	 * Maps each TAGS name to its position in the list; readSurface uses it to find the slot for a
	 * surface name.
	 */
	private Hashtable tagIndex = new Hashtable();
	private boolean[] pointEnabled = null;
	/**
	 * UV maps of the current layer keyed by name; replaced in readLayer and copied into the layer
	 * and cleared by readPolygonTags.
	 */
	private Hashtable uvMaps = null;
	/**
	 * Per-polygon UV maps of the current layer keyed by name; replaced in readLayer.
	 */
	private Hashtable discontinuedUvMaps = null;
	/**
	 * Flags, per surface slot in scene.root, whether any polygon tag of the current layer refers
	 * to it.
	 */
	private boolean[] vertexUsed = null;
	/**
	 * Slot of the current surface in scene.root, taken from tagIndex.
	 */
	private int surfaceIndex = 0;
	/**
	 * Reference number to curve; entries are added empty by readEnvelopeRef(s) and filled by
	 * readEnvelope when the matching ENVL chunk is read.
	 */
	private Hashtable envelopes = new Hashtable();
	/**
	 * Channel of the last IMAP CHAN sub-chunk; a value of 2 makes readTextureImage use it as the
	 * min filter instead of textureProjection.
	 */
	private int channelType;
	/**
	 * Becomes the min filter of the next IMAG texture; readImageMap resets it to 1 at the start of
	 * each IMAP.
	 */
	private int textureProjection = 1;
	/**
	 * Becomes the mag filter of the next IMAG texture; only readOpacity changes it.
	 */
	private int uvMapType = 0;
	private int loadingPass;
	/**
	 * One-based layer index from a RIMG chunk, 0 meaning none; the next IMAG adds that texture as
	 * well and resets this to 0.
	 */
	private int reflectionImage = 0;
	private int reflectionFalloff = 0;
	/**
	 * Pending opacity curve from readOpacity; readTextureImage attaches it to the next texture and
	 * clears it.
	 */
	private InterpolatedCurve opacityEnvelope = null;
	/**
	 * Most recently read envelope key, so that a following SPAN sub-chunk can set its
	 * interpolation type.
	 */
	private CurveKey lastKeyframe = null;

	public LwoLoader(Component parent, ProgressTracker progress) {
		super(parent, progress);
		loadingPass = 0;
	}

	/**
	 * Reads a 16-bit envelope reference. Zero means no envelope and returns null; any other number
	 * registers a new empty curve under it, which readEnvelope fills in pass 2. If the same number
	 * is registered twice, the map keeps only the later curve, so only that one receives keys.
	 */
	public InterpolatedCurve readEnvelopeRef(ChunkReader reader) throws IOException {

		InterpolatedCurve res = null;
		int refnum = reader.readShort();

		if(refnum != 0) {
			Log.debug("loaded ENV refnum: " + refnum);
			res = new InterpolatedCurve(new CurveListenerAdapter());
			envelopes.put(new Integer(refnum), res);
		}

		return res;
	}

	/**
	 * Like readEnvelopeRef but registers count curves under consecutive numbers from a single
	 * stored reference; for example reference 7 with count 3 registers curves 7, 8 and 9. Returns
	 * null when the reference is zero.
	 */
	public InterpolatedCurve[] readEnvelopeRefs(ChunkReader reader, int count) throws IOException {

		InterpolatedCurve[] res = null;
		int refnum = reader.readShort();

		if(refnum != 0) {
			Log.debug("loaded ENV refnum: " + refnum);
			res = new InterpolatedCurve[count];
			for(int i = 0; i < count; i++) {
				res[i] = new InterpolatedCurve(new CurveListenerAdapter());
				envelopes.put(new Integer(refnum + i), res[i]);
			}
		}

		return res;
	}

	/**
	 * Each point takes 12 bytes as three floats, so the count is length / 12; a 120-byte chunk
	 * yields 10 points and 30 floats. The flat array becomes the current layer's position mesh.
	 */
	void readPoints(ChunkReader reader) throws IOException {
		int j;
		float[] arrayTemp;

		j = 0;
		arrayTemp = new float[((int) reader.length / 12) * 3];
		pointEnabled = new boolean[arrayTemp.length / 3];

		int i;
		for(i = 0; i < (reader.length / 12); i++) {
			arrayTemp[j++] = reader.readFloat() * 1.0f;
			arrayTemp[j++] = reader.readFloat() * 1.0f;
			// Z is negated here, and also in layer pivots and morph offsets, so all positions
			// share one mirrored axis convention.
			arrayTemp[j++] = -reader.readFloat() * 1.0f;
			pointEnabled[i] = false;
		}

		Log.debug("Loaded point amount: " + i);
		currentLayer.positions = currentLayer.getFactory().createMeshFromArray(arrayTemp);
		reader.skipPadding();
	}

	/**
	 * Accepts only triangles. The output is sized as length / 8 triangles, on the assumption that
	 * each record is 8 bytes: a vertex count and three indices.
	 */
	void readPolygons(ChunkReader reader) throws IOException {

		int j = 0;
		int numVerts;
		int numpolys = 0;
		int[] arrayPoly;
		int[] resultPoly;

		arrayPoly = new int[3];
		resultPoly = new int[((int) reader.length / 8) * 3];

		while(!reader.isAlmostDone()) {
			numVerts = reader.readShort();
			// Any polygon that is not a triangle aborts the whole load, because load turns the
			// IOException into a RuntimeException.
			if(numVerts != 3) {
				throw new IOException("Polygon has<>3 points!! Object:" + currentLayer.name);
			}
			arrayPoly[0] = reader.readShort();
			arrayPoly[1] = reader.readShort();
			arrayPoly[2] = reader.readShort();
			// Indices are stored in reverse order, reversing the winding to match the Z mirroring
			// done in readPoints.
			resultPoly[j++] = arrayPoly[2];
			resultPoly[j++] = arrayPoly[1];
			resultPoly[j++] = arrayPoly[0];
			numpolys++;
		}

		currentLayer.triangleIndices = resultPoly;
		Log.debug("Loaded poly amount: " + numpolys);
		reader.skipPadding();
	}

	/**
	 * POLS sub-type dispatch: only FACE polygons in dynamic layers are read, and point-reference
	 * layers skip their polygons.
	 */
	void readFaceChunk(ChunkReader reader) throws IOException {

		String facetype = reader.readString(4);
		if(facetype.equals("FACE") && currentLayer.mode == Mesh.MODE_DYNAMIC) {
			readPolygons(reader);
		}
		else {
			reader.skipRest();
		}
	}

	/**
	 * Each tag entry is 4 bytes (polygon index, surface index), so 40 remaining bytes give 10
	 * entries and a 10-slot table. Polygons with no tag keep surface 0. Both indices are range
	 * checked; a surface index must lie below the number of nodes in scene.root.
	 */
	void readPolygonTags(ChunkReader reader) throws IOException {
		int polyIdx;
		int surfIdx;
		int[] ptagsSurf;
		int numpolys = 0;

		numpolys = (int) (reader.remaining / 4);

		// scene.root holds the surfaces stored by readSurfaceColor in pass 1, so its node count
		// bounds the valid surface indices.
		vertexUsed = new boolean[scene.root.getNodeCount()];
		ptagsSurf = new int[numpolys];

		for(int i = 0; i < numpolys; i++) {
			polyIdx = reader.readShort();
			surfIdx = reader.readShort();
			if(polyIdx < 0 || polyIdx >= ptagsSurf.length || surfIdx < 0 || surfIdx >= vertexUsed.length) {
				throw new IOException("Polygon tag index out of range! Object:" + currentLayer.name);
			}
			ptagsSurf[polyIdx] = surfIdx;
			vertexUsed[surfIdx] = true;
		}

		currentLayer.materialIds = ptagsSurf;
		reader.skipPadding();

		// Copy the loaded UV maps into the layer's UV layers.
		if(uvMaps != null && uvMaps.size() > 0) {
			int i = uvMaps.size();

			if(!currentLayer.hasLayers()) {
				currentLayer.createLayers(i);
			}

			// Each map's index, assigned in readUvMap when it was created, picks its layer slot;
			// the lookup by its own name returns the same map.
			for(UvMap uvmap : (Collection<UvMap>) uvMaps.values()) {
				currentLayer.layerNames[uvmap.uvMapIndex] = uvmap.uvName;

				float[] layer = currentLayer.layers[uvmap.uvMapIndex].getData();
				UvMap uvmap2 = (UvMap)uvMaps.get(uvmap.uvName);

				// Copies as many floats as the layer buffer holds, so uvValues must be at least
				// that long.
				for(int j = 0; j < layer.length; j++) {
					layer[j] = uvmap2.uvValues[j];
				}
			}

			// After this, UV maps must come before PTAG within a layer, because readUvMap needs
			// the fresh table that readLayer creates.
			uvMaps = null;
		}
	}

	/**
	 * PTAG sub-type dispatch: only SURF tags in dynamic layers are read; other tag types and
	 * point-reference layers are skipped.
	 */
	void readSurfChunk(ChunkReader reader) throws IOException {

		String facetype = reader.readString(4);
		if(facetype.equals("SURF") && currentLayer.mode == Mesh.MODE_DYNAMIC) {
			readPolygonTags(reader);
		}
		else {
			// Skip this chunk
			reader.skipRest();
		}
	}

	/**
	 * Reads a two-dimensional TXUV vertex map whose entries each hold a point index, u and v. The
	 * table holds two floats per point of the current layer, and points without an entry keep -1.
	 */
	void readUvMap(ChunkReader reader) throws IOException {

		int dimensions = reader.readShort();
		if(dimensions != 2) {
			Log.debug("Skipping vmap with <> 2 dimensions");
			reader.skipRest();
			return;
		}

		String matName = reader.readFixedString();

		Log.debug("Loading UV Map:  " + matName);
		int i = 0;
		float[] values = { 0, 0 };

		// The index is the table size before insertion, so maps are numbered 0, 1, 2 in the order
		// they appear in the layer.
		UvMap uvMap = new UvMap(currentLayer.positions.getLength() / 3, matName, uvMaps.size());
		uvMaps.put(matName, uvMap);
		float[] uvValues = uvMap.uvValues;
		while(reader.isAlmostDone() == false) {
			i = reader.readShort();
			// this will be uv coords and stored in u,v table
			values[0] = reader.readFloat();
			values[1] = reader.readFloat();

			// V-coordinate is measured from the lower-left instead of upper-left
			if(O3Settings.getBoolean("TEXTURE_Y_UP")) {
				values[1] = 1f - values[1];
			}

			// Point i uses slots 2i and 2i+1: with 10 points (20 floats), index 9 writes 18 and
			// 19, and index 10 is rejected.
			if(i < 0 || (i * 2) + 1 >= uvValues.length) {
				throw new IOException("UV map point index out of range! UV Map:" + matName);
			}

			uvValues[i * 2] = values[0];
			uvValues[(i * 2) + 1] = values[1];
		}

		reader.skipPadding();
	}

	/**
	 * Reads a three-dimensional MORF map into flat groups of four floats: point index, dx, dy and
	 * negated dz. The buffer allows getMaxVertexCount() / 3 groups, so 300 gives 100 groups (400
	 * floats). It is trimmed to the used length and stored in scene.namedIndices under the map
	 * name.
	 */
	void readMorphMap(ChunkReader reader) throws IOException {

		int dimensions = reader.readShort();
		if(dimensions != 3) {
			Log.debug("Skipping MORF with <> 3 dimensions");
			reader.skipRest();
			return;
		}

		String morphName = reader.readFixedString();
		Log.debug("Loading MORF Map:  " + morphName);

		int index = 0;
		float[] values = new float[(scene.getMaxVertexCount() / 3) * 4];

		for(int i = 0; i < values.length; i++) {
			values[i] = 0f;
		}

		while(reader.isAlmostDone() == false) {
			// With 400 floats, the group starting at 396 still fits (399 < 400); one more entry
			// throws.
			if(index + 3 >= values.length) {
				throw new IOException("MORF map has too many entries! Map:" + morphName);
			}
			values[index] = reader.readShort();
			values[index + 1] = reader.readFloat() * 1.0f;
			values[index + 2] = reader.readFloat() * 1.0f;
			values[index + 3] = -reader.readFloat() * 1.0f;
			index += 4;
		}

		float[] finalValues = new float[index];

		for(int i = 0; i < finalValues.length; i++) {
			finalValues[i] = values[i];
		}

		scene.namedIndices.put(morphName, finalValues);
	}

	/**
	 * Reads a one-dimensional WGHT map as a bone named after the map, adding one weight per entry
	 * (point index, weight).
	 */
	void readWeightMap(ChunkReader reader) throws IOException {

		int dimensions = reader.readShort();
		if(dimensions != 1) {
			Log.warning("Skipping WGHT with <> 1 dimensions");
			reader.skipRest();
			return;
		}

		String matName = reader.readFixedString();
		Log.debug("Loading WeightMap: " + matName);

		Bone bone = currentLayer.createBone(matName);
		while(reader.isAlmostDone() == false) {
			bone.addWeight(reader.readShort(), reader.readFloat());
		}
		reader.skipRest();
	}

	/**
	 * VMAP dispatch on its 4-character type; types other than TXUV, MORF and WGHT are skipped.
	 */
	void readVertexMap(ChunkReader reader) throws IOException {

		String type = reader.readString(4);
		if(type.equals("TXUV")) {
			readUvMap(reader);
		}
		else if(type.equals("MORF")) {
			readMorphMap(reader);
		}
		else if(type.equals("WGHT")) {
			readWeightMap(reader);
		}
		else {
			reader.skipRest();
		}
	}

	/**
	 * Reads per-polygon UVs (entries of point, polygon, u, v) into a KeyframeList. A repeated map
	 * name gets a numbered suffix: the first "UV" is stored as "UV", the second as "UV_0" and the
	 * third as "UV_1".
	 */
	void readDiscontinuousUvMap(ChunkReader reader) throws IOException {

		int dimensions = reader.readShort();
		if(dimensions != 2) {
			Log.debug("Skipping vmad with <> 2 dimensions");
			reader.skipRest();
			return;
		}

		String matName = reader.readFixedString();

		Log.debug("Loading discontinued UV Map:  " + matName);
		int i = 0;
		int p = 0;
		float[] values = { 0, 0 };

		KeyframeList keyframeList = new KeyframeList();

		int subIndex = 0;
		String mapName = matName;
		while(discontinuedUvMaps.get(mapName) != null) {
			mapName = matName + "_" + subIndex;
			subIndex++;
		}
		discontinuedUvMaps.put(mapName, keyframeList);

		while(reader.isAlmostDone() == false) {
			i = reader.readShort();
			p = reader.readShort();
			// this will be uv coords and stored in u,v table
			values[0] = reader.readFloat();
			values[1] = reader.readFloat();

			// V-coordinate is measured from the lower-left instead of upper-left
			if(O3Settings.getBoolean("TEXTURE_Y_UP")) {
				values[1] = 1f - values[1];
			}

			// The Keyframe fields are reused here: time holds u, value holds v, interpolation
			// holds the point and span holds the polygon.
			keyframeList.add(values[0], values[1], i, p);
		}

		reader.skipPadding();
	}

	/**
	 * VMAD dispatch; the final skipRest places the reader at the chunk end whichever branch ran.
	 */
	void readVmadChunk(ChunkReader reader) throws IOException {

		String facetype = reader.readString(4);

		if(facetype.equals("TXUV")) {
			readDiscontinuousUvMap(reader);
		}
		else {
			reader.skipRest();
		}
		reader.skipRest();
	}

	/**
	 * readText, readFloat and readShort each read one value and then skip the rest of the
	 * sub-chunk, ignoring any trailing fields such as envelope references.
	 */
	String readText(ChunkReader reader) throws IOException {

		String text = reader.readFixedString();
		Log.debug("TEXT: " + text);
		reader.skipRest();
		return text;
	}

	/**
	 * Converts a fraction to a percentage, so 0.8 returns 80. readLuminosity passes false because
	 * it still has to read the envelope reference that follows.
	 */
	float readPercentage(ChunkReader reader, boolean skipRest) throws IOException {

		float out = reader.readFloat() * 100;
		Log.debug("Percentage: " + out);
		if(skipRest) {
			reader.skipRest();
		}
		return out;
	}

	float readFloat(ChunkReader reader) throws IOException {

		float out = reader.readFloat();
		Log.debug("Float: " + out);
		reader.skipRest();
		return out;
	}

	int readShort(ChunkReader reader) throws IOException {

		int out = reader.readShort();
		Log.debug("short: " + out);
		reader.skipRest();
		return out;
	}

	/**
	 * Stores the RGB colour as both world and local position of the surface and places the surface
	 * into scene.root at surfaceIndex. GLOS and REFL look the surface up there, so COLR must come
	 * before them in a SURF. Priority 1 set earlier by SMAN is kept; otherwise it becomes 0.
	 */
	void readSurfaceColor(ChunkReader reader) throws IOException {

		float[] values = new float[3];

		for(int i = 0; i < 3; i++) {
			values[i] = reader.readFloat();
		}

		surface.setWorldPosition(new Vector4(values[0], values[1], values[2]));
		surface.setLocalPosition(new Vector4(values[0], values[1], values[2]));
		scene.root.setNode(surface, surfaceIndex);
		if(surface.getPriority() != 1) {// can be smooth if smoothing was set before the color!
			surface.setPriority(0);
		}

		// The reference that follows the colour covers three consecutive envelopes for R, G and B,
		// each set as both effect and alternate effect on channels 0 to 2.
		InterpolatedCurve[] envelope = readEnvelopeRefs(reader, 3);

		if(envelope != null) {
			surface.setEffect(envelope[0], 0);
			surface.setEffect(envelope[1], 1);
			surface.setEffect(envelope[2], 2);
			surface.setEffectAlt(envelope[0], 0);
			surface.setEffectAlt(envelope[1], 1);
			surface.setEffectAlt(envelope[2], 2);
		}

		Log.debug("Color R:        " + values[0]);
		Log.debug("Color G:        " + values[1]);
		Log.debug("Color B:        " + values[2]);
		reader.skipRest();
	}

	/**
	 * A VMAP inside a BLOK names the UV map used by the surface; the name is recorded in
	 * scene.namedObjects and added as a surface tag.
	 */
	void readSurfaceUvMap(ChunkReader reader) throws IOException {

		String matName = reader.readFixedString();

		Log.debug("Setted material UVMap to: " + matName + " materialIndex " + surfaceIndex);
		scene.namedObjects.put(surface, matName);
		surface.addTag(matName);
		reader.skipPadding();
	}

	/**
	 * Reads the opacity type, value and envelope reference; without an envelope a constant curve
	 * with the value is used. Type 5 sets projection 2 and uvMapType 0, and type 7 sets projection
	 * 1 and uvMapType 1, both smoothed. Any other type sets projection 1 without smoothing and
	 * leaves uvMapType unchanged.
	 */
	void readOpacity(ChunkReader reader) throws IOException {

		int type = reader.readShort();
		float opac = reader.readFloat();
		opacityEnvelope = readEnvelopeRef(reader);
		if(opacityEnvelope == null) {
			opacityEnvelope = new InterpolatedCurve(opac);
		}

		switch(type) {
		case 5:
			uvMapType = 0;
			textureProjection = 2;
			smoothed = true;
			break;

		case 7:
			uvMapType = 1;
			textureProjection = 1;
			smoothed = true;
			break;

		default:
			textureProjection = 1;
			smoothed = false;
			break;
		}
	}

	/**
	 * Called with the enclosing BLOK reader, so it consumes every remaining sub-chunk of that
	 * block. Key times are normalised to the GRST to GREN range: with start 0 and end 50, a key at
	 * 25 lands at 0.5. GRST and GREN must therefore come before FKEY. The ramp becomes a 1024x4
	 * texture that is added as a surface material.
	 */
	void readGradient(ChunkReader reader) throws IOException {

		ColorRamp ramp = new ColorRamp();

		ChunkReader subreader = new ChunkReader(input, reader);

		String subName = "";

		float gradStart = 0;
		float gradEnd = 0;
		float range = 0;

		while(reader.isAlmostDone() == false) {
			subreader.readShortChunkHeader();

			if(subreader.id.equals("CHAN")) {
				subreader.readChunkId();
				subreader.skipRest();
			}
			else if(subreader.id.equals("PNAM")) {// parameter name
				subName = subreader.readFixedString();
				Log.debug("Gradient parameter name = " + subName);
				subreader.skipRest();
			}
			else if(subreader.id.equals("INAM")) {// item name
				subName = subreader.readFixedString();
				Log.debug("Gradient item name = " + subName);
				subreader.skipRest();
			}
			else if(subreader.id.equals("GRST")) {// gradient start value
				gradStart = subreader.readFloat();
				subreader.skipRest();
			}
			else if(subreader.id.equals("GREN")) {// gradient end value
				gradEnd = subreader.readFloat();
				Log.debug("Start = " + gradStart + " End = " + gradEnd);
				range = gradEnd - gradStart;
				subreader.skipRest();
			}
			else if(subreader.id.equals("FKEY")) {// keyframes
				while(subreader.isAlmostDone() == false) {
					float time = ((subreader.readFloat() - gradStart) / range);
					float r = subreader.readFloat();
					float g = subreader.readFloat();
					float b = subreader.readFloat();
					float a = subreader.readFloat();
					ramp.addKey(r, g, b, a, time);
				}
				subreader.skipRest();
			}
			else if(subreader.id.equals("IKEY")) {// interpolation types for keyframes
				while(subreader.isAlmostDone() == false) {
					subreader.readShort();
				}
				subreader.skipRest();
			}
			else {
				subreader.skipRest();
			}

		}

		// The same resource object is used both as RendererFactory and as Renderer.
		RendererFactory factory = (RendererFactory)getResourceObject("renderFactory");
		Texture t = factory.createTexture(ramp.toBitmap(1024, 4));
		t.setWrapS(true);
		t.setLinear(false);
		t.setMipmaps(false);
		t.setWrapT(false);
		t.setMinFilter(1);
		t.setPremultiplied(false);
		((Renderer)factory).queueTexture(t);
		textureProjection = 1;
		smoothed = false;

		surface.addMaterial(t);

		reader.skipRest();
	}

	/**
	 * An IMAP header skips its ordinal string and then sets channelType and the opacity state from
	 * CHAN and OPAC; the next IMAG applies that state. An unknown channel gives -1.
	 */
	void readImageMap(ChunkReader reader) throws IOException {

		reader.readFixedString();
		ChunkReader subreader = new ChunkReader(input, reader);
		textureProjection = 1;
		while(reader.isAlmostDone() == false) {
			subreader.readShortChunkHeader();
			if(subreader.id.equals("CHAN")) {
				String chanId = subreader.readString(4);
				if(chanId.equals("TRAN")) {
					channelType = 2;
				}
				else if(chanId.equals("COLR")) {// color
					channelType = 1;
				}
				else if(chanId.equals("DIFF")) {// diffuse channel
					channelType = 4;
				}
				else if(chanId.equals("SPEC")) {// specular channel
					channelType = 5;
				}
				else if(chanId.equals("REFL")) {// reflection chanel
					channelType = 6;
				}
				else if(chanId.equals("BUMP")) {
					channelType = 7;
				}
				else if(chanId.equals("LUMI")) {// luminosity chanel
					channelType = 8;
				}
				else {
					channelType = -1;
				}
			}
			else if(subreader.id.equals("OPAC")) {
				readOpacity(subreader);
			}
			else {
				subreader.skipRest();
			}
		}

		reader.skipPadding();
	}

	/**
	 * IMAG holds a one-based clip index into the scene layers added in pass 0, hence the - 1. It
	 * applies the pending IMAP state: min filter from projection (or 2 for TRAN), mag filter from
	 * uvMapType, premultiplied from smoothed, and the opacity curve. A pending RIMG texture is
	 * then added with min filter 6.
	 */
	void readTextureImage(ChunkReader reader) throws IOException {

		int textureNumber = reader.readShort();
		Log.debug("Setted texture to tex number " + textureNumber);
		Texture t = scene.getLayer(textureNumber - 1);
		if(t != null) {
			t.setMinFilter(textureProjection);
			if(channelType == 2) {
				t.setMinFilter(channelType);
			}
			t.setMagFilter(uvMapType);
			t.setPremultiplied(smoothed);

			t.setAnimation(opacityEnvelope);
			opacityEnvelope = null;
			surface.addMaterial(t);
			if(reflectionImage != 0) {
				t = scene.getLayer(reflectionImage - 1);
				t.setMinFilter(6);
				surface.addMaterial(t);
			}
			reflectionImage = 0;
			reader.skipPadding();
		}
		else {
			Log.error("Texture is null");
		}
	}

	/**
	 * Applies the mipmap or no-filter properties parsed from CMNT to the materials already added;
	 * use_mipmaps wins because it returns first. Textures added after the CMNT chunk are not
	 * affected.
	 */
	void applyRenderOptions() {

		// mipmapping enabled?
		if(surface.getProperties().getBoolean("use_mipmaps", false)) {
			for(int i = 0; i < surface.getMaterialCount(); i++) {
				Texture t = surface.getMaterial(i);
				t.setMipmaps(true);
				t.setWrapT(true);
			}
			return;
		}

		// disable filtering & repeats?
		if(surface.getProperties().getBoolean("nofilter", false)) {
			for(int i = 0; i < surface.getMaterialCount(); i++) {
				Texture t = surface.getMaterial(i);
				t.setMipmaps(false);
				t.setWrapT(false);
				t.setWrapS(false);
				t.setCompressed(true);
			}
			return;
		}

	}

	/**
	 * Dispatches BLOK sub-chunks. For GRAD, the sub-chunk's own body is skipped and readGradient
	 * continues on the outer block reader.
	 */
	void readBlock(ChunkReader reader) throws IOException {

		ChunkReader subreader = new ChunkReader(input, reader);

		while(reader.isAlmostDone() == false) {
			subreader.readShortChunkHeader();
			if(subreader.id.equals("IMAP")) {
				readImageMap(subreader);
			}
			else if(subreader.id.equals("GRAD")) {
				subreader.skipRest();
				readGradient(reader);
			}
			else if(subreader.id.equals("VMAP")) {
				readSurfaceUvMap(subreader);
			}
			else if(subreader.id.equals("IMAG")) {
				readTextureImage(subreader);
			}
			else {
				subreader.skipRest();
			}

		}

		reader.skipPadding();
	}

	/**
	 * An envelope, if present, drives the surface time source; otherwise local time is set from
	 * the percentage scaled back to a fraction (0.8 read gives 80, then 0.8).
	 */
	void readLuminosity(ChunkReader reader) throws IOException {

		float lum = readPercentage(reader, false);
		InterpolatedCurve envelope = readEnvelopeRef(reader);
		if(envelope != null) {
			surface.setTimeSource(envelope);
		}
		else {
			surface.setLocalTime(lum / 100f);
		}

		reader.skipRest();
	}

	/**
	 * Converts transparency to alpha, so 0.3 gives 0.7.
	 */
	float readTransparency(ChunkReader reader) throws IOException {

		return 1.0f - readFloat(reader);
	}

	/**
	 * Surface slots come from tagIndex filled in pass 0; a name missing from TAGS makes the lookup
	 * null, and the unboxing throws, which load does not catch. After the sub-chunks, properties
	 * parsed from CMNT configure media playback, depth testing, alpha mode and camera capture on
	 * the new surface.
	 */
	void readSurface(ChunkReader reader) throws IOException {

		String name = reader.readFixedString();
		String source = reader.readFixedString();

		Log.debug("Loading surface:  " + name + " source: " + source);

		surfaceIndex = ((Integer)tagIndex.get(name)).intValue();

		Log.debug("Surface number:   " + surfaceIndex);

		surface = ((RendererFactory)MediaLoader.getResourceObject("renderFactory")).createScene();
		ChunkReader subreader = new ChunkReader(input, reader);

		while(reader.isAlmostDone() == false) {
			subreader.readShortChunkHeader();

			if(subreader.id.equals("COLR")) {
				// surface color
				readSurfaceColor(subreader);
			}
			else if(subreader.id.equals("BLOK")) {
				// block
				readBlock(subreader);
			}
			else if(subreader.id.equals("GLOS")) {
				// glossiness
				float gloss = (float)Math.pow(2, ((readPercentage(subreader, true) / 100f) * 10f) + 2f);
				scene.root.getNode(surfaceIndex).setGlossiness(gloss / 100f);
			}
			else if(subreader.id.equals("DIFF")) {
				// diffusion
				setDiffuse(readPercentage(subreader, true));
			}
			else if(subreader.id.equals("SPEC")) {
				// specular
				setSpecular(readPercentage(subreader, true));
			}
			else if(subreader.id.equals("LUMI")) {
				// luminosity
				readLuminosity(subreader);
			}
			else if(subreader.id.equals("SMAN")) {
				// smoothing
				setSmoothing(readFloat(subreader));
			}
			else if(subreader.id.equals("SIDE")) {
				// side (culling)
				setCulling(readShort(subreader));
			}
			else if(subreader.id.equals("CMNT")) {
				// comment
				applyMaterialComment(readText(subreader));
			}
			else if(subreader.id.equals("TRAN")) {
				// transparency
				setTransparency(readTransparency(subreader));
			}
			else if(subreader.id.equals("RIMG")) {
				// reflection image
				reflectionImage = readShort(subreader);
			}
			else if(subreader.id.equals("RFOP")) {
				// reflection falloff
				reflectionFalloff = readShort(subreader);
			}
			else if(subreader.id.equals("REFL")) {
				// reflectionness
				float refl = readFloat(subreader);
				scene.root.getNode(surfaceIndex).setReflectivity(refl);
			}
			else {
				subreader.skipRest();
			}

		}

		// Finalize animated texture options
		if(surface.getFirstMaterial() != null && surface.getFirstMaterial().getRenderState() != null) {
			// Playback options apply only to the media player of the first material; image
			// sequences keep their own looping setting.
			MediaPlayer ifp = surface.getFirstMaterial().getRenderState();

			// Looping
			if(!(ifp instanceof ImageSequencePlayer)) {
				ifp.setLooping(surface.getProperties().getBoolean("loop", true));
			}

			// Rate multiplier
			ifp.setRate(surface.getProperties().getFloat("rate", 1.0f));

			// Audio (Volume, Muting)
			ifp.setVolume(surface.getProperties().getFloat("volume", 1.0f));
			ifp.setMuted(surface.getProperties().getBoolean("audio", true));
		}

		// Check the surface Z buffer read and write settings

		boolean readZ = surface.getProperties().getBoolean("zbuffer_read", true);
		boolean writeZ = surface.getProperties().getBoolean("zbuffer_write", true);
		// The zbuffer read and write flags, both true by default, go to setCulling.
		surface.setCulling(readZ, writeZ);

		// Check the surface alpha mode
		int alphaMode = 0;
		// alpha_mode "additive" in any case selects group 1; any other value selects group 0.
		if(surface.getProperties().getString("alpha_mode", "plain").equalsIgnoreCase("additive")) {
			alphaMode = 1;
		}
		surface.setGroup(alphaMode);

		// Check the surface capture image from camera and apply if found
		String cameraName = surface.getProperties().getString("capture_image_from", "");
		// capture_image_from needs both the renderFactory resource (used as a Renderer) and a
		// lastLoadedScene resource; if either is missing, nothing is done.
		if(!cameraName.equals("") && surface.getFirstMaterial() != null) {
			Texture i = surface.getFirstMaterial();

			Renderer rend = (Renderer)MediaLoader.getResourceObject("renderFactory");
			Scene sc = (Scene)MediaLoader.getResourceObject("lastLoadedScene");

			if(sc != null && rend != null) {
				i.setCamera(cameraName, rend, sc);
			}
		}

		reader.skipPadding();
	}

	/**
	 * Parses CMNT text as key=value pairs separated by commas or newlines, trimmed and
	 * lower-cased. "Loop=False, rate=2" sets loop=false and rate=2; a token without exactly one
	 * '=', such as "a=b=c", is ignored. Values are lower-cased too, shader and camera names
	 * included.
	 */
	private void applyMaterialComment(String text) {

		Log.debug("MaterialComment: " + text);
		StringTokenizer t = new StringTokenizer(text, ",\n");

		while(t.hasMoreElements()) {
			String param = t.nextToken();
			StringTokenizer pt = new StringTokenizer(param, "=");
			if(pt.countTokens() == 2) {
				String pKey = pt.nextToken().trim().toLowerCase();
				String pVal = pt.nextToken().trim().toLowerCase();
				Log.debug("Property - Key: " + pKey + " Value: " + pVal);
				surface.setProperty(pKey, pVal);
			}
		}

		// load the shader to the shader manager
		ShaderManager sman = ((RendererFactory)MediaLoader.getResourceObject("renderFactory")).getShaderManager();
		if(surface.getProperties().getString("shader_name", null) != null) {
			sman.queueShader(surface.getProperties().getString("shader_name", null));
		}

		applyRenderOptions();
	}

	/**
	 * Scales the colour stored as world position by the percentage, so (1, 0.5, 0) at 80 becomes
	 * (0.8, 0.4, 0); the local position keeps the unscaled colour. COLR must come first.
	 */
	private void setDiffuse(float value) {

		Vector4 diff = surface.getWorldPosition();
		diff.scale(value / 100f);
		surface.setWorldPosition(diff);
		Log.debug("Scaled diffuce value to :  " + value);
	}

	/**
	 * The specular value becomes a grey vector, so 40 gives (0.4, 0.4, 0.4), stored as the surface
	 * pivot.
	 */
	private void setSpecular(float value) {

		Vector4 diff = new Vector4(1, 1, 1);
		diff.scale(value / 100f);
		surface.setPivot(diff);
		Log.debug("Scaled specular value to :  " + value);
	}

	private void setTransparency(float value) {

		surface.setAlpha(value);
	}

	/**
	 * Any positive smoothing angle sets priority 1, which readSurfaceColor keeps even when COLR
	 * comes later.
	 */
	private void setSmoothing(float value) {

		if(value <= 0) {
			return;
		}
		surface.setPriority(1);
		Log.debug("Setted material to be SMOOTH");
	}

	/**
	 * Only positive values apply: 1 sets loop true and any other positive value, such as 3, sets
	 * it false.
	 */
	private void setCulling(int value) {

		if(value <= 0) {
			return;
		}
		surface.setLoop(value == 1 ? true : false);
		Log.debug("Setted material culling to " + value);
	}

	/**
	 * Reads an ISEQ header (digits, flags, a discarded short, reserved, first and last frame,
	 * prefix, suffix) and loads every frame file. Frame numbers are zero-padded to the digit
	 * count: prefix "f", 3 digits, frame 7 and ".png" give "f007.png". On a cache hit no player is
	 * made and null is returned, so a following TIME chunk sets no speed.
	 */
	MediaPlayer readImageSequence(ChunkReader reader) throws IOException {

		RendererFactory factory = (RendererFactory)getResourceObject("renderFactory");
		int digits = reader.readByte();
		int flags = reader.readByte();
		reader.readShort();
		int reserved = reader.readShort();
		int firstFrame = reader.readShort();
		int lastFrame = reader.readShort();
		String prefix = reader.readFixedString();
		String suffix = reader.readFixedString();

		int repeat = 1;
		String i = null;
		// The cache key simply concatenates the fields; for example "f", 1, 20, 3 and ".png" give
		// "f1203.png".
		String cacheName = prefix + firstFrame + lastFrame + digits + suffix;
		Texture texture = TextureCache.getTexture(cacheName);
		MediaPlayer player = null;

		if(texture == null) {
			Log.debug("Loading image sequence: " + prefix + " (" + firstFrame + " - " + lastFrame + ") " + suffix + " (" + digits + " digits) Res = " + reserved + " Flags = " + flags);

			int length = lastFrame - firstFrame + 1;
			ProgressTracker pt = new ProgressTracker(null);
			BufferedImage[] images = new BufferedImage[length];

			for(int j = firstFrame; j <= lastFrame; j++) {
				i = "" + j;

				while(i.length() < digits) {
					i = "0" + i;
				}

				i = prefix + i + suffix;
				images[j - firstFrame] = new ImageLoader(component, pt).loadImageFile(O3Settings.getString("TEXTURE_FILE_PREFIX") + i).buffer;
			}

			try {
				// The low bit of flags is passed as the player's third argument.
				player = new ImageSequencePlayer(images, repeat, (flags & 0x01) == 1);
				texture = factory.createTexture(new BufferedImage(player.getWidth(), player.getHeight(), BufferedImage.TYPE_INT_ARGB));
				texture.setRenderState(player);
				texture.setWrapS(true);
				texture.setLinear(false);
				if(O3Settings.getFloat("TEXTURE_SCALE_OVERRIDE") > 0) {
					texture.scale(O3Settings.getFloat("TEXTURE_SCALE_OVERRIDE"));
				}

				if(!texture.isPowerOfTwo()) {
					Log.info("Warning: Image sequence sizes are not powers of two... textures might not work correctly.");
				}
				((Renderer)factory).queueTexture(texture);

				texture.setMinFilter(1);

				TextureCache.putTexture(cacheName, texture);
			}
			catch(Exception e) {
				Log.error("LWOLoaderO3::loadClipISEQChunk(IFFChunk) -> ImageSequencePlayer creation failed with error '" + e.getMessage() + "'");
				// On failure a blank 16x16 texture is still added as a layer, so later clips keep
				// their layer indices.
				texture = factory.createTexture(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
				((Renderer)factory).queueTexture(texture);
			}

		}

		if(texture != null) {
			scene.addLayer(texture);
		}

		reader.skipRest();
		return player;
	}

	/**
	 * Only the frame rate is used, and only when the preceding ISEQ in the same CLIP returned a
	 * player.
	 */
	void readTimeChunk(ChunkReader reader, MediaPlayer player) throws IOException {

		float startTime = reader.readFloat();
		float duration = reader.readFloat();
		float fps = reader.readFloat();
		Log.debug("Loading TIME chunk start = " + startTime + " duration = " + duration + " fps = " + fps);

		if(player != null) {
			player.setSpeed(fps);
		}

		reader.skipRest();
	}

	/**
	 * Loads a still image, preferring a DDS file whose name replaces the last four characters, so
	 * "wall.png" is tried as "wall.dds". An IOException from the DDS load falls back to the
	 * ordinary image loader with the original name; any other exception aborts the load. The
	 * texture is cached under the original name.
	 */
	void readStillImage(ChunkReader reader) throws IOException {

		RendererFactory factory = (RendererFactory)getResourceObject("renderFactory");
		String name = reader.readFixedString();
		Texture texture = null;
		texture = TextureCache.getTexture(name);

		if(texture == null) {
			Log.debug("loading texture: " + name);

			// DDS support.
			boolean ddsLoaded = false;
			String origName = name;

			// Switch to requesting the DDS verion.
			String ddsName = name.substring(0, name.length() - 4) + ".dds";
			if(ddsName.substring(ddsName.length() - 4).equalsIgnoreCase(".dds")) {
				ddsLoaded = true;
			}

			if(ddsLoaded) {
				DdsLoader ddsLdr = new DdsLoader();
				boolean resolved = true;
				try {
					ddsLdr.load(O3Settings.getString("TEXTURE_FILE_PREFIX") + ddsName);
					texture = factory.createTextureFromSource(ddsLdr);
				}
				catch(IOException ex) {
					//supress
					resolved = false;
				}
				catch(Exception ex) {
					throw new IOException("Could not load texture '" + O3Settings.getString("TEXTURE_FILE_PREFIX") + ddsName + "'" + ex.getMessage());
				}

				ddsName = origName;
				ddsLoaded = (ddsLoaded && resolved);
			}

			if(!ddsLoaded) {
				ProgressTracker pt = new ProgressTracker(null);
				texture = factory.createTexture(new ImageLoader(component, pt).loadImageFile(O3Settings.getString("TEXTURE_FILE_PREFIX") + ddsName).buffer);
			}

			texture.setWrapS(true);
			texture.setLinear(false);
			if(O3Settings.getFloat("TEXTURE_SCALE_OVERRIDE") > 0) {
				texture.scale(O3Settings.getFloat("TEXTURE_SCALE_OVERRIDE"));
			}

			// Textures whose size is not a power of two are rescaled in software.
			if(!texture.isPowerOfTwo()) {
				Log.info("Warning: Texture size of image " + ddsName + " is not powers of two! Scaling fast with software...");
				texture.rescale(true);
			}

			((Renderer)factory).queueTexture(texture);
			texture.setMinFilter(1);
			TextureCache.putTexture(ddsName, texture);
		}

		scene.addLayer(texture);
		reader.skipPadding();
	}

	/**
	 * Creates a 16x16 placeholder texture and, when LOAD_ANIMATED_TEXTURES is set, attaches a
	 * media player as its render state. VIDEO_TEXTURE_IMPL 1, 2 or 3 opens a path built from the
	 * working directory; other values use a URL built from the code base, falling back to a file
	 * when the URL is malformed.
	 */
	void readAnimatedImage(ChunkReader reader) throws IOException {

		RendererFactory factory = (RendererFactory)getResourceObject("renderFactory");
		String name = reader.readFixedString();
		Texture texture = null;
		texture = TextureCache.getTexture(name);

		if(texture == null) {
			Log.debug("loading texture: " + name);
			MediaPlayer player = null;
			new ProgressTracker(null);
			texture = factory.createTexture(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));

			if(O3Settings.getBoolean("LOAD_ANIMATED_TEXTURES")) {
				URL u = null;

				if(O3Settings.getInt("VIDEO_TEXTURE_IMPL") == 1 || O3Settings.getInt("VIDEO_TEXTURE_IMPL") == 2 || O3Settings.getInt("VIDEO_TEXTURE_IMPL") == 3) {
					String cwd = getWorkingDirectory();

					if(cwd == null) {
						cwd = "";
					}

					if(cwd.length() > 0 && !cwd.endsWith("/") && !cwd.endsWith("\\")) {
						cwd += "/";
					}

					String fileName = cwd + O3Settings.getString("TEXTURE_FILE_PREFIX") + name;

					// Strip a leading UNC-style double separator
					if(fileName.startsWith("\\\\") || fileName.startsWith("//")) {
						// A leading double separator is removed, so "//share/clip.mp4" becomes
						// "share/clip.mp4".
						fileName = fileName.substring(2);
					}

					player = MediaPlayerFactory.createFromFile(fileName);
				}
				else {
					String fileName = getCodeBase() + O3Settings.getString("TEXTURE_FILE_PREFIX") + name;

					try {
						u = new URL(fileName);
					}
					catch(MalformedURLException e) {
						File f = new File(fileName);

						if(f == null || !f.exists()) {
							throw new IOException("Unknown or missing texture file! " + fileName);
						}

						u = f.toURL();
					}

					player = MediaPlayerFactory.createFromUrl(u);
				}

				texture.setRenderState(player);
				texture.setUvScale(player.getWidth() / Texture.nearestPowerOfTwo(player.getWidth()), player.getHeight() / Texture.nearestPowerOfTwo(player.getHeight()));
			}

			texture.setLinear(false);
			texture.setWrapS(true);

			((Renderer)factory).queueTexture(texture);
			TextureCache.putTexture(name, texture);
		}

		scene.addLayer(texture);
		reader.skipRest();
	}

	/**
	 * The clip number is only logged; textures are appended to the scene in CLIP order, and that
	 * order is what IMAG indices refer to. The player from an ISEQ is carried to a following TIME
	 * sub-chunk.
	 */
	void readClip(ChunkReader reader) throws IOException {

		int clipNumber = (int)reader.readInt();
		Log.debug("Loading clip number:   " + clipNumber);
		ChunkReader subreader = new ChunkReader(input, reader);

		MediaPlayer player = null;

		while(reader.isAlmostDone() == false) {
			subreader.readShortChunkHeader();

			if(subreader.id.equals("STIL")) {
				readStillImage(subreader);
			}
			else if(subreader.id.equals("ANIM")) {
				readAnimatedImage(subreader);
			}
			else if(subreader.id.equals("ISEQ")) {
				player = readImageSequence(subreader);
			}
			else if(subreader.id.equals("TIME")) {
				readTimeChunk(subreader, player);
			}
			else {
				subreader.skipRest();
			}

		}

		reader.skipPadding();
	}

	/**
	 * Only envelopes whose number a surface registered in pass 1 are loaded; others are skipped.
	 * After POST, KEY and SPAN sub-chunks, updateFinal is called on the curve.
	 */
	void readEnvelope(ChunkReader reader) throws IOException {

		int refnum = reader.readShort();

		InterpolatedCurve curve = (InterpolatedCurve)envelopes.get(new Integer(refnum));

		if(curve == null) {
			Log.debug("Envelope without reference (" + refnum + "), skipping...");
			reader.skipRest();
			return;
		}

		Log.debug("Loading envelope, ref: " + refnum);

		ChunkReader subreader = new ChunkReader(input, reader);

		while(reader.isAlmostDone() == false) {
			subreader.readShortChunkHeader();
			if(subreader.id.equals("POST")) {
				readEnvelopePost(subreader, curve);
			}
			else if(subreader.id.equals("KEY ")) {
				readEnvelopeKey(subreader, curve);
			}
			else if(subreader.id.equals("SPAN")) {
				readEnvelopeSpan(subreader, curve);
			}
			else {
				subreader.skipRest();
			}
		}
		reader.skipRest();
		curve.updateFinal();
		Log.debug("Envelope loaded: " + curve);
	}

	/**
	 * Types other than 2 and 3 leave postBehavior unchanged.
	 */
	private void readEnvelopePost(ChunkReader reader, InterpolatedCurve curve) throws IOException {

		int type = reader.readShort();
		Log.debug("ENVPOST: " + type);

		if(type == 0x02) {// repeat
			curve.postBehavior = 1;
		}
		else if(type == 0x03) {// constant
			curve.postBehavior = 0;
		}
		reader.skipPadding();
	}

	/**
	 * Key times are scaled by timeScale (1.5 becomes 45 at 30), and endTime tracks the latest key.
	 */
	private void readEnvelopeKey(ChunkReader reader, InterpolatedCurve curve) throws IOException {

		float time = reader.readFloat() * timeScale;
		float value = reader.readFloat();

		Log.debug("ENVKEY: " + time + "/" + value);

		lastKeyframe = new CurveKey(time, value, 1);

		curve.addKeyframe(lastKeyframe);

		if(curve.endTime < time) {
			curve.endTime = time;
		}
		reader.skipPadding();
	}

	/**
	 * The span type applies to the last key read: LINE sets type 0, anything else type 1.
	 * lastKeyframe is not reset between envelopes, so a SPAN before any KEY changes the previous
	 * envelope's last key.
	 */
	private void readEnvelopeSpan(ChunkReader reader, InterpolatedCurve curve) throws IOException {

		reader.readChunkId();
		Log.debug("ENVSPAN: " + reader.id);

		if(lastKeyframe != null) {
			if(reader.id.equals("LINE")) {
				lastKeyframe.type = 0;
			}
			else {
				lastKeyframe.type = 1;
			}
		}
		else {
			Log.debug("No last loaded keyframes!");
		}
		reader.skipRest();
	}

	/**
	 * Tags are numbered 0, 1, 2 in order; a repeated name keeps the later number.
	 */
	void readTags(ChunkReader reader) throws IOException {

		int count = 0;
		String tag = "";

		while(reader.isAlmostDone() == false) {
			tag = reader.readFixedString();
			tagIndex.put(tag, new Integer(count++));
			Log.debug("Loaded tag: " + tag);
		}

		reader.skipRest();
	}

	/**
	 * Starts a layer: its number selects the mesh slot, the flags are ignored, the pivot has Z
	 * negated, and a name ending in "_pointref" makes it static, so its POLS and PTAG chunks are
	 * skipped. Fresh UV tables are created for the layer.
	 */
	void readLayer(ChunkReader reader) throws IOException {

		Log.debug("Starting new layer.");
		int number = reader.readShort();
		currentLayer = new NormalGeometryObject(fileName + "_LAYER" + number, scene);
		scene.setMesh(number, currentLayer);
		Log.debug("Layer number:" + number);

		// layer flags, unused
		reader.readShort();

		pivot.x = reader.readFloat();
		pivot.y = reader.readFloat();
		pivot.z = -reader.readFloat();
		currentLayer.setOrigin(new Vector4(pivot));
		Log.debug("Layer pivot:" + pivot);
		String name = reader.readFixedString();
		Log.debug("Layer name:" + name);

		if(name.endsWith("_pointref")) {
			currentLayer.mode = Mesh.MODE_STATIC;
			Log.debug("This layer is Point reference type, only points will be loaded.");
		}

		uvMaps = new Hashtable();
		discontinuedUvMaps = new Hashtable();

		progress.advanceSubStage();
		reader.skipRest();
	}

	/**
	 * Requires a FORM chunk whose 4-character type is LWOB or LWO2.
	 */
	private void checkHeader(ChunkReader r) throws IOException {

		if(!r.id.equals("FORM")) {
			throw new IOException("File is not Standard IFF file");
		}

		String type = r.readString(4);

		if(!type.equals("LWOB") && !type.equals("LWO2")) {
			throw new IOException("File is not LWO file");
		}
	}

	/**
	 * One pass over the file from its start; the header is checked again on every pass because
	 * load resets the stream between passes.
	 */
	private void readChunks(int stage) throws IOException {

		Log.debug("Loading chunks, scan: " + stage);

		ChunkReader reader = new ChunkReader(input);
		reader.readChunkHeader();
		checkHeader(reader);
		ChunkReader subreader = new ChunkReader(input, reader);

		while(reader.isAlmostDone() == false) {

			subreader.readChunkHeader();

			// STAGE 1: Surface & global info loading
			if(stage == 0) {
				if(subreader.id.equals("CLIP")) {
					readClip(subreader);
				}
				else if(subreader.id.equals("TAGS")) {
					readTags(subreader);
				}
				else {
					subreader.skipRest();
				}
			}

			// STAGE 2: Material Loading
			else if(stage == 1) {
				if(subreader.id.equals("SURF")) {
					readSurface(subreader);
				}
				else {
					subreader.skipRest();
				}
			}

			// STAGE 3: Geometry Loading
			else if(stage == 2) {
				if(subreader.id.equals("LAYR")) {
					readLayer(subreader);
				}
				else if(subreader.id.equals("PNTS")) {
					readPoints(subreader);
				}
				else if(subreader.id.equals("POLS")) {
					readFaceChunk(subreader);
				}
				else if(subreader.id.equals("PTAG")) {
					readSurfChunk(subreader);
				}
				else if(subreader.id.equals("ENVL")) {
					readEnvelope(subreader);
				}
				else if(subreader.id.equals("VMAP")) {
					readVertexMap(subreader);
				}
				else if(subreader.id.equals("VMAD")) {
					readVmadChunk(subreader);
				}
				else {
					subreader.skipRest();
				}
			}
		}
	}

	/**
	 * Runs the three passes by marking the stream and resetting it after each one. This needs a
	 * stream that supports mark and a file within the 12,000,000-byte read limit; otherwise reset
	 * throws. Any IOException is printed, the stream is closed and a RuntimeException without
	 * cause is thrown; other exceptions pass through unchanged.
	 */
	public Model load(InputStream stream, String fileName) {

		this.fileName = fileName;
		scene = new Model(0, (RendererFactory)MediaLoader.getResourceObject("renderFactory"));
		progress.reset(20);

		try {
			// LOAD THE DATA
			input = new DataInputStream(stream);

			input.mark(12000000);

			for(int n = 0; n < 3; n++) {
				readChunks(n);
				input.reset();
			}
			input.close();
			Log.debug("Parsing OK ");
		}
		catch(IOException e) {
			e.printStackTrace(System.out);
			try {
				if(input != null) {
					input.close();
				}
			}
			catch(IOException ex) {
			}
			throw new RuntimeException("IO error while parsing LWO");
		}
		progress.advanceItem();

		return scene;
	}

	/**
	 * Generic four-value record; discontinuous UV maps store u, v, point and polygon in these
	 * fields.
	 */
	protected class Keyframe {

		public float time;
		public float value;
		public int interpolation;
		public int span;

		public Keyframe(float t, float v, int p, int s) {

			time = t;
			value = v;
			interpolation = p;
			span = s;
		}
	}

	protected class KeyframeList {

		public Vector keyframes = new Vector();

		public KeyframeList() {

		}

		public void add(float time, float value, int interpolation, int span) {

			keyframes.add(new Keyframe(time, value, interpolation, span));
		}
	}

	/**
	 * UV values for one map, two floats per point, initialised to -1 so points without an entry
	 * can be told apart; uvMapIndex picks the layer slot.
	 */
	protected class UvMap {

		public float[] uvValues = null;
		int uvMapIndex;
		String uvName;

		public UvMap(int indexCount, String name, int index) {

			uvMapIndex = index;
			uvName = name;
			uvValues = new float[indexCount * 2];
			for(int i = 0; i < uvValues.length; i++) {
				uvValues[i] = -1.0f;
			}
		}
	}
}
