package com.dornetor.theatre3.graphics.renderer;

import com.dornetor.theatre3.util.curve.CurveSet;
import com.dornetor.theatre3.engine.scene.collide.Collider;
import com.dornetor.theatre3.engine.scene.collide.NullCollider;
import com.dornetor.theatre3.engine.scene.node.Effect2;
import com.dornetor.theatre3.math.Matrix4;
import com.dornetor.theatre3.math.Setup;
import com.dornetor.theatre3.math.Vector4;

/**
 * An abstract bilboard
 */
public abstract class Sprite implements Effect2 {
	public int layer=0;
	public CurveSet effects=new CurveSet(4);
    /**
     * True if the sprite has been dirtied
     */
	private boolean dirty=false;
    /**
     * The number of frames since reset
     */
	private int frameCount=0;
	private Matrix4 visibility=new Setup();
	protected Vector4 position=new Vector4();
	protected Vector4 tempTransform=new Vector4();
	protected Vector4 offset=new Vector4();
	protected float scale=1.0f;
	private int id=-1;
	protected static final Matrix4 IDENTITY=new Setup();
	protected Renderer context=null; // the final context
	
	/**
	 * Construct a sprite for a context and layer (used by application for grouping and ordering)
	 * @param context
	 * @param layer
	 */
	public Sprite(Renderer context, int layer) {
		super();
		this.context=context;
		this.layer=layer;
	}
	
	/**
     * Update the display time used by all curves
     * 
	 * @param time The time to set for all <code>CurveSet</code>
	 */
	public void setSpeed(float time) {
		effects.setCurveSpeeds(time);
	}
	
	/**
	 * Reset the current state of all curves
	 */
	public void pause() {
        frameCount=0;
		effects.startCurves();
	}
	
	/**
	 * Step the state of all <code>CurveSet</code>
	 */
	public void resume() {
		effects.resetCurves();
	}
	
	/**
	 * Advance the display time used by all curves
     *
	 * @param time The time to advance by for the curve set
	 */
	public void setPosition(float time) {
        effects.setCurveValues(time);
	}
	
	/**
     * Is it done?
     * 
	 * @return true if the curves are done
	 */
	public boolean isPlaying() {
		// Returns true while any curve is still active.
		return effects.anyCurveActive();
	}
	
	public void update(Matrix4 view) {
        dirty=true;
		// Curves advance only while unfinished and active; slot 0 drives position and slot 3 the
		// scale.
		if (!effects.isFinished() && effects.anyCurveActive()) {
			effects.updateCurves();
			if (effects.curves[0] != null) {
				effects.writeOutput(position, 0); // update position from curves
			}
			
			if (effects.curves[3] != null) {
                scale=effects.curves[3].getOutput();
            }
		}
		
		tempTransform.zero();
		view.transform(tempTransform, tempTransform);
		// The view is compared with the previous frame's before it is overwritten below; the first
		// five renders after reset or clearId also count as dirty.
		if (effects.anyCurveActive() || !visibility.equalTo(view) || frameCount<5) {
			dirty=true; // stays dirty during the first 5 frames
		}
		visibility.set(view);
        frameCount++;
       
		if (dirty && hasId()) {
            applyParent(context);
        }

	}

    /**
	 * Called when object is detached
	 */
	public void reset() { }
	
	/**
	 * Validates readiness, default = ready
	 * @return true if ready
	 */
	public boolean isDynamic() {
		return true;
	}

	/**
	 * Called on update, does nothing by default
	 * @param context The final context
	 * @param visibility The current view matrix
	 */
	public void onRender(Renderer context, Matrix4 visibility) {
		
	}
	
	/**
	 * Called on render, does nothing by default
	 * @param context The final context
	 * @param visibility The current view matrix
	 */
	public void onDraw(Renderer context, Matrix4 visibility) {
		
	}
    
    public abstract Sprite newInstance();

    /**
     * The copy receives its own offset and position holding the same values as this sprite; layer,
     * context and visibility come from newInstance.
     */
    public Effect2 copy() {
        Sprite copy=newInstance();  
        copy.offset.copyFrom(offset);
        copy.position.copyFrom(position);
        copy.tempTransform.copyFrom(tempTransform);
        copy.effects=effects.copy();
        copy.id=id;
        copy.scale=scale;
        copy.dirty=dirty;
        copy.frameCount=frameCount;
        return copy;
    }    
    
	public Collider newState() {
		return new NullCollider();
	}
	
	public abstract void applyParent(Renderer context);
	
	/**
	 * Set the global position overriding curves 0
	 * @param position an absolute offset with no specific rotation
	 */
	public void setPosition(Vector4 position) {
		// Stores the reference. When curve slot 0 is set, render passes this same object to
		// writeOutput, so the caller's vector is the one the curves update.
		this.position=position; // simply set the world position
		dirty=true;
	}
	
	/**
	 * Set the billboard offset
	 * @param offset A relative offset to the particle in world space
	 */
	public void setOffset(Vector4 offset) {
		this.offset=offset;
	}
	
    /**
     * Checks if the <code>Sprite</code> has an id assigned to it
     * @return true if there is an id
     */
	public boolean hasId() {
		if (id!=-1) {
			return true;
		}
        return false;
	}
	
    /**
     * Clears the id, -1 = not assigned
     */
	public void clearId() {
		// Resetting frameCount makes the next five renders dirty again.
		setId(-1);
        frameCount=0;
	}
	
	/**
	 * Sets the id
	 * 
	 * @param id Give it an ID
	 */
	public void setId(int id) {
		this.id=id;
	}
	
    /**
     * Gets the id, -1 if unitialized
     * @return the id
     */
	public int getId() {
		return id;
	}

	protected void finalize()
	{
	}

	
}
