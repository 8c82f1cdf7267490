/*
 * Parses a LightWave object stream into a Scene by reading the whole IFF file four times, each
 * pass handling only some chunk types and skipping the rest. Pass 0 loads clip images as scene
 * items, pass 1 builds one mesh per layer from points, polygons and polygon surface tags, pass 2
 * creates materials and gives them to tagged polygons, and pass 3 copies UV coordinates into the
 * meshes. The passes must run in this order because each reads state that earlier passes fill: the
 * texture items, the surface-to-polygon table and the UV map name lookup. The static settings are
 * shared by every parser instance.
 */
package com.dornetor.theatre3.loading;

import com.dornetor.theatre3.graphics.Picture;
import com.dornetor.theatre3.graphics.scene.ImageRenderTarget;
import com.dornetor.theatre3.graphics.scene.Material;
import com.dornetor.theatre3.model.Mesh;
import com.dornetor.theatre3.model.Mesh2;
import com.dornetor.theatre3.model.Rgba;
import com.dornetor.theatre3.model.Scene;

import java.awt.Component;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Parser for LWO (3D Object format) files.
 */
public class LwoParser extends MediaLoader
{
	/**
	 * How much textures are scaled before they get installed.
	 * Default value is 1, which is no scaling.
	 */
	public static int textureScaleFactor = 1;

	/**
	 * Prefix prepended to texture file names, for example "textures/".
	 */
	public static String texturePath = "";

	/** Set to true to make V UV coordinates flipped. */
	public static boolean flipV = true;

	/** Sort scene meshes by layer order after parsing. */
	public static boolean optimizeScene = true;

	/**
	 * Set to true to process each layer's polygon data after its faces are read.
	 */
	public static boolean computeNormals = true;

	/** Print debug messages about how the loading is proceeding. */
	public static boolean debugLog = false;

	/**
	 * Wraps the stream given to parse; every ChunkReader in a pass reads from this one stream.
	 */
	protected DataInputStream input = null;

	// temporary storage
	private Scene scene = null;
	/**
	 * Mesh of the most recent LAYR chunk; PNTS, POLS and PTAG chunks all act on it, so a LAYR must
	 * come before them.
	 */
	private Mesh2 layer = null;
	/**
	 * Material of the SURF chunk being read; its COLR and BLOK subchunks set its color, texture
	 * and UV map name.
	 */
	private Material currentSurface = null;
	/**
	 * Z value of each point of the current layer, by point index; faces take their depth from it.
	 */
	private float pointHeights[] = null;
	/**
	 * Maps a surface number (Integer) from PTAG chunks to a Vector of the faces tagged with it;
	 * filled in pass 1 and read in pass 2.
	 */
	private Hashtable surfacePolygons = new Hashtable();

	/**
	 * Counts SURF chunks in pass 2 and is the key used to find their faces in surfacePolygons;
	 * readColor may move it ahead.
	 */
	private int surfaceCount = 0;

	// For UV mapping
	private int uvLayerIndex = 0;

	public LwoParser( Component component, ProgressTracker progress )
	{
		super( component, progress );
	}

	/**
	 * Set the prefix prepended to texture file names.
	 */
	public static void setTexturePath( String path )
	{
		// Static, so it applies to every later texture load by any parser.
		texturePath = path;
	}

	void readPoints( ChunkReader cr )
		throws IOException
	{
		float[] tempPos = new float[3];
		// Each point is three 4-byte floats, so a 36-byte chunk gives 3 points.
		int pointCount = ((int)cr.length) / 12;
		layer.allocate( pointCount );
		pointHeights = new float[pointCount];

		// read all points into points array 
		int i = 0;
		for( i = 0; i < ( cr.length / 12 ); i++ )
		{
			// X and Y are negated and scaled by 100 into the layer's interleaved x,y coords, and Z
			// is scaled into pointHeights; (0.5, 1.0, 0.25) becomes coords (-50, -100) and height
			// 25.
			tempPos[0] = -cr.readFloat() * 100;
			tempPos[1] = -cr.readFloat() * 100;
			tempPos[2] = cr.readFloat() * 100;
			layer.coords[i*2] = tempPos[0];
			layer.coords[i*2+1] = tempPos[1];
			pointHeights[i] = tempPos[2];
		}
		log( "Loaded point amount: " + i );
		cr.skipPadding();
	}

