/*
 * Reads chunked binary data: a four-byte id, a big-endian length (32 bits from readChunkHeader, 16
 * from readShortChunkHeader) and a body padded to an even size. Each read passes through
 * consumeBytes, which lowers remaining while inChunk is set and forwards the same count up the
 * parent chain, so nested readers keep every enclosing chunk's count right. A caller reads a
 * header, reads fields until isAlmostDone, then calls skipRest.
 */
package com.dornetor.theatre3.loading;

import com.dornetor.theatre3.log.Log;

import java.io.DataInputStream;
import java.io.IOException;

public class ChunkReader {
	
	public String id = null;
	public long length = 0;
	public long remaining = 0;
	public ChunkReader parent = null;
	public boolean inChunk = false;
	
	protected DataInputStream stream = null;
	
	public ChunkReader(DataInputStream s) {
		init(s, null);
	}
	
	public ChunkReader(DataInputStream s, ChunkReader parent) {
		init(s, parent);
	}
	
	private void init(DataInputStream s, ChunkReader parent) {
		this.stream = s;
		
		id = "";
		length = 0;
		remaining = 0;
		this.parent = parent;
		inChunk = false;
	}
	
	public void notifyParent(long bytes) {
		if (parent != null) {
			parent.consumeBytes(bytes);
		}
	}
	
	public void consumeBytes(long bytes) {
		if (inChunk) {
			remaining -= bytes;
		}
		notifyParent(bytes);
	}

	public void readChunkHeader() throws IOException {
		readChunkId();
		
		length = readInt();
		remaining = length;
		
		Log.debug("chunk header length: " + length);
		
		inChunk = true;
	}
	
	public void readShortChunkHeader() throws IOException {
		readChunkId();
		
		length = readShort();
		remaining = length;
		
		Log.debug("chunk header length: " + length);
		
		inChunk = true;
	}
	
	public void readChunkId() throws IOException {
		id = "";
		for (int i = 0; i < 4; i++) {
			id += (char)readByte();
		}
		
		Log.debug("chunk header id:     " + id);
	}
	
	public void skipPadding() throws IOException {
		// Length 5 skips one pad byte and length 6 none; only the parent is told, since the pad
		// lies outside this chunk's remaining.
		if (length / 2 * 2 != length) {
			stream.skip(1L);
			
			if (parent != null) {
				parent.consumeBytes(1L);
			}
		}
	}
	
	public int readByte() throws IOException {
		consumeBytes(1L);
		return stream.readUnsignedByte();
	}
	
	public int readShort() throws IOException {
		consumeBytes(2L);
		return stream.readUnsignedShort();
	}
	
	public float readFloat() throws IOException {
		consumeBytes(4L);
		return stream.readFloat();
	}
	
	public long readInt() throws IOException {
		// High short first: bytes 00 01 00 02 give 65538.
		return ((long) readShort() << 16) | (long) readShort();
	}
	
	public void skipBytes(long bytes) throws IOException {
		long left = bytes;
		// When skip returns 0, one byte is read to force progress, so the loop either ends or
		// throws EOFException at end of stream.
		while (left > 0) {
			long skipped = stream.skip(left);
			if (skipped <= 0) {
				stream.readUnsignedByte();
				skipped = 1;
			}
			left -= skipped;
		}
		consumeBytes(bytes);
	}
	
	/** Reads 256 byte length string
	 * @return String read
	 * @throws IOException
	 */
	public String readFixedString() throws IOException {
		return readString(256);
	}
	
	public String readString(int length) throws IOException {
		String s = "";
		
		for (int i = 0; i < length; ++i) {
			char c = (char) readByte();
			
			// i counts the zero too: "ab" uses 3 bytes and takes a pad byte, while "abc" uses 4
			// and takes none.
			if (c == 0) {
				i++;
				
				// Strings are padded to an even byte count
				if (i / 2 * 2 != i) {
					skipBytes(1L);
				}
				
				break;
			} else {
				s += c;
			}
		}
		
		return s;
	}
	
	public boolean isAlmostDone() {
		if (remaining < 2) {
			return true;
		}
		
		return false;
	}
	
	public void skipRest() throws IOException {
		skipBytes(remaining);
		skipPadding();
	}
}
