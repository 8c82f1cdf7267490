/*
 * Tints mesh material colours in place from a light map sample, one face at a time. shade writes
 * its result back into the material's own Rgba, so a material shared by several faces, or shaded
 * twice, is multiplied again on each call.
 */
package com.dornetor.theatre3.model;

import com.dornetor.theatre3.graphics.LightMap;
import com.dornetor.theatre3.math.Vector2;

public class MeshShader {

	/**
	 * Static scratch colour used by every call, so calls must not run at the same time on
	 * different threads.
	 */
	private static Rgba scratchColor = new Rgba();
	private static Rgba scratchColorA = new Rgba();
	private static Rgba scratchColorB = new Rgba();
	
	public static void shade(Mesh mesh,LightMap lightmap,Vector2 pos,float lightStrength,boolean makeRelative) {
		Vector2 lightPos = Vector2.difference(mesh.getCentroid(), pos);		
		// When makeRelative is false, the light map is sampled at pos itself instead of at the
		// offset from the face centroid.
		if (!makeRelative) {
			lightPos = pos;
		}
		lightmap.sample(lightPos,scratchColor);
		Rgba col = mesh.material.getColor();
		float l1 = (1.0f-lightStrength);
		// Raises the sample toward full light by 1 - lightStrength, then scales the material
		// channel: strength 0.75, sample 0.4 and colour 0.8 give (0.3 + 0.25) × 0.8 = 0.44.
		for (int x=0;x<3;x++) {			
			scratchColor.components[x] = (scratchColor.components[x] * (lightStrength) + l1)*col.components[x];
		}
		// Alpha comes from the material, not from the sample.
		scratchColor.components[3] = col.components[3];
		mesh.material.getColor().copyFrom(scratchColor);
	}
	
	/**
	 * Returns the same Mesh2 it was given, after shading every face.
	 */
	public static Mesh2 shadeAll(Mesh2 mesh,LightMap lmap,Vector2 pos,float lstrength,boolean relative) {
		for (int x=0;x<mesh.faces.length;x++) {
			shade(mesh.faces[x],lmap,pos,lstrength,relative);
		}
		return mesh;
	}
	
	
}
