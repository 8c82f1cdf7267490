/*
 * A point mass that steps by adding gravity to its velocity, damping it, and then moving its
 * position by the new velocity. The collision methods rebuild the velocity from its parts along a
 * given normal and tangent. Gravity, damping and the default friction come from the settings
 * object, which must be non-null before step or collide.
 */
package com.dornetor.theatre3.physics;

import com.dornetor.theatre3.math.Vector2;

public class Particle {
    public Forces settings = null;
    public Vector2 position = new Vector2(0, 0);
    public Vector2 velocity = new Vector2(0, 0);
    public float mass = 1.0f;
    public float elasticity = 0.0f;

    public Particle(Forces settings) {
        this.settings = settings;
    }

    /**
     * Position and velocity are copied, so stepping does not move the caller's vectors.
     */
    public Particle(Forces settings, Vector2 position, Vector2 velocity,
                    float mass, float elasticity) {
        this.settings = settings;
        this.position = new Vector2(position);
        this.velocity = new Vector2(velocity);
        this.mass = mass;
        this.elasticity = elasticity;
    }

    protected void integrateVelocity() {
        velocity.x += settings.gravity.x;
        velocity.y += settings.gravity.y;

        // A NaN velocity component is reset to 0 before damping, so it cannot spread into the
        // position.
        if (Float.isNaN(velocity.x)) {
            velocity.x = 0;
        }

        if (Float.isNaN(velocity.y)) {
            velocity.y = 0;
        }

        // With damping 0.003, a velocity of 10 plus gravity 0.2 becomes 10.2 × 0.997 = 10.1694.
        velocity.x *= (1.0f - settings.damping);
        velocity.y *= (1.0f - settings.damping);
    }

    protected void integratePosition() {
        if (Float.isNaN(position.x)) {
            position.x = 0;
        }

        if (Float.isNaN(position.y)) {
            position.y = 0;
        }
        position.x += velocity.x;
        position.y += velocity.y;
    }

    public void step() {
        // Velocity is updated first, so the position moves by this step's velocity.
        integrateVelocity();
        integratePosition();
    }

    /**
     * Elasticity and settings are not copied.
     */
    public void copyFrom(Particle a) {
        position = new Vector2(a.position);
        velocity = new Vector2(a.velocity);
        mass = a.mass;
    }

    public void collide(Vector2 nml, Vector2 tangent) {
        collideFriction(nml, tangent, settings.friction);
    }

    public void collideFriction(Vector2 nml, Vector2 tangent, float friction) {
        float speed = Vector2.dot(nml, velocity);
        float tanspeed = Vector2.dot(tangent, velocity);

        // With nml and tangent as perpendicular unit vectors, the normal part keeps its sign and
        // is scaled by 1 - friction, while the tangent part is reversed and scaled by elasticity:
        // normal speed -3 with friction 0.1 gives -2.7, and tangent speed 2 with elasticity 0.5
        // gives -1.
        velocity.x = nml.x * speed * (1.0f - friction);
        velocity.y = nml.y * speed * (1.0f - friction);
        velocity.add(Vector2.scaled(tangent, -tanspeed * elasticity));
    }

    /**
     * Zero when moving only along nml, and the full speed when moving across it.
     */
    public double residualSpeed(Vector2 nml) {
        return velocity.length() - Math.abs(Vector2.dot(nml, velocity));
    }

}
