package com.dornetor.theatre3.loading.dds;

import com.dornetor.theatre3.loading.MediaLoader;
import com.dornetor.theatre3.log.Log;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Loads DDS files.
 */
public class DdsLoader
{
	/**
	 * Each load allocates only one of mipData, cubeData or volumeData, chosen by caps; a cube map
	 * wins over a volume.
	 */
	private DdsHeader header;
	private byte[][] mipData;
	private byte[][][] cubeData;
	private byte[][][] volumeData;
	
	/**
	 * Checks if the full DDS file contains a face.
	 * 
	 * @param header
	 *            {@link DdsHeader}.
	 * @param face
	 *            Face to check.
	 * @return True if full file contains face.
	 */
	private boolean hasFace( DdsHeader header, int face )
	{
		// Face order 0..5 is +X, -X, +Y, -Y, +Z, -Z; cubeData's second index uses the same order,
		// and faces not flagged stay null.
		if( face == 0 && header.getCaps().isPositiveX() ) return true;
		if( face == 1 && header.getCaps().isNegativeX() ) return true;
		if( face == 2 && header.getCaps().isPositiveY() ) return true;
		if( face == 3 && header.getCaps().isNegativeY() ) return true;
		if( face == 4 && header.getCaps().isPositiveZ() ) return true;
		if( face == 5 && header.getCaps().isNegativeZ() ) return true;
		
		return false;
	}
	
	/**
	 * Checks that a size taken from the header fits in the bytes left in the file.
	 * 
	 * @param size Size to check.
	 * @param available Bytes left in the file.
	 * @return Bytes left after the size.
	 */
	private static long claim( long size, long available ) throws IOException
	{
		// Rejects negative sizes as well as sizes past the end of the file, before any array is
		// allocated from a header value.
		if( size < 0 || size > available )
			throw new IOException( "DDS header does not match file size" );
		return available - size;
	}
	
	/**
	 * Gets data for a specific mip-map level.
	 * 
	 * @param mipLevel Mip-map level to get.
	 * @return Data for mip-map level.
	 */
	public byte[] getMipData( int mipLevel ){
		// Null before load or when the file was a cube map or volume; mipLevel must be below
		// getMipMapCount().
		if( mipData == null )
			return null;
		
		return mipData[mipLevel];
	}
	
	/**
	 * Gets the {@link DdsHeader} for the file.
	 * 
	 * @return The {@link DdsHeader}.
	 */
	public DdsHeader getHeader(){
		return header;
	}
	
	/**
	 * Gets the width of the image.
	 * 
	 * @return Width of image.
	 */
	public int getWidth(){
		return getWidth( 0 );
	}
	
	/**
	 * Gets the height of the image.
	 * 
	 * @return Height of image.
	 */
	public int getHeight(){
		return getHeight( 0 );
	}
	
	/**
	 * Gets the width of the image.
	 * 
	 * @param mipLevel Mip-map level to get.
	 * @return Width of image.
	 */
	public int getWidth( int mipLevel ){
		return header.getWidth( mipLevel );
	}
	
	/**
	 * Gets the height of the image.
	 * 
	 * @param mipLevel Mip-map level to get.
	 * @return Height of image.
	 */
	public int getHeight( int mipLevel ){
		return header.getHeight( mipLevel );
	}
	
	/**
	 * Loads (e.g. decodes) the given DDS file, and
	 * pulls in each mip map level, and possible cubemap
	 * faces and volume shape.
	 * 
	 * @param filename File to load.
	 */
	public void load(String filename) throws IOException, Exception
	{
		// Relative names resolve against the media working directory when one is set and
		// non-empty.
		if( MediaLoader.getWorkingDirectory() != null && MediaLoader.getWorkingDirectory().length() > 0 )
			filename = MediaLoader.getWorkingDirectory() + "/" + filename;
		
		FileInputStream fileIn = new FileInputStream(filename);
		LeDataInputStream in = new LeDataInputStream(fileIn);
		try {
		
		// Read magic
		String magic = in.readLeFourCc();

		// Read header
		header = new DdsHeader();
		header.readFrom(in);
		
		Log.info("DDSLoader::load(String) -> Loading '" + filename + "'");
		Log.debug("Magic = " + magic);
		Log.debug(header.toString());
		
		// Bytes left after the header; every data size below is charged against this before its
		// array is allocated.
		long available = fileIn.getChannel().size() - fileIn.getChannel().position();
		// Bounds the outer array length by the bytes left, and throws on a negative mip count.
		claim( header.getMipMapCount(), available );
		
		// Allocate and set data
		if( header.getCaps().isCubeMap() ){
			// Stored as [mip][face] but read face by face, each face's full mip chain before the
			// next face.
			cubeData = new byte[header.getMipMapCount()][6][];
			for( int face = 0; face < 6; face++ ){
				if( hasFace(header, face) ){
					for( int mip = 0; mip < header.getMipMapCount(); mip++ ){
						available = claim( header.getDataSize(mip), available );
						cubeData[mip][face] = new byte[header.getDataSize(mip)];
						in.read( cubeData[mip][face], 0, header.getDataSize(mip) );
					}
				}
			}
		} else if( header.getCaps().isVolume() ){
			// Bounds the product of both outer dimensions before allocating them; the long cast
			// keeps the product from wrapping.
			claim( (long)header.getMipMapCount() * header.getDepth(), available );
			volumeData = new byte[header.getMipMapCount()][header.getDepth()][];
			// Each z slice's full mip chain is read in turn, stored as [mip][zLevel]. A level's data
			// size covers every slice, so each slice takes its share of it.
			for( int zLevel = 0; zLevel < header.getDepth(); zLevel++ ){
				for( int mip = 0; mip < header.getMipMapCount(); mip++ ){
					int sliceSize = header.getDataSize(mip) / header.getDepth();
					available = claim( sliceSize, available );
					volumeData[mip][zLevel] = new byte[sliceSize];
					in.read( volumeData[mip][zLevel], 0, sliceSize );
				}
			}
		} else {
			mipData = new byte[header.getMipMapCount()][];
			for( int mip = 0; mip < header.getMipMapCount(); mip++ ){
				available = claim( header.getDataSize(mip), available );
				mipData[mip] = new byte[header.getDataSize(mip)];
				in.read( mipData[mip], 0, header.getDataSize(mip) );
			}
		}
		
		} finally {
			// Closing the wrapper also closes fileIn.
			in.close();
		}
	}
}
