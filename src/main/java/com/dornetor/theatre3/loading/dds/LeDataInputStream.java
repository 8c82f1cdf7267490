/*
 * Adds little-endian reads to DataInputStream for DDS header fields.
 */
package com.dornetor.theatre3.loading.dds;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LeDataInputStream extends DataInputStream
{
	public LeDataInputStream(InputStream in) {
		super(in);
	}
	
	public int readLeInt() throws IOException
	{
		int ch1 = readUnsignedByte();
	    int ch2 = readUnsignedByte();
	    int ch3 = readUnsignedByte();
	    int ch4 = readUnsignedByte();

	    // Combines the bytes lowest first, so the bytes 01 02 03 04 give 0x04030201.
	    return ((ch1 << 0) | (ch2 << 8) | (ch3 << 16) | (ch4 << 24));
	}
	
	/**
	 * Each byte becomes one char in file order, so the result compares directly with strings such
	 * as "DXT1".
	 */
	public String readLeFourCc() throws IOException {
		int i = readInt();

		int ch1 = (i >> 0x18) & 0xFF;
		int ch2 = (i >> 0x10) & 0xFF;
		int ch3 = (i >> 0x08) & 0xFF;
		int ch4 = (i >> 0x00) & 0xFF;

		return (char) ch1 + "" + (char) ch2 + "" + (char) ch3 + "" + (char) ch4;
	}
}
