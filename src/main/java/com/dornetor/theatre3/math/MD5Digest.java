/*
 * Computes an MD5 digest of bytes fed in any number of pieces. updateRange adds each piece's bit
 * length to context.count, tops context.buffer up to 64 bytes and hands every full 64-byte block
 * to transformBlock, which mixes it into the four state words. digest pads, appends the length,
 * returns the state as 16 bytes and clears the context, so it is called last.
 */
package com.dornetor.theatre3.math;

public class MD5Digest {
    private MD5Context context;

    /**
     * Rotation amounts; each round cycles through four of them: 7, 12, 17, 22; then 5, 9, 14, 20;
     * then 4, 11, 16, 23; then 6, 10, 15, 21.
     */
    private final int shift7 = 7;
    private final int shift12 = 12;
    private final int shift17 = 17;
    private final int shift22 = 22;
    private final int shift5 = 5;
    private final int shift9 = 9;
    private final int shift14 = 14;
    private final int shift20 = 20;
    private final int shift4 = 4;
    private final int shift11 = 11;
    private final int shift16 = 16;
    private final int shift23 = 23;
    private final int shift6 = 6;
    private final int shift10 = 10;
    private final int shift15 = 15;
    private final int shift21 = 21;

    public MD5Digest() {
        context = new MD5Context();
    }

    public void update(byte[] input) {
        updateRange(input, 0, input.length);
    }

    public void updateRange(byte[] input, int i, int len) {
        // Bytes already waiting in the buffer: after 70 bytes count[0] is 560, 560 >>> 3 is 70 and
        // 70 & 0x3f is 6.
        int curPos = (context.count[0] >>> 3) & 0x3f;
        int inputLen = len << 3;

        // update the bit count
        context.count[0] += inputLen;
        // count[1] is the high word of the bit total; it is bumped when the new low word is below
        // the amount just added, taken as a wrap.
        if (context.count[0] < inputLen) {
            ++(context.count[1]);
        }

        // len << 3 loses len's top three bits, which are added here: 2^29 bytes add 0 to count[0]
        // and 1 to count[1].
        context.count[1] += (len >>> 29);

        // Bytes needed to complete the buffered block; with 6 waiting, 58.
        int partLen = 64 - curPos;
        int j = 0;

        // process complete 64-byte blocks
        if (len >= partLen) {
            // Fills the buffer tail and hashes the buffer before any later block, so input order
            // is kept.
            context.copyToBuffer(curPos, input, i, partLen);
            transformBlock(context.buffer, 0, 0);

            // Full blocks hash straight from input: with 6 buffered and len 200, blocks start at
            // 58 and 122, j stops at 186 and 14 bytes are buffered.
            for (j = partLen; (j +63) < len; j += 64) {
                transformBlock(input, i, j);
            }
            // Leftovers now start at the buffer's beginning; if len < partLen this branch is
            // skipped, j stays 0 and all bytes append at curPos.
            curPos = 0;
        }

        // buffering
        context.copyToBuffer(curPos, input, j + i, len - j);
    }

    /**
     * Padding and length go through updateRange like data, so they reuse the same buffering and
     * block hashing.
     */
    public byte[] digest() {
        // Taken before padding, since padding adds to count; it encodes the message length only.
        byte[] padBits = encodeLE(context.count, 8);

        // pad
        int index = (context.count[0] >>> 3) & 0x3f;

        // Pads until the byte count is 56 mod 64, leaving 8 bytes for the length: index 3 needs 53
        // bytes, index 60 needs 60, making 120 and then 128 with the length.
        int padLen = (index < 56) ? (56 - index) : (120 - index);

        if (padLen > 0) {
            byte[] padding = new byte[padLen];
            // Padding starts with a single 1 bit followed by zeros.
            padding[0] = (byte) 0x80;

            for (int i = 1; i < padLen; i++) {
                padding[i] = 0;
            }

            updateRange(padding, 0, padLen);
        }

        //append length
        updateRange(padBits, 0, 8);
        byte[] digest = encodeLE(context.state, 16);
        context.reset();
        return (digest);
    }

    /**
     * Each result bit comes from y where x has a 1, else from z.
     */
    private int auxF(int x, int y, int z) {
        return (x & y) | (~x & z);
    }

    private int auxG(int x, int y, int z) {
        return (x & z) | (y & ~z);
    }

    private int auxH(int x, int y, int z) {
        return (x ^ y ^ z);
    }

    private int auxI(int x, int y, int z) {
        return (y ^ (x | ~z));
    }

    /**
     * Circular 32-bit rotation: rotateLeft(0x80000001, 1) is 0x00000003, the top bit wrapping to
     * bit 0.
     */
    private int rotateLeft(int k, int s) {
        return ((k << s) | (k >>> (32 - s)));
    }

