package com.dornetor.theatre3.mesh;

import com.dornetor.theatre3.engine.scene.collide.Collider;
import com.dornetor.theatre3.engine.scene.collide.NullCollider;
import com.dornetor.theatre3.engine.scene.node.Effect2;
import com.dornetor.theatre3.graphics.renderer.Model;
import com.dornetor.theatre3.graphics.renderer.Renderer;
import com.dornetor.theatre3.math.Matrix4;

/**
 * Container class for Model effects.
 * 
 */
public class NodeGroup implements Effect2
{
    /**
     * Starts as an empty array rather than null, so every loop and add() works on a fresh group,
     * and getNodeCount() returns 0.
     */
    private Model[] nodes = new Model[0];

    /**
     * Creates new NodeGroup
     */
    public NodeGroup()
    {

    }

    /**
     * Creates new NodeGroup
     * 
     * @param nodes
     *            Nodes for this NodeGroup
     */
    public NodeGroup(Model[] nodes)
    {
        // The array is stored as given, not copied, and must not be null because every method
        // reads nodes.length. Null slots are allowed.
        this.nodes = nodes;
    }

    /**
     * Adds given node to NodeGroup
     * 
     * @param node
     *            Node to be added
     */
    public void add(Model node)
    {
        // Appends at the current length, so each add grows the array by one slot and copies all
        // existing entries.
        setNode(node, nodes.length);
    }

    /**
     * Sets given node to the index given. If the index is out of bounds, the array is
     * grown to fit it
     * 
     * @param node
     *            Node to be set
     * @param index
     *            Index for the node to be set
     */
    public void setNode(Model node, int index)
    {
        // Growth sizes the array to exactly index + 1. For example, length 2 and index 5 give a
        // 6-slot array with slots 2 to 4 left null. A negative index throws.
        if (index >= nodes.length)
        {
            Model[] tmp = new Model[index + 1];
            for (int i = 0; i < nodes.length; i++)
            {
                tmp[i] = nodes[i];
            }
            nodes = tmp;
        }
        nodes[index] = node;
    }

    /**
     * Returns node from given index
     * 
     * @param i
     *            Index for the node
     */
    public Model getNode(int i)
    {
        // There is no bounds check, so an index outside 0 to getNodeCount()-1 throws. The slot may
        // hold null.
        return nodes[i];
    }

    /**
     * Advances animations in nodes
     * 
     * @see com.dornetor.theatre3.engine.scene.node.Effect2#setSpeed(float)
     */
    public void setSpeed(float msPerTick)
    {
        for (int i = 0; i < nodes.length; i++)
        {
            // Slots skipped over by setNode growth are null, so every per-node loop has to skip
            // them.
            if (nodes[i] != null)
            {
                nodes[i].setTime(msPerTick);
            }
        }
    }

    /**
     * @see com.dornetor.theatre3.engine.scene.node.Effect2#reset()
     */
    public void reset()
    {
        for (int i = 0; i < nodes.length; i++)
        {
            if (nodes[i] != null)
            {
                nodes[i].reset();
            }
        }
    }

    /**
     * @see com.dornetor.theatre3.engine.scene.node.Effect2#pause()
     */
    public void pause()
    {
        for (int i = 0; i < nodes.length; i++)
        {
            if (nodes[i] != null)
            {
                nodes[i].pause();
            }
        }
    }

    /**
     * @see com.dornetor.theatre3.engine.scene.node.Effect2#setPosition(float)
     */
    public void setPosition(float tickOffset)
    {
        for (int i = 0; i < nodes.length; i++)
        {
            if (nodes[i] != null)
            {
                nodes[i].setPosition(tickOffset);
            }
        }
    }

    /**
     * @see com.dornetor.theatre3.engine.scene.node.Effect2#isPlaying()
     */
    public boolean isPlaying()
    {
        // Every non-null node is asked, even after one returns true. An empty or all-null group
        // returns false.
        boolean needsUpdate = false;
        for (int i = 0; i < nodes.length; i++)
        {
            if (nodes[i] != null)
            {
                if (nodes[i].isPlaying())
                {
                    needsUpdate = true;
                }
            }
        }
        return needsUpdate;
    }

    /**
     * @see com.dornetor.theatre3.engine.scene.node.Effect2#update(com.dornetor.theatre3.math.Matrix4)
     */
    public void update(Matrix4 global)
    {
        for (int i = 0; i < nodes.length; i++)
        {
            if (nodes[i] != null)
            {
                nodes[i].update(global);
            }
        }
    }

    /**
     * @see com.dornetor.theatre3.engine.scene.node.Effect2#resume()
     */
    public void resume()
    {
        for (int i = 0; i < nodes.length; i++)
        {
            if (nodes[i] != null)
            {
                nodes[i].resume();
            }
        }
    }

    /**
     * @see com.dornetor.theatre3.engine.scene.node.Effect2#onRender(com.dornetor.theatre3.graphics.renderer.Renderer,
     *      com.dornetor.theatre3.math.Matrix4)
     */
    public void onRender(Renderer renderer, Matrix4 pos)
    {
    }

    /**
     * @see com.dornetor.theatre3.engine.scene.node.Effect2#onDraw(com.dornetor.theatre3.graphics.renderer.Renderer,
     *      com.dornetor.theatre3.math.Matrix4)
     */
    public void onDraw(Renderer renderer, Matrix4 pos)
    {
    }

    /**
     * @see com.dornetor.theatre3.engine.scene.node.Effect2#copy()
     */
    public Effect2 copy()
    {
        // Deep copy that keeps the same length and null slots. Each node's copy() must return a
        // Model for the cast to hold.
        Model[] copied = new Model[nodes.length];
        for (int i = 0; i < nodes.length; i++)
        {
            if (nodes[i] != null)
            {
                copied[i] = (Model) nodes[i].copy();
            }
        }
        return new NodeGroup(copied);
    }

    /**
     * @see com.dornetor.theatre3.engine.scene.node.Effect2#newState()
     */
    public Collider newState()
    {
        return new NullCollider();
    }

    /**
     * Node group itself never responds as active
     */
    public boolean isDynamic()
    {
        return false;
    }

    /**
     * Returns node count of this NodeGroup
     */
    public int getNodeCount()
    {
        return nodes.length;
    }

}