	/**
	 * Reads data of a polygon.
	 */
	void readFaces( ChunkReader cr )
		throws IOException
	{
		// Each polygon record is a vertex count followed by that many point indices, all read as
		// shorts, until the chunk is nearly done.
		int numVerts;
		int faceCount = 0;
		// we are in the data area now; here's where it gets interesting.
		while( !cr.isAlmostDone() )
		{
			numVerts = cr.readShort();

			// construct a new mesh for this polygon
			// create space for indices
			Mesh mm = new Mesh( layer.coords, numVerts );

			// read the poigon data
			float minHeight = 30000000;
			int index = 0;
			for( int j = 0; j < numVerts; j++ )
			{
				index = ( cr.readShort() );
				// Indices are doubled because coords holds an x,y pair per point; point 5 starts
				// at coords[10].
				mm.setIndex( j, index * 2 );
				// A face's depth is the smallest height among its vertices; a face with no
				// vertices keeps the 30000000 start value.
				if( pointHeights[index] < minHeight )
				{
					minHeight = pointHeights[index];
				}
			}
			mm.setDepth( minHeight );

			// Faces are numbered in file order within the layer, and PTAG face numbers refer to
			// this order.
			layer.setFace( faceCount, mm );
			faceCount++;
		}
		if( computeNormals )
		{
			// Runs once per FACE chunk, after all its polygons are set.
			layer.buildEdgeMatrix();
		}

		log( "Loaded poly amount: " + faceCount );
		cr.skipPadding();
	}

	void readFaceChunk( ChunkReader cr )
		throws IOException
	{
		// A POLS chunk starts with a 4-character polygon type; only FACE polygons are read.
		String type = cr.readString( 4 );
		if( type.equals( "FACE" ) )
		{
			readFaces( cr );
		} else
		{
			cr.skipRest();
		}
	}

	void readUVMap( ChunkReader cr )
		throws IOException
	{
		// A VMAP holds a dimension count, a name, then entries of a point index and its values;
		// maps with other than two dimensions are skipped.
		if( cr.readShort() != 2 )
		{
			log( "Skipping vmap with <> 2 dimensions" );
			cr.skipRest();
			return;
		}
		String name = cr.readFixedString();
		log( "Loading UV Map:  " + name );
		// The name was tied to a material by readMaterialUVMap in pass 2; a map whose material is
		// not registered in the scene is skipped.
		Material material = (Material)scene.lookup.get( name );

		int n = scene.indexOfListener( material );
		if( n == -1 )
		{
			log( "Skipping vmap, unknown material reference" );
			cr.skipRest();
			return;
		}
		int index;
		float[] values = new float[2];
		values[0] = 0.0f;
		values[1] = 0.0f;
		// Each accepted map goes to the next mesh in scene order rather than to a layer named in
		// the chunk; this local hides the layer field.
		Mesh2 layer = scene.getMesh( uvLayerIndex++ );
		if( layer.hasScreenCoords() == false )
		{
			layer.allocateScreenCoords();
		}
		while( !cr.isAlmostDone() )
		{
			index = cr.readShort();
			values[0] = cr.readFloat();
			values[1] = cr.readFloat();
			if( flipV )
			{
				// With flipV, v is mirrored, so 0.25 becomes 0.75.
				values[1] = 1.0f - values[1];
			}
			// Stored as interleaved u,v pairs per point index, the same layout as coords.
			layer.screenCoords[index*2] = values[0];
			layer.screenCoords[index*2+1] = values[1];
		}
		layer.updateScreenCoords();
		cr.skipPadding();
	}

	void readUVChunk( ChunkReader cr )
		throws IOException
	{
		String type = cr.readString( 4 );
		if( type.equals( "TXUV" ) )
		{
			readUVMap( cr );
		} else
		{
			cr.skipRest();
		}
	}

	void readPolygonTags( ChunkReader cr )
		throws IOException
	{
		// not using type tag, just read the tag
		// read along until reach end of data
		long tagCount = cr.remaining / 4;
		// Each tag is a face number and a surface number, two shorts or 4 bytes, so 40 remaining
		// bytes give 10 tags.
		for( int i = 0; i < tagCount; i++ )
		{
			int faceNum = cr.readShort();
			int surfNum = cr.readShort();
			Vector polys = (Vector)surfacePolygons.get( new Integer( surfNum ) );
			if( polys == null )
			{
				polys = new Vector();
				surfacePolygons.put( new Integer( surfNum ), polys );
			}
			// Faces are taken from the current layer, so tags apply to the most recent LAYR.
			polys.addElement( layer.getFace( faceNum ) );
			log( "FaceNum:     " + faceNum );
			log( "SurfNum:     " + surfNum );
		}
		cr.skipPadding();
	}

	void readPolygonTagChunk( ChunkReader cr )
		throws IOException
	{
		String type = cr.readString( 4 );
		// Only surface tags are used; other tag types are skipped.
		if( type.equals( "SURF" ) )
		{
			readPolygonTags( cr );
		} else
		{
			cr.skipRest();
		}
	}

