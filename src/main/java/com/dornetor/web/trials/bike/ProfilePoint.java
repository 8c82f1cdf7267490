package com.dornetor.web.trials.bike;

import com.dornetor.theatre3.math.Vector2;

import java.io.Serializable;

/**
 * One image column of terrain: surface row, slope direction, normal, and the weight and solidity
 * taken from the profile colour.
 */
public class ProfilePoint implements Serializable {
	public int position=0; // y-value of the edge
	public Vector2 location = null; // normalized slope direction
	public Vector2 normal = null; // normal angle of the surface
	public float weight = 0; // weight of the profile
	public boolean solid = true; // if true can be collided against/with
	public ProfilePoint(int position) {
		this.position = position;
	}
}