    /**
     * Wrapping int sum of a, the aux mix of b, c and d, a message word and a constant, rotated by
     * s and added to b; the other step methods differ only in aux.
     */
    private int stepF(int a, int b, int c, int d, int vx, int s, int t_i) {

        return (rotateLeft((a + auxF(b, c, d) + vx + t_i), s) + b);
    }

    private int stepG(int a, int b, int c, int d, int vx, int s, int t_i) {

        return (rotateLeft((a + auxG(b, c, d) + vx + t_i), s) + b);
    }

    private int stepH(int a, int b, int c, int d, int vx, int s, int t_i) {

        return (rotateLeft((a + auxH(b, c, d) + vx + t_i), s) + b);
    }

    private int stepI(int a, int b, int c, int d, int vx, int s, int t_i) {

        return (rotateLeft((a + auxI(b, c, d) + vx + t_i), s) + b);
    }

    private void transformBlock(byte[] b, int j, int off) {
        // Works on copies of the state; each step replaces one of a, d, c, b2 in turn, and the
        // results join state only after all 64 steps.
        int a = context.state[0];
        int b2 = context.state[1];
        int c = context.state[2];
        int d = context.state[3];

        // Reads 64 bytes from b[j + off] as 16 words; round 1 takes them in order, rounds 2, 3 and
        // 4 take word (1 + 5k), (5 + 3k) and 7k mod 16 at step k.
        int[] x = decodeLE(b, j, off, 64);

        /*
         *  Round 1
         */
        a = stepF(a, b2, c, d, x[0], shift7,      0xd76aa478);  // 1
        d = stepF(d, a, b2, c, x[1], shift12,     0xe8c7b756);  // 2
        c = stepF(c, d, a, b2, x[2], shift17,     0x242070db);  // 3
        b2 = stepF(b2, c, d, a, x[3], shift22,    0xc1bdceee);  // 4
        a = stepF(a, b2, c, d, x[4], shift7,      0xf57c0faf);  // 5
        d = stepF(d, a, b2, c, x[5], shift12,     0x4787c62a);  // 6
        c = stepF(c, d, a, b2, x[6], shift17,     0xa8304613);  // 7
        b2 = stepF(b2, c, d, a, x[7], shift22,    0xfd469501);  // 8
        a = stepF(a, b2, c, d, x[8], shift7,      0x698098d8);  // 9
        d = stepF(d, a, b2, c, x[9], shift12,     0x8b44f7af);  // 10
        c = stepF(c, d, a, b2, x[10], shift17,    0xffff5bb1);  // 11
        b2 = stepF(b2, c, d, a, x[11], shift22,   0x895cd7be);  // 12
        a = stepF(a, b2, c, d, x[12], shift7,     0x6b901122);  // 13
        d = stepF(d, a, b2, c, x[13], shift12,    0xfd987193);  // 14
        c = stepF(c, d, a, b2, x[14], shift17,    0xa679438e);  // 15
        b2 = stepF(b2, c, d, a, x[15], shift22,   0x49b40821);  // 16

        /*
         * Round 2
         */
        a = stepG(a, b2, c, d, x[1], shift5,      0xf61e2562);  // 17
        d = stepG(d, a, b2, c, x[6], shift9,      0xc040b340);  // 18
        c = stepG(c, d, a, b2, x[11], shift14,    0x265e5a51);  // 19
        b2 = stepG(b2, c, d, a, x[0], shift20,    0xe9b6c7aa);  // 20
        a = stepG(a, b2, c, d, x[5], shift5,      0xd62f105d);  // 21
        d = stepG(d, a, b2, c, x[10], shift9,     0x02441453);  // 22
        c = stepG(c, d, a, b2, x[15], shift14,    0xd8a1e681);  // 23
        b2 = stepG(b2, c, d, a, x[4], shift20,    0xe7d3fbc8);  // 24
        a = stepG(a, b2, c, d, x[9], shift5,      0x21e1cde6);  // 25
        d = stepG(d, a, b2, c, x[14], shift9,     0xc33707d6);  // 26
        c = stepG(c, d, a, b2, x[3], shift14,     0xf4d50d87);  // 27
        b2 = stepG(b2, c, d, a, x[8], shift20,    0x455a14ed);  // 28
        a = stepG(a, b2, c, d, x[13], shift5,     0xa9e3e905);  // 29
        d = stepG(d, a, b2, c, x[2], shift9,      0xfcefa3f8);  // 30
        c = stepG(c, d, a, b2, x[7], shift14,     0x676f02d9);  // 31
        b2 = stepG(b2, c, d, a, x[12], shift20,   0x8d2a4c8a);  // 32

        /*
         * Round 3
         */
        a = stepH(a, b2, c, d, x[5], shift4,      0xfffa3942);  // 33
        d = stepH(d, a, b2, c, x[8], shift11,     0x8771f681);  // 34
        c = stepH(c, d, a, b2, x[11], shift16,    0x6d9d6122);  // 35
        b2 = stepH(b2, c, d, a, x[14], shift23,   0xfde5380c);  // 36
        a = stepH(a, b2, c, d, x[1], shift4,      0xa4beea44);  // 37
        d = stepH(d, a, b2, c, x[4], shift11,     0x4bdecfa9);  // 38
        c = stepH(c, d, a, b2, x[7], shift16,     0xf6bb4b60);  // 39
        b2 = stepH(b2, c, d, a, x[10], shift23,   0xbebfbc70);  // 40
        a = stepH(a, b2, c, d, x[13], shift4,     0x289b7ec6);  // 41
        d = stepH(d, a, b2, c, x[0], shift11,     0xeaa127fa);  // 42
        c = stepH(c, d, a, b2, x[3], shift16,     0xd4ef3085);  // 43
        b2 = stepH(b2, c, d, a, x[6], shift23,    0x04881d05);  // 44
        a = stepH(a, b2, c, d, x[9], shift4,      0xd9d4d039);  // 45
        d = stepH(d, a, b2, c, x[12], shift11,    0xe6db99e5);  // 46
        c = stepH(c, d, a, b2, x[15], shift16,    0x1fa27cf8);  // 47
        b2 = stepH(b2, c, d, a, x[2], shift23,    0xc4ac5665);  // 48

        /*
         * Round 4
         */
        a = stepI(a, b2, c, d, x[0], shift6,      0xf4292244);  // 49
        d = stepI(d, a, b2, c, x[7], shift10,     0x432aff97);  // 50
        c = stepI(c, d, a, b2, x[14], shift15,    0xab9423a7);  // 51
        b2 = stepI(b2, c, d, a, x[5], shift21,    0xfc93a039);  // 52
        a = stepI(a, b2, c, d, x[12], shift6,     0x655b59c3);  // 53
        d = stepI(d, a, b2, c, x[3], shift10,     0x8f0ccc92);  // 54
        c = stepI(c, d, a, b2, x[10], shift15,    0xffeff47d);  // 55
        b2 = stepI(b2, c, d, a, x[1], shift21,    0x85845dd1);  // 56
        a = stepI(a, b2, c, d, x[8], shift6,      0x6fa87e4f);  // 57
        d = stepI(d, a, b2, c, x[15], shift10,    0xfe2ce6e0);  // 58
        c = stepI(c, d, a, b2, x[6], shift15,     0xa3014314);  // 59
        b2 = stepI(b2, c, d, a, x[13], shift21,   0x4e0811a1);  // 60
        a = stepI(a, b2, c, d, x[4], shift6,      0xf7537e82);  // 61
        d = stepI(d, a, b2, c, x[11], shift10,    0xbd3af235);  // 62
        c = stepI(c, d, a, b2, x[2], shift15,     0x2ad7d2bb);  // 63
        b2 = stepI(b2, c, d, a, x[9], shift21,    0xeb86d391);  // 64

        context.state[0] += a;
        context.state[1] += b2;
        context.state[2] += c;
        context.state[3] += d;

        // reset int array
        for (int i = 0; i < x.length; i++) {
            x[i] = 0;
        }
        x = null;
    }

    /**
     * Writes len / 4 ints low byte first, so 0x12345678 becomes 78 56 34 12; len must be a
     * multiple of 4.
     */
    private byte[] encodeLE(int[] input, int len) {
        byte[] output = new byte[len];

        for (int i = 0, j = 0; i < len; j++, i += 4) {
            output[i]     = (byte)( input[j]        & 0xff);
            output[i + 1] = (byte)((input[j] >>>  8) & 0xff);
            output[i + 2] = (byte)((input[j] >>> 16) & 0xff);
            output[i + 3] = (byte)((input[j] >>> 24) & 0xff);
        }
        return output;
    }

    /**
     * Reverse of encodeLE, starting at inputLen + offset; & 0xff stops a byte like 0x80
     * sign-extending to 0xffffff80.
     */
    int[] decodeLE(byte[] input, int inputLen, int offset, int len) {
        int[] output = new int[len / 4];

        for (int i = 0, j = offset + inputLen; j < (len + offset + inputLen); i++, j += 4) {
            output[i] = ((input[j] & 0xff) |
                    ((input[j + 1] & 0xff) << 8) |
                    ((input[j + 2] & 0xff) << 16) |
                    ((input[j + 3] & 0xff) << 24));
        }
        return output;
    }
}
