/*
 * Reads the 16-byte capability block of a DDS header and answers single-bit tests on it. caps1
 * holds the surface-kind bits (complex, texture, mipmap), and caps2 holds the volume and cube-face
 * bits, each tested against a mask from DdsFlags. DdsHeader.readFrom fills this block right after
 * the pixel format, and DdsLoader uses isCubeMap, isVolume and the face tests to choose how it
 * lays out the data it reads.
 */
package com.dornetor.theatre3.loading.dds;

public class DdsCaps
{
	public int caps1;
	public int caps2;
	
	/**
	 * Consumes four little-endian ints even though only two are kept, so the stream ends just past
	 * the 16-byte block where DdsHeader expects its next reserved word.
	 */
	public void readFrom(LeDataInputStream in) throws Exception
	{
		caps1 = in.readLeInt();
		caps2 = in.readLeInt();
		in.readLeInt(); // Unused
		in.readLeInt(); // Unused
	}
	
	/**
	 * A test is true when its mask bit is set; caps1 0x401008 makes isComplex, isTexture and
	 * isMipMap all true.
	 */
	public boolean isComplex()
	{
		if( (caps1 & DdsFlags.ddscapsComplex) != 0 ) return true;
		
		return false;
	}
	
	public boolean isTexture()
	{
		if( (caps1 & DdsFlags.ddscapsTexture) != 0 ) return true;
		
		return false;
	}
	
	public boolean isMipMap()
	{
		if( (caps1 & DdsFlags.ddscapsMipMap) != 0 ) return true;
		
		return false;
	}
	
	public boolean isVolume()
	{
		if( (caps2 & DdsFlags.ddscapsVolume) != 0 ) return true;
		
		return false;
	}
	
	public boolean isCubeMap()
	{
		if( (caps2 & DdsFlags.ddscapsCubeMap) != 0 ) return true;

		return false;
	}

	/**
	 * DdsLoader asks these in the order positive X, negative X, positive Y, negative Y, positive
	 * Z, negative Z as faces 0 to 5, and reads no data for a face whose bit is clear.
	 */
	public boolean isPositiveX()
	{
		if( (caps2 & DdsFlags.ddscapsCubeMapPositiveX) != 0 ) return true;

		return false;
	}

	public boolean isNegativeX()
	{
		if( (caps2 & DdsFlags.ddscapsCubeMapNegativeX) != 0 ) return true;

		return false;
	}
	
	public boolean isPositiveY()
	{
		if( (caps2 & DdsFlags.ddscapsCubeMapPositiveY) != 0 ) return true;
		
		return false;
	}

	public boolean isNegativeY()
	{
		if( (caps2 & DdsFlags.ddscapsCubeMapNegativeY) != 0 ) return true;

		return false;
	}

	public boolean isPositiveZ()
	{
		if( (caps2 & DdsFlags.ddscapsCubeMapPositiveZ) != 0 ) return true;

		return false;
	}
	
	public boolean isNegativeZ()
	{
		if( (caps2 & DdsFlags.ddscapsCubeMapNegativeZ) != 0 ) return true;

		return false;
	}

	
	/**
	 * DdsHeader.toString appends this text after the pixel format dump.
	 */
	public String toString()
	{
		String str = "";
		
		str += "Caps1: 0x" + Integer.toHexString(caps1) + "\n";
		str += "  DDSCAPS_COMPLEX = " + isComplex() + "\n";
		str += "  DDSCAPS_TEXTURE = " + isTexture() + "\n";
		str += "  DDSCAPS_MIPMAP = " + isMipMap() + "\n";
		str += "Caps2: 0x" + Integer.toHexString(caps2) + "\n";
		str += "  DDSCAPS_CUBEMAP = " + isCubeMap() + "\n";
		str += "  DDSCAPS_CUBEMAP_POSITIVEX = " + isPositiveX() + "\n";
		str += "  DDSCAPS_CUBEMAP_NEGATIVEX = " + isNegativeX() + "\n";
		str += "  DDSCAPS_CUBEMAP_POSITIVEY = " + isPositiveY() + "\n";
		str += "  DDSCAPS_CUBEMAP_NEGATIVEY = " + isNegativeY() + "\n";
		str += "  DDSCAPS_CUBEMAP_POSITIVEZ = " + isPositiveZ() + "\n";
		str += "  DDSCAPS_CUBEMAP_NEGATIVEZ = " + isNegativeZ() + "\n";
		str += "  DDSCAPS_VOLUME = " + isVolume() + "\n";
		
		return str;
	}
}
