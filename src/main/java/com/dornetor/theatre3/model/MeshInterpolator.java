/*
 * Builds a new Mesh2 whose coordinates are blended between two meshes, and whose faces reuse the
 * first mesh's corner offsets, depth, area, material and edge table. b.coords needs at least as
 * many entries as a.coords, and b's faces are never read.
 */
package com.dornetor.theatre3.model;

import com.dornetor.theatre3.math.Vector2;

public class MeshInterpolator {
	public static Mesh2 interpolate(Mesh2 a, Mesh2 b, float delta) {
		Mesh2 newMesh = new Mesh2(a.faces.length);
		// screenCoords and edges are shared with a by reference, not copied.
		newMesh.screenCoords = a.screenCoords;
		newMesh.edges = a.edges;
		newMesh.coords = new float[a.coords.length];
		
		// Steps over x,y pairs, passing each pair to Vector2.lerp with delta as the blend factor.
		for (int x=0;x<a.coords.length;x+=2) {
			Vector2 mv = Vector2.lerp(new Vector2(a.coords[x],a.coords[x+1]),new Vector2(b.coords[x],b.coords[x+1]),delta);
			newMesh.coords[x] = mv.x;
			newMesh.coords[x+1] = mv.y;
		}
		for (int x=0;x<a.faces.length;x++) {
			// Each face becomes a plain Mesh on the new coordinates and shares a's face indices
			// array; its rest positions are a's screen coordinates.
			newMesh.faces[x] = new Mesh(newMesh.coords,a.faces[x]);
			newMesh.faces[x].setRestPositions(a.screenCoords);
			newMesh.faces[x].depth = a.faces[x].depth;
			newMesh.faces[x].area = a.faces[x].area;
			newMesh.faces[x].neighbors = a.edges;
			newMesh.faces[x].setMaterial(a.faces[x].material);
		}
		return newMesh;
	}
}
