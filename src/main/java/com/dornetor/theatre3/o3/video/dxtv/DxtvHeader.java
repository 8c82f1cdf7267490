/*
 * Reads and validates the fixed header of a DXTV file. readHeader reads a UTF magic and version,
 * then width, height, frame count, frame rate and format as ints, and skips ten reserved ints. It
 * checks that the sizes are non-negative, that one frame fits in an int, and that every frame with
 * its 4-byte length prefix fits in the rest of the file. getFrameSize derives bytes per frame from
 * the format.
 */
package com.dornetor.theatre3.o3.video.dxtv;

import java.io.IOException;
import java.io.RandomAccessFile;

public class DxtvHeader {
	public static String MAGIC = "DXTV";
	public static String VERSION = "0100";
	
	private int width;
	private int height;
	private int frameCount;
	private int frameRate = 25; // Default framerate: 25 fps
	/**
	 * Stays DXT5 until readHeader overwrites it.
	 */
	private int format = DxtvHeader.FORMAT_DXT5;
	
	public final static int FORMAT_DXT1 = 0;
	public final static int FORMAT_DXT3 = 1;
	public final static int FORMAT_DXT5 = 2;
	
	public DxtvHeader()
	{
		
	}

	/**
	 * Returns the DXT compression format of the frame data
	 */
	public int getFormat() {
		return format;
	}

	/**
	 * Returns the target frame rate
	 */
	public int getFrameRate() {
		return frameRate;
	}

	/**
	 * Returns the frame size in bytes.
	 */
	public long getFrameSize() {
		// DXT1 stores half a byte per pixel and every other format one byte. A 640x480 frame is
		// 640*480*4/8 = 153600 bytes in DXT1, or 307200 otherwise. The long cast keeps the product
		// from overflowing int.
		if ( format == DxtvHeader.FORMAT_DXT1 )
			return (long)width * height * 4 / 8;
		return (long)width * height * 4 / 4;
	}
	
	public int getFrameCount() {
		return frameCount;
	}

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}
	
	public void readHeader( RandomAccessFile file ) throws IOException, Exception {
		String magic = file.readUTF();
		
		if ( !magic.equals( DxtvHeader.MAGIC ) )
			throw new Exception( "Invalid file format. Magic was not '" + DxtvHeader.MAGIC + "' but '" + magic + "'!" );
		
		String version = file.readUTF();
		
		width = file.readInt();
		height = file.readInt();

		frameCount = file.readInt();
		frameRate = file.readInt();
		format = file.readInt();
		
		for ( int i = 0; i < 10; i++ ) {
			file.readInt(); // skip the remaining header fields
		}
		
		// Runs after all fields are read, so a rejected header still leaves the file pointer past
		// the reserved ints.
		if ( width < 0 || height < 0 || frameCount < 0 )
			throw new Exception( "Invalid header: width " + width + ", height " + height + ", frame count " + frameCount );
		
		long frameSize = getFrameSize();
		
		if ( frameSize > Integer.MAX_VALUE )
			throw new Exception( "Invalid header: frame size " + frameSize + " is too large" );
		
		// readHeader leaves the pointer at the first frame record, and DxtvVideoInput computes
		// frame offsets from that position.
		long available = file.length() - file.getFilePointer();
		
		// Each frame on disk is a 4-byte int length followed by frameSize bytes. With 10 frames of
		// 153600 bytes, 1536040 bytes must remain.
		if ( ( frameSize + 4 ) * frameCount > available )
			throw new Exception( "Invalid header: " + frameCount + " frames of " + frameSize
					+ " bytes do not fit in the remaining " + available + " bytes of the file" );
	}	
}
