package com.dornetor.theatre3.graphics.renderer;

import com.dornetor.theatre3.util.curve.CurveSet;
import com.dornetor.theatre3.engine.scene.collide.Collider;
import com.dornetor.theatre3.engine.scene.collide.NullCollider;
import com.dornetor.theatre3.engine.scene.node.Effect2;
import com.dornetor.theatre3.engine.scene.node.EffectNode;
import com.dornetor.theatre3.engine.scene.node.MaterialNode;
import com.dornetor.theatre3.engine.scene.node.SkinNode;
import com.dornetor.theatre3.log.Log;
import com.dornetor.theatre3.mesh.Mesh;
import com.dornetor.theatre3.math.Matrix4;
import com.dornetor.theatre3.math.Vector4;

/**
 * A pivot point for <code>MeshNode</code> (one or a group of shadow/color planes belonging to a  bone)
 */
public class Bone implements Effect2 {
	public static Mesh defaultContext=null;
    private String name;
    private Matrix4 localTransform;
    private EffectNode rootLeaf=null; // a leaf that holds the bone node
    private MaterialNode rootingSource=null; // source node receiving the bone weights when rooted
    private CurveSet weightBuffer=null;
    private Vector4 restTransform=null; // the rest state of the bone as loaded
    private Vector4 baseTransform=null; // the current rest state of the bone
    private Matrix4 tempTransformA=new Matrix4(); // initial rooting position
    private Matrix4 tempTransformB=new Matrix4(); // initial rooting position
    private boolean pendingRooting=false; // the <code>Bone</code> has must be rooted
    private boolean rooted=false; // the <code>Bone</code> was rooted succesfully
    public String boneName=null;
    
    /**
     * Every bone's onUpdateWith overwrites this, so its value holds only until the next bone
     * updates.
     */
    public static Matrix4 sharedTransform=new Matrix4();
    private static final Vector4 sharedVector=new Vector4();
    
    /**
     * Construct an empty bone
     */
    public Bone() {
        this.name=null;
        this.localTransform=new Matrix4();
    }
    
    /**
     * Clone a bone
     * @param bone
     */
    public Bone(Bone bone) 
    {
        // Rest and base transforms and the weight buffer are shared with the source bone. Root
        // leaf and rooting source start null, so render only logs until a leaf is set.
        this.name=bone.name;
        this.localTransform=new Matrix4(bone.localTransform);
        this.rootLeaf=null; // rooted at runtime
        this.rootingSource=null;
        this.baseTransform=bone.baseTransform;
        this.restTransform=bone.restTransform;
        this.pendingRooting=bone.pendingRooting;
        this.rooted=bone.rooted;      
        this.weightBuffer=bone.weightBuffer;
    }
    
    public Effect2 copy() {
        return new Bone(this);
    }
    
    public boolean isDynamic() {
    	return false;
    }
    
    public Collider newState() {
    	return new NullCollider(); // null component
    }
    

    public boolean isPlaying() {
        return false;
    }
    
    public void onRender(Renderer renderer, Matrix4 composition) {
		// Without a leaf there is no transform to render the default context at.
		if (defaultContext!=null && rootLeaf!=null) {
			sharedTransform.set(rootLeaf.getBounds()); // get composite transform
			sharedTransform.multiply(composition);
			defaultContext.onRender(renderer, sharedTransform);
		}
    }
    
    public void onDraw(Renderer renderer, Matrix4 composition) {
		
    }
    
    public void setPosition(float time) {
        
    }

    public void setSpeed(float time) {
       
    }

    public void update(Matrix4 visibility) {
        // Without a leaf, render skips everything, including the rooting step.
        if (rootLeaf==null) {
        	System.out.println("No Rootleaf for bone"+boneName+"!");
        	return;
        }
        
    	// Runs once: the flags are cleared even when the copy or cast fails, so a failure is not
    	// retried and the two matrices keep whatever they held before.
    	if (pendingRooting) {
    		try {
				((SkinNode)rootingSource).setCurveSet(weightBuffer.copy()); // allocate copy
				
				// initial object space transform
				tempTransformA.set(visibility);
				// A is the inverted view without its translation; B is the inverse of the view
				// after extractScale.
				tempTransformA.setTranslation(0.0f,0.0f,0.0f);
				tempTransformA.invert();

				tempTransformB.set(visibility);
				tempTransformB.extractScale();
				tempTransformB.invert();
				
			} catch (Exception e) {
				Log.info("Warning: Bone rooting failed "+this);
				e.printStackTrace(System.out);
			}
			rooted=true;                 
			pendingRooting=false;
    	}
    	
		// Each frame multiplies, in call order, leaf bounds, view, A and B, where A and B stay
		// fixed from the view at rooting time.
		localTransform.set(rootLeaf.getBounds()); // bone is always attached to one single leaf     
		localTransform.multiply(visibility);
		localTransform.multiply(tempTransformA);
		localTransform.multiply(tempTransformB);
    }

	public void reset() {
        
	}


    public void resume() {
        // do nothing
    }

    public void pause() {
        // do nothing
    }


    public Matrix4 getLocalTransform() {
    	return localTransform;
    }
	
}
