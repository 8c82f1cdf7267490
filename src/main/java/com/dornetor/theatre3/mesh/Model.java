package com.dornetor.theatre3.mesh;

import com.dornetor.theatre3.graphics.renderer.RendererFactory;
import com.dornetor.theatre3.graphics.renderer.Texture;
import com.dornetor.theatre3.o3.lwo.NormalGeometryObject;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Class for containing model specific data
 * 
 */
public class Model
{
    /**
     * Every Mesh built with Mesh(String, Model) keeps this same NodeGroup instance, not a copy.
     */
    public NodeGroup root = new NodeGroup();
    private Vector layers = new Vector();
    public Hashtable namedObjects = new Hashtable();
    public Hashtable namedIndices = new Hashtable();
    public RendererFactory renderer = null;
    public Mesh[] meshes;

    /**
     * All size slots start null. getMaxVertexCount and resetMeshes skip null slots.
     */
    public Model(int size, RendererFactory renderer)
    {
        this.renderer = renderer;
        meshes = new Mesh[size];
    }

    /**
     * Returns layer count
     */
    public int getLayerCount()
    {
        return layers.size();
    }

    /**
     * Returns the layer with given index
     * 
     * @param i
     *            Layer index
     */
    public Texture getLayer(int i)
    {
        // An out-of-range index returns null instead of throwing, unlike getMesh.
        if (layers != null && i < layers.size() && i >= 0)
        {
            return (Texture) layers.elementAt(i);
        }
        else
        {
            return null;
        }
    }

    /**
     * Adds given texture layer to this model
     * 
     * @param tex
     *            Texture to be added
     */
    public void addLayer(Texture tex)
    {
        layers.addElement(tex);
    }

    /**
     * Returns mesh with given array index
     * 
     * @param i
     *            Mesh index
     */
    public Mesh getMesh(int i)
    {
        // Not bounds checked, so an index outside 0 to getMeshCount()-1 throws.
        return meshes[i];
    }

    /**
     * Parses all meshes in this model and returns the largest position buffer length
     */
    public int getMaxVertexCount()
    {
        // Returns the float length of the buffer, not a vertex count: 100 vertices at three floats
        // each give 300. Every non-null mesh must have positions set. With no meshes the result is
        // 0.
        int maxVert = 0;
        for (int n = 0; n < getMeshCount(); n++)
        {
            Mesh mesh = getMesh(n);
            if (mesh != null)
            {
                if (mesh.positions.getLength() > maxVert)
                {
                    maxVert = mesh.positions.getLength();
                }
            }
        }
        return maxVert;
    }

    /**
     * Returns meshes array size
     */
    public int getMeshCount()
    {
        return meshes.length;
    }

    /**
     * When adding new meshes to this model, method will initialize new mesh array with new
     * size with required new size, then transfers old meshes to new array and finally
     * replaces old mesh list array with new array
     * 
     * Use this method to allocate space for new meshes
     * 
     * @param size
     *            New mesh array size
     */
    public void ensureMeshCapacity(int size)
    {
        // Never shrinks. A size equal to or below the current length leaves the array unchanged.
        if (size <= meshes.length)
        {
            return;
        }

        Mesh[] tmp = new Mesh[size];
        for (int i = 0; i < meshes.length; i++)
        {
            tmp[i] = meshes[i];
        }
        meshes = tmp;
    }

    /**
     * Sets given mesh to given array index
     * 
     * @param index
     *            Mesh array index
     * @param mesh
     *            Mesh to set
     */
    public void setMesh(int index, Mesh mesh)
    {
        // For example, with length 3, setMesh(5, m) grows the array to 6 and leaves slots 3 and 4
        // null.
        if (index > meshes.length - 1)
        {
            ensureMeshCapacity(index + 1);
        }
        meshes[index] = mesh;
    }

    /**
     * Reprocesses all meshes by calling processAfterLoading in them.
     */
    public void resetMeshes()
    {
        for (int i=0;i<getMeshCount();i++)
        {
            // Every non-null mesh must be a NormalGeometryObject, or the cast below throws
            // ClassCastException.
            if (getMesh(i)!=null)
            {
                ((NormalGeometryObject) getMesh(i)).processAfterLoading();
            }
        }
    }
}
