/*
 * Builds slider measurements from a model's meshes. The constructor reads reference vertices from
 * meshes 0 to 3, and mesh 4 if present, turns them into a scale, per-vertex offsets and two region
 * codes, then negates startPoint.x. The getters compute from that stored state.
 */
package com.dornetor.theatre3.o3.scene;

import com.dornetor.theatre3.math.Vector4;
import com.dornetor.theatre3.mesh.Model;

/**
*
* Represents a slider.
* 
*  
*/
public class Slider
{

    // Initial setup
    public BitmapFont scene = null;

    public Vector4 startPoint = null;
    public Vector4 endPoint = null;
    public Vector4 bottomPoint = null;

    private Vector4 leftVertex = null;
    private Vector4 centerVertex = null;
    private Vector4 rightVertex = null;

    private Vector4 topLeft = null;
    private Vector4 topCenter = null;
    private Vector4 topRight = null;

    private float[] offsets = null;

    /**
     * Only the array reference is final; the constructor overwrites both entries when a fifth mesh
     * exists, and getRegions returns this same array.
     */
    public final int[] regions = new int[] {0, 2};

    private Vector4 scale = new Vector4();
    
    public static int count = 0;
    
    public static boolean initialized = false;
    
    /**
	 * Creates new slider
	 * @param scene Font used to measure the text
	 * @param model Model of the slider
	 */
    public Slider(BitmapFont scene, Model model)
    {
        this.scene = scene;
        
        // Positioning
        this.startPoint = model.getMesh(0).getPosition(0);
        this.endPoint = model.getMesh(0).getPosition(1);
        this.bottomPoint = model.getMesh(0).getPosition(2);

        this.leftVertex = model.getMesh(1).getPosition(0);
        this.centerVertex = model.getMesh(1).getPosition(1);
        this.rightVertex = model.getMesh(1).getPosition(2);

        this.topLeft = model.getMesh(2).getPosition(0);
        this.topCenter = model.getMesh(2).getPosition(1);
        this.topRight = model.getMesh(2).getPosition(2);

        // Negated distance from leftVertex to centerVertex in widths of "A"; left.x 0, center.x
        // -12 and an "A" 6 wide give 2.
        this.scale.x = -(this.centerVertex.x - this.leftVertex.x) / this.scene.measureWidth("A");
        this.scale.y = -(this.rightVertex.y - this.leftVertex.y) / this.scene.getLineHeight();
        this.scale.z = 1;
        
        int vertexCount = model.getMesh(3).positions.getLength() / 3;
        
        this.offsets = new float[vertexCount];
        
        for (int s = 0; s < vertexCount; s++) {
        	// This runs before startPoint.x is negated below, so offsets are measured from the
        	// model's original start x.
        	this.offsets[s] = -(model.getMesh(3).getPosition(s).x - getStartPoint().x);
        }
        
        // Region codes taken from the optional fifth mesh
        if (model.getMeshCount() >= 5)
        {
            float minX = model.getMesh(4).getPosition(1).x;
            float maxY = model.getMesh(4).getPosition(2).y;

            // 0 when minX is at or right of the start, else 1 when at or left of the end, else 4.
            if (minX >= this.startPoint.x)
            {
                this.regions[0] = 0;
            }
            else if (minX <= this.endPoint.x)
            {
                this.regions[0] = 1;
            }
            else
            {
                this.regions[0] = 4;
            }

            // Same pattern vertically: 2 at or above the start, 3 at or below bottomPoint, 4 in
            // between.
            if (maxY >= this.startPoint.y)
            {
                this.regions[1] = 2;
            }
            else if (maxY <= this.bottomPoint.y)
            {
                this.regions[1] = 3;
            }
            else
            {
                this.regions[1] = 4;
            }
        }

        // Done last so the offset and region checks above see the original value; getWidth relies
        // on this sign.
        this.startPoint.x = -this.startPoint.x;
    }

    /**
	 * Gets slider width
	 * @return Width 
	 */
    public float getWidth()
    {
        // With the stored negated start this is original start.x minus end.x: start 2 and end -3
        // give -(-3 - 2) = 5.
        return -(this.endPoint.x - -this.startPoint.x);
    }

    /**
	 * Gets step count of the slider
	 * @return Count of steps
	 */
    public int getSteps()
    {
        // Vertical span divided by one scaled row and truncated; a negative result is made
        // positive and zero becomes 1.
        int result = (int)(-(this.bottomPoint.y - this.startPoint.y) / ((this.scene.getLineHeight() + this.getDeltaY()) * this.scale.y));

        if (result < 0)
        {
            return -result;
        }
        else if (result == 0)
        {
            return 1;
        }
        else
        {
            return result;
        }
    }

    public Vector4 getScale()
    {
        return this.scale;
    }

    public Vector4 getStartPoint()
    {
        return this.startPoint;
    }

    public float getDeltaY()
    {
        return -(this.topRight.y - this.rightVertex.y);
    }

    public float getDeltaX()
    {
        return -(this.topCenter.x - this.centerVertex.x);
    }
    
    public int getCount() {
    	return this.count;
    }
    
    public int[] getRegions() {
    	return this.regions;
    }
    
    public float[] getOffsets() {
    	return this.offsets;
    }
}
