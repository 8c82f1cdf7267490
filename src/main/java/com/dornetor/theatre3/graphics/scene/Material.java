package com.dornetor.theatre3.graphics.scene;

import com.dornetor.theatre3.model.Rgba;

/**
 * Texture and color of a mesh.
 */
public class Material {
	private ImageRenderTarget texture = null;
	protected Rgba color = new Rgba(1f, 1f, 1f);
	
	/**
	 * 
	 * @param color Base color, copied
	 */
	public Material(Rgba color) {
		this.color = new Rgba(color);
	}
	
	/**
	 * Change's texture of this material
	 * 
	 * @param texture Image target material will use
	 */
	public void setTexture(ImageRenderTarget texture) {
		this.texture = texture;
	}
	
	/**
	 * Returns texture used in this material
	 * 
	 * @return Texture of this material
	 */
	public ImageRenderTarget getTexture() {
		return texture;
	}
	
	/**
	 * Checks if material has a texture
	 * 
	 * @return True if material has texture
	 */
	public boolean hasTexture() {
		if (texture != null) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Gets material's color
	 * 
	 * @return Material color
	 */
	public Rgba getColor() {
		return color;
	}
	
	/**
	 * Sets material's base color
	 * 
	 * @param color New base color
	 */
	public void setColor(Rgba color) {
		this.color = color;
	}
	
	/**
	 * Return's a copy of this material
	 * 
	 * @return Copy of this material
	 */
	public Material copy() {
		Material mat = new Material(this.color);
		mat.texture = this.texture;
		return mat;
	}
}
