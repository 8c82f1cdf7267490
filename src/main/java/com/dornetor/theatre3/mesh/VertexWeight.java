package com.dornetor.theatre3.mesh;

/**
 * Simple structure for a link between a bone and a vertex
 */
public class VertexWeight
{
    public int boneIndex;
    public float weight;
    
    /**
     * Creates new VertexWeight
     * 
     * @param vertex Vertex index
     * @param weight Weight for the vertex
     */
    public VertexWeight(int vertex, float weight)
    {
        // Holds the vertex argument. Bone.addWeight passes a vertex index here.
        this.boneIndex = vertex;
        this.weight = weight;
    }
}
