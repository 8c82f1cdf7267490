/*
 * A particle that also carries a spin angle and an angular velocity; the angle advances once per
 * position step and the spin is damped by a fixed amount. Its collision response trades velocity
 * along the contact direction against spin, and friction sets how far the two are averaged.
 */
package com.dornetor.theatre3.physics;

import com.dornetor.theatre3.math.Vector2;

public class AngularParticle extends Particle {

	public float spinFactor = 1.0f;
	public float angularVelocity=0;
	public float angle=0;
	
	public AngularParticle(Forces mySettings, Vector2 pos, Vector2 vel,float mass,float elasticity,float spinFactor) {
		super(mySettings,pos,vel,mass,elasticity);
		this.spinFactor = spinFactor;
	}	

	public void integratePosition() {
		super.integratePosition();
		angle += angularVelocity;
		// Moves the angular velocity 0.002 toward zero on each step, so 0.005 becomes 0.003 and
		// anything smaller than 0.002 in size becomes 0.
		dampSpin(0.002f);
	}
	
	public void dampSpin(float val) {
		if (Math.abs(angularVelocity) < val) {
			angularVelocity = 0;
			return;
		}
		
		if (angularVelocity > 0)
			angularVelocity -= val;
		else
			angularVelocity += val;
	}
	
	public void collide(Vector2 nml, Vector2 tangent) {
		collideFriction(nml,tangent,settings.friction);	
	}
	
	/**
	 * The tangent argument is not read here.
	 */
	public void collideFriction(Vector2 nml, Vector2 tangent, float friction) {
		float spin = angularVelocity*spinFactor;
		float find = Vector2.dot(nml, velocity);
		float sss = (spin+find)*0.5f;
		// Friction 1 sets both values to their average and friction 0 leaves them unchanged: with
		// friction 0.5, spin 2 and normal speed 4 the average is 3, giving 3.5 and 2.5.
		float spins = sss * friction + (find)*(1.0f-friction);
		float angspins = sss* friction + (spin) * (1.0f - friction);
		Vector2 dif = Vector2.scaled(nml,find);
		
		// dif minus the velocity; when nml is a unit vector, this is the part of the velocity off
		// nml, reversed and then scaled by elasticity.
		Vector2 tdif = Vector2.sum(Vector2.negated(velocity),dif);
		velocity = Vector2.scaled(nml,spins);
		velocity = Vector2.sum(velocity,Vector2.scaled(tdif,elasticity));
		
		// spinFactor must not be 0, because the shared spin is converted back by dividing by it.
		angularVelocity = angspins/spinFactor;
	}
}