	void readTexture( ChunkReader cr )
		throws IOException
	{
		String tex = cr.readFixedString();
		// load the source image no matter what.
		log( "loading texture: " + tex );
		// The texture gets its own ProgressTracker rather than this parser's.
		ProgressTracker progress = new ProgressTracker( null );
		Picture image = new ImageLoader( component, progress )
			.loadImageFile ( texturePath + tex );
		ImageRenderTarget renderTarget = new ImageRenderTarget( image.buffer, textureScaleFactor );
		// A size that is not a power of two only prints a warning; the texture is still added.
		if( !renderTarget.isPowerOfTwoSize() )
		{
			System.out.println( "Warning: Texture size of image " +
			  tex + " is not powers of two!" );
		}
		// Items are indexed by order of addition, which readTextureRef relies on.
		scene.addItem( renderTarget );
		cr.skipPadding();
	}

	void readClip( ChunkReader cr )
		throws IOException
	{
		// The clip number is only logged; it is not used to index the texture.
		int clipNum = (int)cr.readInt();
		log( "Loading clip number:   " + clipNum );

		// CLIP subchunks have short headers; the inner reader is tied to cr so its reads count
		// toward the clip's length, and the loop ends on the outer reader.
		ChunkReader tcr = new ChunkReader( input, cr );
		while( !cr.isAlmostDone() )
		{
			tcr.readShortChunkHeader();
			if( tcr.id.equals( "STIL" ) )
			{
				readTexture( tcr );
			} else
			{
				tcr.skipRest();
			}
		}
		cr.skipPadding();
	}

	void readMaterialUVMap( ChunkReader cr )
		throws IOException
	{
		String uvMap = cr.readFixedString();
		log( "Setted material UVMap to: " + uvMap );
		// Links the UV map name to the surface being read so readUVMap can find it in pass 3.
		scene.lookup.put( uvMap, currentSurface );
		cr.skipPadding();  
	}

	void readTextureRef( ChunkReader cr )
		throws IOException
	{	
		int num = cr.readShort();

		log( "Setted texture to tex number " + num );
		// only get really useful texs
		if( num > 0 )
		{
			currentSurface.setTexture( scene.getItem( num - 1 ) );
		}
		cr.skipPadding();
	}

	void readSurfaceBlock( ChunkReader cr )
		throws IOException
	{
		ChunkReader tcr = new ChunkReader( input, cr );
		while( !cr.isAlmostDone() )
		{
			// Only VMAP (UV map name) and IMAG (texture number) subchunks of a block are read.
			tcr.readShortChunkHeader();
			if( tcr.id.equals( "VMAP" ) )
			{
				readMaterialUVMap( tcr );
			} else if( tcr.id.equals( "IMAG" ) )
			{
				readTextureRef( tcr );
			} else
			{
				tcr.skipRest();
			}
		}
		cr.skipPadding();
	}

	void readColor( ChunkReader cr )
		throws IOException
	{
		float[] c = new float[3];
		for( int i = 0; i < 3; i++ )
		{
			c[i] = cr.readFloat();
		}
		// The short after the three color floats is read and ignored.
		cr.readShort();

		// If no faces are tagged with surfaceCount, the next number is tried and the count stays
		// moved; with tags only for surfaces 0 and 2, the second SURF finds nothing at 1, colors
		// the faces of 2, and readSurface then raises the count to 3.
		Vector polys = (Vector)surfacePolygons.get( new Integer( surfaceCount ) );
		if( polys == null )
		{
			surfaceCount++;
			polys = (Vector)surfacePolygons.get( new Integer( surfaceCount ) );
		}
		if( polys != null )
		{
			// Faces get their material here, so a surface without a COLR chunk gives its faces no
			// material.
			for( int i = 0; i < polys.size(); i++ )
			{
				((Mesh)polys.elementAt( i )).setMaterial( currentSurface );
			}
		}

		currentSurface.setColor( new Rgba( c[0], c[1], c[2] ) );
		log( "Color R:        " + c[0] );
		log( "Color G:        " + c[1] );
		log( "Color B:        " + c[2] );
		log( "Material polys: (" + surfaceCount + (")") + (( polys == null ) ? "-" : (new StringBuffer()).append( polys.size() ).toString()));
		cr.skipPadding();
	}

