/*
 * Queues target meshes, each with a deadline tick, on top of a Mover. Every position call steps
 * one frame: when the Mover is idle it takes the next entry and moves toward it over the ticks
 * left until that deadline. Deadlines are fixed at enqueue time, so entries waiting behind others
 * get fewer steps.
 */
package com.dornetor.web.trials.physics;

import com.dornetor.theatre3.model.Mesh2;

import java.util.Vector;

/**
 * Queues movement on top of Mover.
 */
public class MoveQueue {
    private Mover mover = null;
    private Vector queue = new Vector(0);
    private long tick = 0;

    public MoveQueue(Mesh2 mesh) {
        mover = new Mover(mesh);
    }

    public void enqueue(Mesh2 mesh, int duration) {
        // At tick 10 with duration 30 the deadline is 40. Started at tick 25 it gets 15 steps, and
        // once past the deadline it gets 1 step.
        queue.addElement(new Entry(mesh, tick+duration));
    }

    /** Returns current shape, stepping one frame forward. */
    public Mesh2 position() {
        step();
        return mover.current;
    }

    /** Returns true if current move in progress or queuing moves. */
    public boolean isBusy() {
        if (!mover.hasGoal() && queue.size() <= 0) {
            return false;
        } else {
            return true;
        }
    }

    public void clear() {
        queue.removeAllElements();
        // A one-step move to the current mesh leaves isBusy true until the next position call
        // clears it.
        mover.moveTo(mover.current, 1);
    }

    private void step() {
        if (!mover.hasGoal() && queue.size() > 0) {
            Entry e=(Entry)queue.elementAt(0);
            mover.moveTo(e.target, Math.max(1, (int)(e.time - tick)));
            queue.removeElementAt(0);
        }
        
        // Runs even when there is no goal, so tick counts every frame.
        mover.advance();
        tick++;
    }

    public class Entry {
        Mesh2 target = null;
        long time = 0;
        public Entry(Mesh2 target, long time) {
            this.target = target;
            this.time = time;
        }
    }
}
