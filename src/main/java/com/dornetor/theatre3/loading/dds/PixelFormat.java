/*
 * Reads the 32-byte pixel-format block of a DDS header and answers what DdsHeader.getDataSize asks
 * of it: whether the four-character code names a DXT format, which DXT version that is, and how
 * many bits a pixel takes.
 */
package com.dornetor.theatre3.loading.dds;

public class PixelFormat
{
	public int size;
	public int flags;
	public String fourCc;
	public int bitCount;
	public int rBitMask;
	public int gBitMask;
	public int bBitMask;
	public int aBitMask;
	
	/**
	 * Reads eight four-byte fields; DdsHeader.readFrom calls this after the seven header ints and
	 * the skipped reserved words.
	 */
	public void readFrom(LeDataInputStream in) throws Exception
	{
		size = in.readLeInt();
		flags = in.readLeInt();
		fourCc = in.readLeFourCc();
	    bitCount = in.readLeInt(); // TODO: Verify that is actually what this is!
	    rBitMask = in.readLeInt();
	    gBitMask = in.readLeInt();
	    bBitMask = in.readLeInt();
	    aBitMask = in.readLeInt();
	}
	
	public boolean isCompressed()
	{
		// Only these five exact codes count as compressed; any other code sends getDataSize to its
		// bits-per-pixel path.
		if( fourCc.equals("DXT1") || fourCc.equals("DXT2") || fourCc.equals("DXT3") || fourCc.equals("DXT4") || fourCc.equals("DXT5") )
			return true;
		return false;
	}
	
	public int getBitCount(){
		int bitCount = this.bitCount;
		// A stored count of zero is treated as 24, so a 4x4 single-slice level then takes
		// 4*4*1*24/8 = 48 bytes.
		if( bitCount == 0 )
			bitCount = 24;
		return bitCount;
	}
	
	public int getDxtVersion(){
		if( fourCc.equals("DXT1") )
			return 1;
		if( fourCc.equals("DXT2") )
			return 2;
		if( fourCc.equals("DXT3") )
			return 3;
		if( fourCc.equals("DXT4") )
			return 4;
		if( fourCc.equals("DXT5") )
			return 5;
		
		// getDataSize asks for the version only when isCompressed is true, and uses 8-byte blocks
		// for version 1 and 16-byte blocks for the others.
		return -1;
	}
	
	public String toString()
	{
		String str = "";
		
		str += "PixelFormat header size: " + size + "\n";
	    str += "Flags: 0x" + Integer.toHexString(flags) + "\n";
		str += "  DDPF_ALPHAPIXELS = " + ((flags & DdsFlags.ddpfAlphaPixels) != 0) + "\n";
		str += "  DDPF_FOURCC = " + ((flags & DdsFlags.ddpfFourCc) != 0) + "\n";
		str += "  DDPF_RGB = " + ((flags & DdsFlags.ddpfRgb) != 0) + "\n";
		str += "FourCC: " + fourCc + "\n";
		str += "RGB bit count: " + bitCount + "\n";
		str += "R bitmask: 0x" + Integer.toHexString(rBitMask) + "\n";
		str += "G bitmask: 0x" + Integer.toHexString(gBitMask) + "\n";
		str += "B bitmask: 0x" + Integer.toHexString(bBitMask) + "\n";
		str += "A bitmask: 0x" + Integer.toHexString(aBitMask) + "\n";
		
		return str;
	}
}
