package com.dornetor.theatre3.o3.renderer.video;

/**
 * Default volume for video sound, 0 to 1. AudioSettingsLoader sets it from the streaming volume.
 */
public class VideoPlayer
{
	public static float defaultVolume = 1.0f;
}
