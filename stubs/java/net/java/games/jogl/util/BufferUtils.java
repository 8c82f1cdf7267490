package net.java.games.jogl.util;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/** Stand-in for the old JOGL API (net.java.games.jogl.util): direct native-order buffers for GL calls. */
public class BufferUtils {
	public static FloatBuffer newFloatBuffer(int n) { return newByteBuffer(n * 4).asFloatBuffer(); }
	public static IntBuffer newIntBuffer(int n) { return newByteBuffer(n * 4).asIntBuffer(); }

	/** A marker for an offset into the bound buffer object: its position is the offset. */
	public static Buffer bufferOffset(int offset) { return ByteBuffer.allocate(offset).position(offset); }

	private static ByteBuffer newByteBuffer(int bytes) { return ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder()); }
}
