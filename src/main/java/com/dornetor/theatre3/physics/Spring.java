/*
 * A spring between two particles that changes their velocities along the line joining them. The
 * force comes from the stretch beyond restLength plus damping of their relative speed along that
 * line. Because it extends Forces, it also carries default gravity, friction and damping, which
 * applySpring does not read.
 */
package com.dornetor.theatre3.physics;

import com.dornetor.theatre3.log.Log;
import com.dornetor.theatre3.math.Vector2;

public class Spring extends Forces {
	public float stiffness = 0;
	public float dampingCoefficient = 0;
	public float restLength = 1.0f;

	public Spring(float rest,float stiffness,float damping) {
		this.stiffness = stiffness;
		this.restLength = rest; 
		this.dampingCoefficient = damping;
	}
	
	public Spring(float rest, float stiffness) {
		this.stiffness = stiffness;
		this.restLength = rest;
		// Without a damping argument, the coefficient defaults to 0.25.
		dampingCoefficient = 0.25f;
	}

	public void applySpring(Particle p1,Particle p2) {		
		Vector2 delta = Vector2.difference(p1.position,p2.position);
		Vector2 vdelta = Vector2.difference(p1.velocity,p2.velocity);
		float len = delta.length();
		// Particles at the same spot get a tiny vertical separation, so the division by len and
		// the normalisation have a direction to work with.
		if (len == 0) {
			len = 0.001f;
			delta.x = 0;
			delta.y = 0.001f;
			Log.info("spring length was 0");
		}
		float force = stiffness*(len-restLength);
		force += dampingCoefficient * Vector2.dot(vdelta, delta) / len;	
		
		Vector2 finalVec = Vector2.scaled(Vector2.normalized(delta), force);	
		// Each particle's share uses the other particle's mass over the mean mass: with masses 1
		// and 3 the mean is 2, so p1 takes 1.5 times the force and p2 0.5 times, and the heavier
		// particle moves less.
		float tm = (p1.mass+p2.mass)/2.0f;
		float ratio2 = p2.mass/tm;
		float ratio1 = p1.mass/tm;
		Vector2 f1 = Vector2.scaled(finalVec,ratio2);
		Vector2 f2 = Vector2.scaled(finalVec,ratio1);
		p1.velocity.subtract(f1);
		p2.velocity.add(f2);
	}
}
