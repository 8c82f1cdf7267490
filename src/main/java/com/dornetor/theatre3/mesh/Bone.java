package com.dornetor.theatre3.mesh;

/**
 * Bone structure, used for skeletal animation
 */
public class Bone
{
    private String name;
    
    private VertexWeight[] weights;
    private int weightCount;
    
    private boolean dirty;
    
    /**
     * Creates new Bone
     * 
     * @param name Name for the bone
     * @param capacity Maximum number of weights for this bone
     */
    public Bone(String name,int capacity)
    {
        this.name = name;
        
        // Capacity is fixed. Adding more weights than capacity throws.
        weights = new VertexWeight[capacity];
        weightCount = 0;
        
        dirty = false;
    }
    
    /**
     * Each call takes the next slot. A repeated vertex gets a second entry rather than being
     * merged.
     */
    public void addWeight(int vertex, float weight)
    {
        VertexWeight link = new VertexWeight(vertex,weight);
        weights[weightCount++]=link;
        
        dirty = false;
    }
    
    public int getWeightCount()
    {
        return weightCount;
    }

    public VertexWeight getWeight(int i)
    {
        return weights[i];
    }

    /** 
     * Returns the name for this bone
     */
    public String getName()
    {
        return name;
    }
}
