/*
 * Reads one triangle of a skeleton Mesh, chosen by keyIndex: its three corner positions, a 2D
 * value per corner from a chosen layer, and a per-triangle normal from staticNormals. An optional
 * matrix moves corners fully and moves the normal without translation. computeBlend uses these
 * samples to interpolate or extrapolate layer values at any point in the triangle's plane. Every
 * getter returns a reused vector, and computeBlend's result and scratch vectors are static, shared
 * by all instances, so copy results before the next call.
 */
package com.dornetor.theatre3.o3.skinning;

import com.dornetor.theatre3.math.Matrix4;
import com.dornetor.theatre3.math.Setup;
import com.dornetor.theatre3.math.Vector2;
import com.dornetor.theatre3.math.Vector4;
import com.dornetor.theatre3.mesh.Mesh;

public class SkeletonPose
{
    private Mesh skeleton = null;

    /**
     * Triangle number; corner c of the triangle is triangleIndices[keyIndex*3+c].
     */
    public int keyIndex = 0;

    private Matrix4 transform = null;
    private Matrix4 baseMatrix = new Setup();


    Vector4[] boneSamples = { new Vector4(), new Vector4(), new Vector4() };

    Vector2[] boneScales = { new Vector2(), new Vector2(), new Vector2() };

    Vector4 outPoint = new Vector4();

    public boolean scaled = false;

    public SkeletonPose() {}

    public SkeletonPose(Mesh skeleton)
    {
        setSource( skeleton, keyIndex );
    }

    public void setSource(Mesh skeleton, int keyIndex)
    {
        this.skeleton = skeleton;
        this.keyIndex = keyIndex;
    }

    /**
     * The matrix is kept by reference for corners, and copied without translation into baseMatrix
     * for the normal. scaled is set when the mapped unit Y axis has a length outside [0.99, 1.01];
     * a uniform scale of 2 gives 2, so getRootPoint renormalizes. This uses the static tmpPoint,
     * shared by all instances.
     */
    public void setTransform(Matrix4 transform)
    {
        this.transform = transform;
        baseMatrix.set( transform );
        baseMatrix.clearTranslation();

        tmpPoint.set( 0, 1, 0 );
        baseMatrix.transform( tmpPoint, tmpPoint );
        float len = tmpPoint.length();
        scaled = (len > 1.01f) || (len  < 0.99f);
    }

    public void clearTransform()
    {
        transform = null;
    }

    /**
     * Reads the three normal floats for this triangle into outPoint, which every call reuses.
     */
    public Vector4 getRootPoint()
    {
        Vector4 point = outPoint;

        int index = keyIndex * 3;

        float[] normals = skeleton.staticNormals.getData();

        point.x = normals[index+0];
        point.y = normals[index+1];
        point.z = normals[index+2];

        if (transform != null) baseMatrix.transform( point, point );
        if (scaled) point.normalize();
        
        return point;
    }

    /**
     * index must be 0, 1 or 2; each corner has its own slot in boneSamples, so all three can be
     * held at once.
     */
    public Vector4 getBonePoint( int index )
    {
        Vector4 bonePoint = boneSamples[index];

        int vertex = skeleton.triangleIndices[keyIndex*3+index];

        float[] positions = skeleton.positions.getData();

        bonePoint.x = positions[vertex*3+0];
        bonePoint.y = positions[vertex*3+1];
        bonePoint.z = positions[vertex*3+2];

        if (transform != null) transform.transform( bonePoint, bonePoint );
        
        return bonePoint;
    }

    /**
     * Two floats per vertex from the given layer, returned as stored without any transform.
     */
    public Vector2 getBoneScale( int index, int layer )
    {
        Vector2 boneScale = boneScales[index];

        int vertex = skeleton.triangleIndices[keyIndex*3+index];

        boneScale.x = skeleton.layers[layer].getData()[vertex*2+0];
        boneScale.y = skeleton.layers[layer].getData()[vertex*2+1];
        
        return boneScale;
    }

    private static Vector4 tmpPoint = new Vector4();
    private static Vector2 tmpScale = new Vector2();

    private static Vector2[] tmpScaleArray = { new Vector2(), new Vector2(), new Vector2() };

    private static Vector2 tmpScale2 = new Vector2();
    private static Vector2 tmpScale3 = new Vector2();
    private static Vector4 tmpPoint2 = new Vector4();
    private static Vector4 tmpPoint3 = new Vector4();
    private static Vector4 tmpPoint4 = new Vector4();

    private static Vector2 tmpResult = new Vector2();

    private static Vector2[] blendScales = { new Vector2(), new Vector2() };
    private static Vector4[] blendPoints = { new Vector4(), new Vector4() };
    private static Vector4 tmpPointB = new Vector4();
    private static Vector4 tmpPointC = new Vector4();
    private static Vector2 tmpScaleB = new Vector2();

    // projects the point onto the orthonormalised triangle edges and blends the per-vertex values accordingly
    public Vector2 computeBlend( Vector4 point, int layer )
    {
        for (int i = 0; i < 3; ++i)
        {
            getBonePoint( i );
            getBoneScale( i, layer );
        }

        // Edge vectors from corner 0, each paired with the change in layer value along that edge.
        blendPoints[0].copyFrom(boneSamples[1]);
        blendPoints[0].subtract(boneSamples[0]);

        blendScales[0].set(boneScales[1]);
        blendScales[0].subtract(boneScales[0]);

        blendPoints[1].copyFrom(boneSamples[2]);
        blendPoints[1].subtract(boneSamples[0]);

        blendScales[1].set(boneScales[2]);
        blendScales[1].subtract(boneScales[0]);

        tmpPointB.copyFrom(point);
        tmpPointB.subtract(boneSamples[0]);

        // Dividing each value change by the same edge length turns it into a rate per unit
        // distance along the unit edge.
        for (int i = 0; i < 2; ++i)
        {
            float len = blendPoints[i].length();
            blendPoints[i].divide(len);
            blendScales[i].divide(len);
        }

        // Gram-Schmidt: the component along edge 0 is removed from edge 1 and from its rate,
        // giving two orthonormal axes with matching rates.
        float dot = Vector4.dot(blendPoints[0], blendPoints[1]);

        tmpPointC.copyFrom(blendPoints[0]);
        tmpPointC.scale(dot);
        blendPoints[1].subtract(tmpPointC);

        tmpScaleB.set(blendScales[0]);
        tmpScaleB.scale(dot);
        blendScales[1].subtract(tmpScaleB);        

        float len = blendPoints[1].length();
        blendPoints[1].divide(len);
        blendScales[1].divide(len);

        // Result = value at corner 0 plus, for each axis, the distance along it times its rate.
        // Example: corners (0,0,0), (2,0,0), (0,2,0) with values (0,0), (1,0), (0,1), and point
        // (1,1,0), give 0.5 * 1 + 0.5 * 1 per axis, so (0.5, 0.5).
        tmpResult.set(boneScales[0]);

        for (int i = 0; i < 2; ++i)
        {
            blendScales[i].scale(Vector4.dot(tmpPointB, blendPoints[i]));

            tmpResult.add(blendScales[i]);
        }

        // A negative component has 1 added once: -0.25 becomes 0.75, but -1.5 becomes -0.5, and
        // values above 1 stay as they are.
        if (tmpResult.x < 0) tmpResult.x = 1f + tmpResult.x;
        if (tmpResult.y < 0) tmpResult.y = 1f + tmpResult.y;

        return tmpResult;
    }
}
