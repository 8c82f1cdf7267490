/*
 * Holds the bit masks tested against DDS header words: ddsd masks against DdsHeader.flags, ddpf
 * masks against PixelFormat.flags, and ddscaps masks against DdsCaps.caps1 or caps2.
 */
package com.dornetor.theatre3.loading.dds;

/**
 * Defines magic flags from the DDS specs.
 * <p>
 * FIXME: Re-define flag masks in the "correct" types (short versus integer where
 * applicable.)
 */
public class DdsFlags
{
	public static int ddsdCaps = 0x00000001;
	public static int ddsdHeight = 0x00000002;
	public static int ddsdWidth = 0x00000004;
	public static int ddsdPitch = 0x00000008;
	public static int ddsdPixelFormat = 0x00001000;
	public static int ddsdMipMapCount = 0x00020000;
	public static int ddsdLinearSize = 0x00080000;
	public static int ddsdDepth = 0x00800000;
	
	public static int ddpfAlphaPixels = 0x00000001;
	public static int ddpfFourCc = 0x00000004;
	public static int ddpfRgb = 0x00000040;
	
	public static int ddscapsComplex = 0x00000008;
	public static int ddscapsTexture = 0x00001000;
	/**
	 * DdsCaps tests the face, cube-map and volume masks against caps2 and tests texture against
	 * caps1, so ddscapsCubeMapPositiveY can share 0x1000 with ddscapsTexture.
	 */
	public static int ddscapsCubeMapPositiveX = 0x00000400;
	public static int ddscapsCubeMapNegativeX = 0x00000800;
	public static int ddscapsCubeMapPositiveY = 0x00001000;
	public static int ddscapsCubeMapNegativeY = 0x00002000;
	public static int ddscapsCubeMapPositiveZ = 0x00004000;
	public static int ddscapsCubeMapNegativeZ = 0x00008000;
	public static int ddscapsVolume = 0x00200000;
	public static int ddscapsMipMap = 0x00400000;
	
	public static int ddscapsCubeMap = 0x00000200;
}
