/*
 * Forces whose values come either from arguments or from a ConfigLoader, which reads
 * WORLD_GRAVITY, WORLD_FRICTION and WORLD_DAMPING, each with a default passed to the loader.
 */
package com.dornetor.theatre3.physics;

import com.dornetor.theatre3.loading.ConfigLoader;
import com.dornetor.theatre3.math.Vector4;

public class WorldForces extends Forces {
	
	public float scale = 1.0f;
	
	public WorldForces(Vector4 gravity, float friction, float damping) {
		this.gravity = gravity;
		this.friction = friction;
		this.damping = damping;
	}
	
	public WorldForces(ConfigLoader config) {
		this.gravity = config.getColorValue("WORLD_GRAVITY", new Vector4(0,-0.001f,0));
		this.friction = config.getFloat("WORLD_FRICTION",0.03f);
		this.damping = config.getFloat("WORLD_DAMPING",0.01f);
	}

}
