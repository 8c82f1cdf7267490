package com.dornetor.theatre3.loading.dds;

/**
 * Header of the Microsoft DirectDraw surface file format.
 */
public class DdsHeader
{
	/** Header size. */
	public int headerSize;

	/** DDSD flags. */
	public int flags;
	
	/** Width of image. */
	public int width;
	
	/** Height of image. */
	public int height;
	
	/** Pitch of image. */
	public int pitch;
	
	/** Depth of volume. */
	public int depth;
	
	/** Number of mip maps. */
	public int mipMapCount;
	
	/** DDS pixel format. */
	public PixelFormat pixelFormat;
	
	/** DDS caps. */
	public DdsCaps caps;
	
	/**
	 * Reads the 124 header bytes after the magic: seven ints, 44 reserved bytes, the 32-byte pixel
	 * format, 16 caps bytes and one reserved int.
	 */
	public void readFrom(LeDataInputStream in) throws Exception
	{
		headerSize = in.readLeInt();
		flags = in.readLeInt();
		height = in.readLeInt();
		width = in.readLeInt();
		pitch = in.readLeInt();
		depth = in.readLeInt();
		mipMapCount = in.readLeInt();
		in.skip( 11 * 4 ); // reserved
		
		pixelFormat = new PixelFormat();
		pixelFormat.readFrom(in);
		
		caps = new DdsCaps();
		caps.readFrom(in);
		
		// Leaves the stream at the first data byte.
		in.readInt(); // Reserved
	}
	
	public int getWidth( int mipLevel )
	{
		// Halves once per level with truncation, never below 1: width 100 at level 3 gives 12.
		int mipWidth = width;
		if( mipLevel > 0 )
			mipWidth /= Math.pow( 2, mipLevel );
		if( mipWidth < 1 )
			mipWidth = 1;
		return mipWidth;
	}
	
	public int getHeight( int mipLevel )
	{
		int mipHeight = height;
		if( mipLevel > 0 )
			mipHeight /= Math.pow( 2, mipLevel );
		if( mipHeight < 1 )
			mipHeight = 1;
		return mipHeight;
	}
	
	public int getWidth(){
		return getWidth( 0 );
	}
	
	public int getHeight(){
		return getHeight( 0 );
	}
	
	public int getDataSize( int mipLevel ){
		int dataSize = 0;
		
		if( pixelFormat.isCompressed() ){
			int blockSize = 16;
			if( pixelFormat.getDxtVersion() == 1 )
				blockSize = 8;
			
			// Counts 4x4 blocks rounded up from the level's own width and height. A 256x256 DXT1 image
			// gives 64*64*1*8 = 32768 bytes at level 0 and 8192 at level 1. The result never falls
			// below one block.
			dataSize = (((getWidth(mipLevel)+3)/4) * (((getHeight(mipLevel)+3)/4) * (((getDepth()+3)/4)) * blockSize));
			if( dataSize < blockSize ){
				dataSize = blockSize;
			}
		} else {
			// width*height*depth*bitCount/8 bytes using the level's width and height: 4x4, depth 1, 32 bits gives
			// 64 at level 0 and 16 at level 1.
			dataSize = getWidth(mipLevel)*getHeight(mipLevel)*getDepth()*pixelFormat.getBitCount() / 8;
		}
		
		return dataSize;
	}
	
	public int getMipMapCount(){
		// Zero means a single level; a negative count is passed through and rejected by
		// DdsLoader.claim.
		int mipMapCount = this.mipMapCount;
		if( mipMapCount == 0 )
			mipMapCount = 1;
		return mipMapCount;
	}
	
	public int getDepth(){
		// Depth below 1 reads as 1, so sizes for non-volume files multiply through unchanged.
		int depth = this.depth;
		if( depth < 1 )
			depth = 1;
		return depth;
	}
	
	public DdsCaps getCaps(){
		return caps;
	}
	
	public PixelFormat getPixelFormat(){
		return pixelFormat;
	}
	
	/**
	 * Gets a string description of the header.
	 * 
	 * @return String description of header.
	 */
	public String toString()
	{
		String str = "";
		
		str += "Header size: " + headerSize + "\n";
		str += "Flags: 0x" + Integer.toHexString(flags) + "\n";
		str += "  DDSD_CAPS = " + ((flags & DdsFlags.ddsdCaps) != 0)	+ "\n";
		str += "  DDSD_HEIGHT = " + ((flags & DdsFlags.ddsdHeight) != 0) + "\n";
		str += "  DDSD_WIDTH = " + ((flags & DdsFlags.ddsdWidth) != 0) + "\n";
		str += "  DDSD_PITCH = " + ((flags & DdsFlags.ddsdPitch) != 0) + "\n";
		str += "  DDSD_PIXELFORMAT = " + ((flags & DdsFlags.ddsdPixelFormat) != 0) + "\n";
		str += "  DDSD_MIPMAPCOUNT = " + ((flags & DdsFlags.ddsdMipMapCount) != 0) + "\n";
		str += "  DDSD_LINEARSIZE = " + ((flags & DdsFlags.ddsdLinearSize) != 0) + "\n";
		str += "  DDSD_DEPTH = " + ((flags & DdsFlags.ddsdDepth) != 0) + "\n";
		str += "Width: " + width + "\n";
		str += "Height: " + height + "\n";
		str += "Pitch: " + pitch + "\n";
		str += "Depth: " + depth + "\n";
		str += "MipMap Count: " + mipMapCount + "\n";
		
		str += pixelFormat;
		
		str += caps;
		
		return str;
	}
}
