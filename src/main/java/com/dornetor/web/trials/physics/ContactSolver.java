package com.dornetor.web.trials.physics;

import com.dornetor.theatre3.math.Matrix33;
import com.dornetor.theatre3.math.Rotation33;
import com.dornetor.theatre3.math.Vector2;
import com.dornetor.theatre3.physics.AngularParticle;
import com.dornetor.theatre3.physics.Particle;
import com.dornetor.web.trials.bike.TrackLevel;

/**
 * Collision model of wheel against heightmap.
 */
public class ContactSolver {
    
    /** Parent world. */
    private TrackLevel world = null;
    
    /**
     * Ctor.
     */
    public ContactSolver(TrackLevel world) {
        this.world = world;
    }
    
    /**
     * Returns true for particles located underneath terrain.
     */
    public boolean isUnderground(Particle p) {                
        // A larger y means lower on screen, so a point below the edge has a greater y.
        if (p.position.y > world.edgeIndexAt(p.position.x)) {
            return true;
        } else {
            return false;
        }        
    }

    /**
     * Resolve collision between a particle and the world.
     */
    public void resolve(Particle p) {
        // Pushing out happens first, so friction uses the terrain at the particle's new x.
        pushOutOfGround(p);
        p.collideFriction(
                world.pointAt(p.position.x), 
                world.tangentAt(p.position.x),
                world.slopeAt(p.position.x));
    }
    
    /**
     * Moves particle out of ground along tangent normal.
     */
    private void pushOutOfGround(Particle p) {
        float x = 0;
        // The tangent is sampled once at the starting x.
        Vector2 tangent = world.tangentAt(p.position.x);
        Vector2 vNew = Vector2.scaled(tangent, 0.4f);
        // curPos is the same object as p.position, so the particle moves in place: up to 10 steps
        // of 0.4 along the tangent, stopping once at or above the surface.
        Vector2 curPos = p.position;
        
        int NUM_STEPS=10;
        
        for (int i=0;i<NUM_STEPS;i++) {
            curPos.x += vNew.x;
            curPos.y += vNew.y;
            
            float ady = world.edgeIndexAt(curPos.x);
            if (curPos.y <= ady) {
                break;
            }
        }
    }
    
    /**
     * Tests a point collision with bike wheel from top to bottom. Returns contact position and normal.
     */
    public Vector2[] findContact(AngularParticle p) {
        Vector2[] col = null;
        
        Vector2 Sc = new Vector2(0, 0);
        Vector2 Qc = new Vector2(0, 0);
        
        int num = 0;
        
        // radius of wheel counts from -r to +r amount of contact points.
        int step = 4;
        // Probes every 4 units across the wheel. A spinFactor of 10 probes at -10, -6, -2, 2, 6
        // and 10.
        for (int x = -(int)p.spinFactor; x <= (int)p.spinFactor; x += step) {            
            Vector2 point = probe(p, x);
            if (isInRange(p, point)) {
                Sc = Vector2.sum(Sc, point);
                Qc = Vector2.sum(Qc, world.pointAt(point.x));
                num++;
            }
        }
                
        // Null means no probe lay within the wheel radius. applyContact needs a non-null result.
        if (num == 0) {
            return null;
        }                
        
        col = new Vector2[2];
        col[0] = Vector2.divided(Sc,num);                // Average position of all contact points        
        col[1] = Vector2.normalized(Qc);                 // Contact normal        
                
        return col;
    }
    
    /**
     * Probe heightmap wheel bump at offset.
     */
    private Vector2 probe(AngularParticle p, int offset) {
        // Test a point on bike wheel
        float x = p.position.x - offset;
        float y = (float)(world.edgeIndexAt(x));
        // Terrain above the centre is clamped to centre height, so a probe never lies above the
        // wheel centre.
        if (y < p.position.y) {
            y = p.position.y;
        }
        return new Vector2(x,y);
    }
    
    /**
     * Returns true if probe point falls within the wheel range.
     */
    private boolean isInRange(final AngularParticle p, Vector2 point) {
        float dist = Vector2.difference(point, p.position).length();
        // The bound is inclusive, so a point exactly at the radius counts.
        if (dist <= p.spinFactor) {
            return true;
        } else {
            return false;
        }                        
    }
    
    /**
     * Resolves collision contact, applies forces to the particle.
     */
    public void applyContact(AngularParticle p, Vector2[] contact) {          
        // contact must be the non-null result of findContact.
        if (slideAlong(p, contact)) {                        
            // Apply friction force along Normal of contact point (wheel really slides)
            p.collideFriction(contact[1],    // normal
                              contact[0],    // position
                              world.slopeAt(p.position.x));
        }
    }
    
    /**
     * Push all underground particle parts to surface on contact line.
     */
    private boolean slideAlong(AngularParticle p, Vector2[] contact) {                

        // step along track surface
        Matrix33 m = new Rotation33((float)((3f/2)*Math.PI));
        
        // Rotating by 3π/2 turns the contact normal into a direction along the surface.
        Vector2 tangent = m.transform(contact[1]);
        Vector2 vNew = Vector2.scaled(tangent, 0.35f);  // constant speed, ignores velocity to follow slope
        
        // Friction applies only when velocity opposes the step direction.
        if (Vector2.dot(vNew, p.velocity) >= 0) {
            return false; // not sliding, no need to apply friction forces
        }
                
        int NUM_STEPS = 20;

        // This moves p.position in place, up to 20 steps of 0.35. Each step re-reads the contact,
        // and the loop stops as soon as the wheel is off the ground.
        Vector2 curPos = p.position;
        for (int i=0;i<NUM_STEPS;i++) {
            curPos.x += vNew.x;
            curPos.y += vNew.y;
            
            Vector2[] _col = findContact(p);
            if (_col == null) {
                break; // on air
            }
                        
            tangent = m.transform(_col[1]);            
            vNew = Vector2.scaled(tangent, 0.35f);
        }
        
        // Returns true even when the loop stopped early in the air.
        return true;
    }
}