	void readSurface( ChunkReader cr )
		throws IOException
	{
		String name = cr.readFixedString();
		int realNumber = cr.readShort();
		log( "Loading surface:  " + name );
		log( "Surface number:   " + surfaceCount + " real:" + realNumber );

		// Each surface starts as a new black material that its subchunks fill.
		currentSurface = new Material( new Rgba( 0.0f, 0.0f, 0.0f ));
		
		ChunkReader tcr = new ChunkReader( input, cr );
		while( !cr.isAlmostDone() )
		{
			tcr.readShortChunkHeader();
			if( tcr.id.equals( "COLR" ) )
			{
				readColor( tcr );
			} else if( tcr.id.equals( "BLOK" ) )
			{
				readSurfaceBlock( tcr );
			} else
			{
				tcr.skipRest();
			}
		}
		// Registering the material is what lets readUVMap find it with indexOfListener.
		scene.addListener( currentSurface );
		// Counted once per SURF, even if readColor already moved the count.
		surfaceCount++;
		cr.skipPadding();
	}

	void readLayer( ChunkReader cr )
		throws IOException
	{
		log( "Starting new layer." );

		// construct the new layer and put into the scene
		layer = new Mesh2( 0 );

		layer.order = cr.readShort();
		int layerNum = scene.meshCount();
		// The new mesh is appended after the existing ones; its order value is what
		// sortMeshesByOrder uses.
		scene.setMesh( layerNum, layer );
		log( "Layer number:" + layerNum );

		// three floats, currently skipped
		cr.readFloat();
		cr.readFloat();
		cr.readFloat();

		String name = cr.readFixedString();
		log( "Layer name:" + name );

		cr.skipRest();
	}

	private void checkHeader( ChunkReader cr )
		throws IOException
	{
		// The file must be an IFF FORM of type LWOB or LWO2; anything else raises IOException and
		// parse stops.
		if( !cr.id.equals( "FORM" ) )
		{
			throw new IOException( "File is not Standard IFF file" );
		}
		String type = cr.readString( 4 );

		if( !type.equals( "LWOB" ) && !type.equals( "LWO2" ) )
		{
			throw new IOException( "File is not LWO file" );
		}
	}

	private void parsePass( int pass )
		throws IOException
	{
		// The outer reader covers the whole FORM, so each pass rechecks the header before walking
		// the chunks.
		ChunkReader cr = new ChunkReader( input );
		cr.readChunkHeader();
		checkHeader( cr );

		// *note how the ChunkReader is constructed using the outer reader
		// this is so that length reads will be correct
		ChunkReader tcr = new ChunkReader( input, cr );

		// after header we expect chunks, and do stuff based on this
		while( !cr.isAlmostDone() )
		{
			tcr.readChunkHeader();
			if( pass == 0 )
			{
				if( tcr.id.equals( "CLIP" ) )
				{
					readClip( tcr );
				} else
				{
					tcr.skipRest();
				}
			} else if( pass == 1 )
			{
				if( tcr.id.equals( "LAYR" ) )
				{
					readLayer( tcr );
				} else if( tcr.id.equals( "PNTS" ) )
				{
					readPoints( tcr );
				} else if( tcr.id.equals( "POLS" ) )
				{
					readFaceChunk( tcr );
				} else if( tcr.id.equals( "PTAG" ) )
				{
					readPolygonTagChunk( tcr );
				} else
				{
					tcr.skipRest();
				}
			} else if( pass == 2 )
			{
				if( tcr.id.equals( "SURF" ) )
				{
					readSurface( tcr );
				} else
				{
					tcr.skipRest();
				}
			} else if( pass == 3 )
			{
				if( tcr.id.equals( "VMAP" ) )
				{
					readUVChunk( tcr );
				} else
				{
					tcr.skipRest();
				}
			}
		}
	}

	private static void log( String s )
	{
		if( debugLog )
		{
			System.out.println( "Debug: " + s );
		}
	}

	public Scene parse( InputStream inputStream )
	{
		scene = new Scene(0);

		progress.reset( 1 );
		try
		{
			log( "Parsing LWO " );
			input = new DataInputStream( inputStream );
			// mark the stream so it can be reparsed for each pass
			input.mark( 12000000 );

			for( int i = 0; i < 4; i++ )
			{
				// After each pass the stream is rewound to the mark; it must support mark and
				// reset and fit in the mark limit, or reset fails and the IOException path is
				// taken.
				parsePass( i );
				input.reset();
			}
			// Sorting comes after all passes, so pass 3 still reaches meshes in the order their
			// layers were read.
			scene.sortAllMeshes();

			if( optimizeScene )
			{
				scene.sortMeshesByOrder();
			}
			input.close();
			log( "Parsing OK " );

		} catch( IOException e )
		{
			// The stream is closed and the partly built scene is still returned.
			System.out.println( "IO error while parsing LWO file" );
			try
			{
				if( input != null )
				{
					input.close();
				}
			} catch( IOException ce )
			{
			}
		}
		// Progress advances whether parsing failed or not.
		progress.advanceItem();
		return( scene );
	}
}
