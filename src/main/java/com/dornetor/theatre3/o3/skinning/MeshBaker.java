/*
 * Turns indexed mesh data into flat arrays with one entry per index, covering positions, the first
 * extra buffer as UV pairs, and normals. It then drops both index arrays, so a second call returns
 * at once.
 */
package com.dornetor.theatre3.o3.skinning;

import com.dornetor.theatre3.graphics.renderer.MeshData;

public class MeshBaker extends MeshData
{
    // expands the indexed vertex data into flat arrays; normals use boneIndices when present
    public void bake()
    {
        if (indices == null) return;

        // Normals are read through boneIndices when set, otherwise through indices; either array
        // needs at least indices.length entries.
        int[] toBoneIndices = indices;
        if (boneIndices != null) toBoneIndices = boneIndices;

        // Example: two triangles with 6 indices give 18 position floats, 12 UV floats and 18
        // normal floats.
        float[] positions = new float[indices.length * 3];
        float[] uvs = new float[indices.length * 2];
        float[] normals = new float[indices.length * 3];

        for (int i = 0; i < indices.length; ++i)
        {
            for (int sub = 0; sub < 3; ++sub) positions[i*3+sub] = vertexBuffer.getData()[indices[i]*3+sub];
        }

        vertexBuffer.setData( positions );

        // Only the first extra buffer is expanded, read as 2 floats per vertex.
        if (hasBuffers())
        {
            for (int i = 0; i < indices.length; ++i)
            {
                for (int sub = 0; sub < 2; ++sub) uvs[i*2+sub] = getFirstBuffer().getData()[indices[i]*2+sub];
            }

            getFirstBuffer().setData( uvs );
        }

        if (hasNormalBuffer())
        {
            for (int i = 0; i < indices.length; ++i)
            {
                for (int sub = 0; sub < 3; ++sub) normals[i*3+sub] = normalBuffer.getData()[toBoneIndices[i]*3+sub];
            }

            normalBuffer.setData( normals );
        }

        indices = null;
        boneIndices = null;
    }
}
