/*
 * Running MD5 state: four chaining words, the bit length as two words with the low word first, and
 * a 64-byte buffer for an unfinished block.
 */
package com.dornetor.theatre3.math;

class MD5Context {
	int[] state;
	int[] count;
	byte[] buffer;

	MD5Context() {
		buffer = new byte[64];
		state = new int[4];
		count = new int[2];
		
		// init
		state[0] = 0x67452301;
		state[1] = 0xefcdab89;
		state[2] = 0x98badcfe;
		state[3] = 0x10325476;
		count[0] = count[1] = 0;
	}
	
	void reset() {
		state[0] = 0;
		state[1] = 0;
		state[2] = 0;
		state[3] = 0;
		count[0] = 0;
		count[1] = 0;
		
		for (int i = 0; i < 64; i++) {
			buffer[i] = 0;
		}
	}

	void copyToBuffer(int pos, byte[] src, int off, int len) {
		// Nothing is copied when off is already at the end of src.
		if (off == src.length)
			return;
		System.arraycopy(src, off, buffer, pos, len);
	}
}
