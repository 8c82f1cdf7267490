package com.dornetor.web.trials.physics;

import com.dornetor.theatre3.model.Mesh2;
import com.dornetor.theatre3.model.MeshInterpolator;

/**
 * Interpolates a mesh towards a goal over a number of steps.
 */
public class Mover {
    Mesh2 start;
    Mesh2 current;
    Mesh2 goal;
    int steps;
    int stepIndex;

    public Mover(Mesh2 startPosition) {
        this.current = startPosition;
        reset();
    }

    public void reset() {
        start = null;
        goal = null;
        steps = 0;
        stepIndex = 0;
    }

	public void setPosition(Mesh2 m) {
        // Set a new position
        current=m;
        reset();
    }
    
    /**
     * The lerp starts from the shape that is current at call time.
     */
    public void moveTo(Mesh2 m, int steps) {
        // Set a new goal for the lerp
        goal = m;
        start = current;
        this.steps = steps;
        stepIndex = 0;
    }
    
    public void advance() {
        // Lerp the current position towards the goal, by the lerp step size.
        
        if (goal == null) {
            return; // No current target.
        }
                
        // t runs from 0 up to (steps-1)/steps. With 4 steps it takes 0, .25, .5 and .75, so
        // current never becomes goal exactly.
        float t = 1.0f / (float)steps * (float)stepIndex;        
        current = MeshInterpolator.interpolate(start, goal, t);
        
        stepIndex++;
        
        if (stepIndex >= steps) {
            // Keeps the last interpolated shape and clears start and goal.
            setPosition(current); // Clears the goal.
        }
    }
    
    public boolean hasGoal() {
        if (goal != null) {
            return true;
        } else {
            return false;
        }        
    }
}
