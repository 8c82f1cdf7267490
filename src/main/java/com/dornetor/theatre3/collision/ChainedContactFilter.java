/*
 * Contact filter that asks an optional next filter whether a collider is accepted and accepts
 * every collider when none is set; contacts are not forwarded, they only set the handled flag.
 */
package com.dornetor.theatre3.collision;

import com.dornetor.theatre3.engine.scene.collide.Collider;
import com.dornetor.theatre3.physics.joint.Link;

public class ChainedContactFilter implements ContactFilter {
    private ContactFilter next;
    private boolean handled;

    public ChainedContactFilter() {
        handled = false;
        next = null;
    }

    public ChainedContactFilter(ContactFilter next) {
        handled = false;
        this.next = null;
        this.next = next;
    }

    public boolean accepts(Collider collider) {
        return next != null ? next.accepts(collider) : true;
    }

    public void onContact(Link collision) {
        handled = true;
    }
}
