/*
 * Contract for filters that decide which colliders count and are told of each contact.
 */
package com.dornetor.theatre3.collision;

import com.dornetor.theatre3.engine.scene.collide.Collider;
import com.dornetor.theatre3.physics.joint.Link;

public interface ContactFilter {
    public abstract boolean accepts(Collider collider);

    public abstract void onContact(Link collision);
}
