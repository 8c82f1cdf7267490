/*
 * Container for a growable array of meshes plus lists of render targets and material listeners,
 * with helpers to depth-sort every mesh's faces and to order the meshes themselves.
 */
package com.dornetor.theatre3.model;

import com.dornetor.theatre3.graphics.scene.ImageRenderTarget;
import com.dornetor.theatre3.graphics.scene.Material;

import java.util.Hashtable;
import java.util.Vector;

public class Scene {
	public Mesh2[] meshes; // Array of meshes

	public Hashtable lookup = new Hashtable();

	public Vector items = new Vector();
	
	public Vector listeners = new Vector();

	// Constructor
	public Scene(int numMeshes) {
		meshes = new Mesh2[numMeshes];
		items.clear();
	}

	public int meshCount() {
		return meshes.length;
	}

	/**
	 * Grows to exactly minCapacity, leaving new slots null; both sort methods dereference every
	 * slot, so all slots must be filled first.
	 */
	public void ensureMeshCapacity(int minCapacity) {
		if (minCapacity <= meshes.length) {
			return;
		}
		Mesh2[] newMeshes = new Mesh2[minCapacity];
		for (int i = 0; i < meshes.length; i++) {
			newMeshes[i] = meshes[i];
		}
		meshes = newMeshes;
	}


	public void setMesh(int number, Mesh2 mesh) {
		if (number > meshes.length - 1) {
			ensureMeshCapacity(number + 1);
		}
		meshes[number] = mesh;
	}

	public Mesh2 getMesh(int number) {
		return meshes[number];
	}
	
	public void sortAllMeshes() {
		for (int i = 0; i < meshes.length; i++) {
			meshes[i].sortFacesByDepth();
		}		
	}

	public void addItem(ImageRenderTarget item) {
		items.add(item);
	}

	public void addListener(Material light) {
		listeners.add(light);
	}

	public ImageRenderTarget getItem(int index) {
		return (ImageRenderTarget) items.get(index);
	}
	
	public int indexOfListener(Material light) {
		return listeners.indexOf(light);
	}
	
	// Sorts the meshes by ascending order value
	public void sortMeshesByOrder() {
		// Comparing each i against every j and swapping when meshes[i] is smaller ends in
		// ascending order: [3, 1, 2] becomes [1, 3, 2] and then [1, 2, 3].
		for (int i = 0; i < meshes.length; i++) {
			for (int j = 0; j < meshes.length; j++) {
				if (meshes[i].order < meshes[j].order) {
					Mesh2 t = meshes[i];
					meshes[i] = meshes[j];
					meshes[j] = t;
				}
			}
		}
	}
}
