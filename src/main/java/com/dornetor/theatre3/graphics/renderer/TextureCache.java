package com.dornetor.theatre3.graphics.renderer;

import com.dornetor.theatre3.engine.O3Settings;
import com.dornetor.theatre3.engine.WeakValueHashtable;

/**
 * Textures shared by name while USE_TEX_CACHE is set. Values are held weakly, so an unused texture
 * can still be collected.
 */
public class TextureCache {

	private static WeakValueHashtable textures = new WeakValueHashtable();

	public static Texture getTexture(String name) {
		if (!O3Settings.getBoolean("USE_TEX_CACHE")) return null;
		return (Texture)textures.get(name);
	}

	public static void putTexture(String name, Texture texture) {
		if (O3Settings.getBoolean("USE_TEX_CACHE")) textures.put(name, texture);
	}
}
