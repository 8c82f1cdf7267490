package com.dornetor.theatre3.o3.scene;

import com.dornetor.theatre3.math.Matrix4;
import com.dornetor.theatre3.math.Vector2;
import com.dornetor.theatre3.math.Vector4;
import com.dornetor.theatre3.render3d.scene.SceneNode;
import com.dornetor.theatre3.render3d.scene.StaticMatrixNode;
import com.dornetor.theatre3.graphics.renderer.Renderer;

import java.util.Vector;

public class Group {

	
	/**
	 * Child nodes
	 */
	public Vector children;
	
	/**
	 * Local state
	 */
	public SceneNode state;
	
	/**
	 * Size (width and height) of the group. The size is based on the size of the text images that are
	 * added to the group
	 */
	public Vector2 size;
	
	/**
	 * Static scratch objects shared by every Group and subclass. Their contents only hold until
	 * the next addChild or render call.
	 */
	protected static SceneNode tempState = new SceneNode((Vector4)null);
    protected static Vector4 tempPosition = new Vector4();
    protected static StaticMatrixNode tempRenderState = new StaticMatrixNode(null);
	
	/**
	 * Creates new group
	 */
	public Group() {
		children = new Vector();
		state = null;
		size = new Vector2(0, 0);
	}
	
	/**
	 * Adds child to the group.
	 * @param position Position of the child inside the group.
	 * @param child The child
	 * @param pivot Pivot point
	 * @param basePosition Base position of the group
	 */
	public void addChild(Vector4 position, TextImage child, Vector4 pivot, Vector4 basePosition) {
		// Updates temp position
        tempPosition.copyFrom(basePosition); 
        // A child's position is the base position plus its local offset.
        tempPosition.x += position.x;
        tempPosition.y += position.y;
        tempPosition.z += position.z;

        // Updates temp state
        tempState.position = tempPosition;
        tempState.pivot = pivot;

        // Each child gets its own node, built from the scratch state as it stands now.
        children.add(new Wrapper(new StaticMatrixNode(new Matrix4(tempState.toMatrix())), child));
        
        // Size grows to the furthest child edge, position plus scale. Position x 2 with scale 3
        // gives width 5. Size starts at 0 and never shrinks.
        float realW = position.x + child.scale.x;
        
        if (realW > size.x) {
        	size.x = realW;
        }
        
        float realH = position.y + child.scale.y;
        
        if (realH > size.y) {
        	size.y = realH;
        }
	}
	
	/**
	 * Renders the group
	 * @param r Render 
	 * @param parent Parent state
	 */
	public void render(Renderer r, SceneNode parent) {
		
		 // Updates temp render state
        tempRenderState.matrix = parent.toMatrix();
        
        // Renders children with new render state
        for (int i = 0; i < children.size(); i++) {
            ((Wrapper)children.elementAt(i)).render(r, tempRenderState);
        }       
	}
}
