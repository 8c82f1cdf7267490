package com.dornetor.theatre3.o3.renderer.jogl;

import com.dornetor.theatre3.graphics.renderer.Model;
import com.dornetor.theatre3.graphics.renderer.Texture;
import com.dornetor.theatre3.math.Vector4;

import net.java.games.jogl.GL;

/**
 * Surface of a JOGL mesh. Its colour is the model's world position, its specular colour the pivot,
 * its luminosity the model time, and its textures go on texture units 0 and up.
 */
public class Material extends Model {

	public Model newInstance() {

		return new Material();
	}

	/**
	 * Binds texture i on unit i, names unit i after UV map i so the vertex array finds its
	 * texture coordinates, and turns the remaining units off. A texture whose player has a new
	 * frame is reloaded first.
	 */
	public void applyState(GL gl) {

		for (int i = 0; i < GLCaps.maxTextureUnits; i++) {

			Texture texture = getMaterial(i);

			if (texture == null) {

				GLCaps.disableTextureUnit(i, gl);

				continue;
			}

			texture.reloadIfNeeded();

			GLCaps.enableTextureUnit(i, gl);

			((JoglTexture) texture).applyState(gl);

			GLCaps.unitNames[i] = i < tags.size() ? (String) tags.get(i) : null;
		}
	}

	public Vector4 getDiffuse() {

		return worldPosition;
	}

	public Vector4 getSpecular() {

		return pivot;
	}

	public float getShininess() {

		return glossiness;
	}

	public float getLuminosity() {

		return getTime();
	}
}
